// Stand-in for the servlet container's context over an exploded web application folder, as the
// class-reloading agent presents it (also a RebelServletContext): real paths, attributes and
// init parameters. Any other ServletContext method throws UnsupportedOperationException.
package stubs.container;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.RebelServletContext;

public class FolderServletContext {

    public static ServletContext create(File root, Map<String, String> initParameters) {
        Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(FolderServletContext.class.getClassLoader(),
                new Class<?>[] {ServletContext.class, RebelServletContext.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getRealPath":
                    return new File(root, (String) args[0]).getPath();
                case "getAttribute":
                    return attributes.get((String) args[0]);
                // Unlike a servlet container, which notifies registered
                // ServletContextAttributeListeners on each add, replace or removal, this stub only
                // updates the map.
                case "setAttribute":
                    if (args[1] == null) {
                        attributes.remove((String) args[0]);
                    } else {
                        attributes.put((String) args[0], args[1]);
                    }
                    return null;
                case "removeAttribute":
                    return attributes.remove((String) args[0]);
                case "getAttributeNames":
                    return Collections.enumeration(attributes.keySet());
                case "getInitParameter":
                    return initParameters.get((String) args[0]);
                case "getInitParameterNames":
                    return Collections.enumeration(initParameters.keySet());
                case "getContextPath":
                    return "";
                case "log":
                    System.out.println("context: " + args[0]);
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "ServletContext(" + root + ")";
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
