/* Stand-in of the server's com.me.devicemanagement.framework.server.util.DCMetaDataUtil: client-data directories under the server home (<home>/client-data[/<customer>]). */
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public DCMetaDataUtil() {
    }

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataParentDir() {
        return SyMUtil.getInstallationDir() + File.separator + "client-data";
    }

    public String getClientDataDir(Long customerId) {
        return getClientDataParentDir() + File.separator + customerId;
    }
}
