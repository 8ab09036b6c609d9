/* Stand-in of the server's CustomGroupEvent: a custom-group change, used through public fields. */
package com.me.devicemanagement.framework.server.customgroup;

import java.util.Properties;

public class CustomGroupEvent {
    public Properties cgProperties;
    public Object customGroupID;
    public Long customerID;

    public CustomGroupEvent() {
    }

    public CustomGroupEvent(Object customGroupID, Long customerID, Properties cgProperties) {
        this.customGroupID = customGroupID;
        this.customerID = customerID;
        this.cgProperties = cgProperties;
    }
}
