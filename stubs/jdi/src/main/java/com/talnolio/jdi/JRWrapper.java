// Stand-in for the debugger-wrapper library: wraps the JDI virtual machine manager in one that
// hands every call on to it, and logs the installed Configuration's IDE identification.
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.sun.tools.jdi.VirtualMachineManagerImpl;
import com.talnolio.jdi.util.Configuration;

import java.io.IOException;
import java.util.List;

public class JRWrapper {

    public static Object wrapVirtualMachineManager(Object vmm) {
        Configuration configuration = Configuration.getInstance();
        configuration.getLoggerFactory().getLogger(JRWrapper.class.getName())
                .accept("Wrapping the virtual machine manager for " + configuration.ideIdentification());
        return new WrappedVirtualMachineManager((VirtualMachineManagerImpl) vmm);
    }

    /**
     * The superclass constructor calls some of these methods before the delegate is set; until
     * then they act on this instance itself.
     */
    static class WrappedVirtualMachineManager extends VirtualMachineManagerImpl {

        private final VirtualMachineManagerImpl delegate;

        WrappedVirtualMachineManager(VirtualMachineManagerImpl delegate) {
            this.delegate = delegate;
        }

        public LaunchingConnector defaultConnector() {
            return delegate.defaultConnector();
        }

        public void setDefaultConnector(LaunchingConnector connector) {
            if (delegate == null) super.setDefaultConnector(connector); else delegate.setDefaultConnector(connector);
        }

        public List<LaunchingConnector> launchingConnectors() {
            return delegate == null ? super.launchingConnectors() : delegate.launchingConnectors();
        }

        public List<AttachingConnector> attachingConnectors() {
            return delegate.attachingConnectors();
        }

        public List<ListeningConnector> listeningConnectors() {
            return delegate.listeningConnectors();
        }

        public List<Connector> allConnectors() {
            return delegate == null ? super.allConnectors() : delegate.allConnectors();
        }

        public List<VirtualMachine> connectedVirtualMachines() {
            return delegate.connectedVirtualMachines();
        }

        public void addConnector(Connector connector) {
            if (delegate == null) super.addConnector(connector); else delegate.addConnector(connector);
        }

        public void removeConnector(Connector connector) {
            delegate.removeConnector(connector);
        }

        public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
            return delegate.createVirtualMachine(connection, process);
        }

        public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
            return delegate.createVirtualMachine(connection);
        }

        public void addVirtualMachine(VirtualMachine vm) {
            delegate.addVirtualMachine(vm);
        }

        public int majorInterfaceVersion() {
            return delegate.majorInterfaceVersion();
        }

        public int minorInterfaceVersion() {
            return delegate.minorInterfaceVersion();
        }
    }
}
