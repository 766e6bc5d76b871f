/*
 * At IDE startup, installs a Configuration for the com.talnolio.jdi library. It then swaps the
 * JDK's JDI virtual machine manager singleton for one wrapped by JRWrapper, so managers looked up
 * afterwards go through the wrapper. disposeComponent does nothing, so the swap lasts for the life
 * of the IDE.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.StdOutLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {

	@Override
	public void initComponent() {
		// Library settings: the debugger thread is always resumed, events are pumped, and logging
		// goes to standard output.
		Configuration.setInstance(new Configuration() {
			@Override
			public boolean mustResumeDebuggerThread() {
				return true;
			}

			@Override
			public LoggerFactory getLoggerFactory() {
				return new StdOutLoggerFactory();
			}

			@Override
			public String ideIdentification() {
				// Joins the IDE version name, its build number and the version of the plugin
				// registered as "JRebelPlugin".
				final IdeaPluginDescriptor descriptor = PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
				return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString() + " JRebel plugin: " + descriptor.getVersion();
			}

			@Override
			public boolean pumpEvents() {
				return true;
			}

		});


		try {
			// replace the JDI virtual machine manager singleton with the JRebel wrapper
			final Class clazz = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
			// Calling the static factory first yields the current manager, which is then wrapped
			// and written back into the static "vmm" field. setAccessible lifts access checks for
			// that write.
			final Method method = clazz.getDeclaredMethod("virtualMachineManager");
			final Object vmm = method.invoke(null);
			final Field field = clazz.getDeclaredField("vmm");
			field.setAccessible(true);
			field.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disposeComponent() {
	}

	@NotNull
	@NonNls
	public String getComponentName() {
		return "JRebelIdeaDebuggerPlugin";
	}
}
