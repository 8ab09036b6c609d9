/* Stand-in of the server's ApiFactoryProvider: hands out the sign-in, file, scheduler, demo-mode and crypto APIs of the stand-in. */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.AuthHandlerAPI;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.security.CryptoAPI;
import com.me.devicemanagement.framework.server.util.DemoUtilAPI;

public class ApiFactoryProvider {
    private static final AuthUtilAccessAPI AUTH_UTIL = new AuthUtilAccessAPI();
    private static final AuthHandlerAPI AUTH_HANDLER = new AuthHandlerAPI();
    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();
    private static final SchedulerAPI SCHEDULER = new SchedulerAPI();
    private static final DemoUtilAPI DEMO = new DemoUtilAPI();
    private static final CryptoAPI CRYPTO = new CryptoAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL;
    }

    public static AuthHandlerAPI getAuthHandlerAPI() {
        return AUTH_HANDLER;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }

    public static DemoUtilAPI getDemoUtilAPI() {
        return DEMO;
    }

    public static CryptoAPI getCryptoAPI() {
        return CRYPTO;
    }
}
