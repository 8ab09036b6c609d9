/* Stand-in of the server's SoMEvent: a computer or domain event, used through public fields. */
package com.me.devicemanagement.framework.server.admin;

import java.util.Properties;

public class SoMEvent {
    public Long customerID;
    public Object resourceID;
    public Properties resourceProperties;

    public SoMEvent() {
    }

    public SoMEvent(Object resourceID, Long customerID, Properties resourceProperties) {
        this.resourceID = resourceID;
        this.customerID = customerID;
        this.resourceProperties = resourceProperties;
    }
}
