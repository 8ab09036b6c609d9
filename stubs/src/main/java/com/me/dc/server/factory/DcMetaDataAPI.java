/* Stand-in of the server's agent meta-data API (the type SoMApiFactoryProvider.getDcMetaDataAPI() returns): file names of agent configuration files; generation is logged. */
package com.me.dc.server.factory;

import java.util.logging.Logger;

public class DcMetaDataAPI {
    private static final Logger LOGGER = Logger.getLogger(DcMetaDataAPI.class.getName());

    /** The configuration XML file name of a config id, e.g. "config-1020.xml". */
    public Object getConfigFileName(Integer configId) {
        return "config-" + configId + ".xml";
    }

    /** The meta-data XML file name of a key, e.g. "BLMComputerMetaData.xml". */
    public String getMetaDataFileNameForKey(String key) {
        return key + ".xml";
    }

    public void generateMasterMetaData(Long customerId) {
        LOGGER.info("master meta data of customer " + customerId + " generated (not written by the stand-in)");
    }
}
