/* Stand-in of the server's SoMCoreHandler: the computer/domain event registry; the host console raises the events through fire*. */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMCoreHandler {
    private static final Logger LOGGER = Logger.getLogger(SoMCoreHandler.class.getName());
    private static final SoMCoreHandler INSTANCE = new SoMCoreHandler();
    private final List<AbstractSoMListenerImpl> listeners = new CopyOnWriteArrayList<>();

    public static SoMCoreHandler getInstance() {
        return INSTANCE;
    }

    public void addSoMListener(AbstractSoMListenerImpl listener) {
        listeners.add(listener);
        LOGGER.info("SoM listener added: " + listener.getClass().getName());
    }

    public List<AbstractSoMListenerImpl> getSoMListeners() {
        return listeners;
    }

    /** Domains were added: each listener's domainsAdded (events carry resourceProperties DOMAIN_NETBIOS_NAME and customerID). */
    public void fireDomainsAdded(SoMEvent[] events) {
        for (AbstractSoMListenerImpl l : listeners) {
            try {
                l.domainsAdded(events);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "domainsAdded failed in " + l.getClass().getName(), e);
            }
        }
    }

    /** Computers were deleted: each listener's computersDeleted (events carry resourceID and customerID). */
    public void fireComputersDeleted(SoMEvent[] events) {
        for (AbstractSoMListenerImpl l : listeners) {
            try {
                l.computersDeleted(events);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "computersDeleted failed in " + l.getClass().getName(), e);
            }
        }
    }
}
