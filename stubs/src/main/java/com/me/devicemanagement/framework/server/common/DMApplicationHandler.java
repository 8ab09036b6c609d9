/* Stand-in of the server's DMApplicationHandler: puts every DCUserModule into DCUserModuleExtn (the modules in use). */
package com.me.devicemanagement.framework.server.common;

import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.logging.Logger;

public class DMApplicationHandler {
    private static final Logger LOGGER = Logger.getLogger(DMApplicationHandler.class.getName());

    public static void setDCModulesInExtn() {
        int n = StandInDB.update("INSERT INTO DCUserModuleExtn (MODULE_ID) SELECT MODULE_ID FROM DCUserModule ON CONFLICT DO NOTHING");
        LOGGER.info("DCUserModuleExtn: " + n + " module(s) added");
    }
}
