package examples;

import com.sun.jdi.Bootstrap;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.debugger.JRebelIdeaDebuggerPlugin;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;
import com.talnolio.jdi.util.Configuration;

import java.io.File;

/**
 * Does the IDE's part for 002_plugin: starts the component, then configures the agent's jar in
 * the given folder and looks up the properties file.
 */
public class PluginExample {

    public static void main(String[] args) {
        JRebelIdeaDebuggerPlugin plugin = new JRebelIdeaDebuggerPlugin();
        plugin.initComponent();
        System.out.println("installed identification: " + Configuration.getInstance().ideIdentification());
        System.out.println("virtual machine manager: " + Bootstrap.virtualMachineManager().getClass().getName());

        JRebelSettingsComponent.getInstance().setRebelPath(new File(args[0], "jrebel.jar").getPath());
        System.out.println("properties file: " + Util.findJRebelProperties());
        System.out.println("stats time: " + Util.getJRebelStatsTime());
        plugin.disposeComponent();
    }
}
