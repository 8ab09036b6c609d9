/* Stand-in of the server's type behind ApiFactoryProvider.getDemoUtilAPI(): demo mode is the SyM parameter demo_mode (absent = false). */
package com.me.devicemanagement.framework.server.util;

public class DemoUtilAPI {
    public boolean isDemoMode() {
        return Boolean.parseBoolean(SyMUtil.getSyMParameter("demo_mode"));
    }
}
