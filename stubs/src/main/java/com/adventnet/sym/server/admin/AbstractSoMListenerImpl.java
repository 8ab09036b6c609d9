/* Stand-in of the server's AbstractSoMListenerImpl: base of the computer/domain event listeners (every event a no-op until overridden). */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

public class AbstractSoMListenerImpl {
    public AbstractSoMListenerImpl() {
    }

    public void domainsAdded(SoMEvent[] events) {
    }

    public void computersDeleted(SoMEvent[] events) {
    }
}
