/* Stand-in of the server's com.adventnet.sym DCMetaDataUtil: paths of agent-side meta-data files under the customer's client-data folder; XML generation is logged. */
package com.adventnet.sym.server.util;

import com.adventnet.persistence.DataObject;
import java.io.File;
import java.util.logging.Logger;

public class DCMetaDataUtil {
    private static final Logger LOGGER = Logger.getLogger(DCMetaDataUtil.class.getName());
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();
    public static final int DS_GLOBAL_DATA = 1;

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    /** The customer's client-data folder (the framework's DCMetaDataUtil decides where it is). */
    public String getClientDataDir(Long customerId) {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir(customerId);
    }

    /** The same folder relative to the server's web root: "client-data/<customerId>". */
    public String getClientDataDirRelative(Long customerId) {
        return "client-data/" + customerId;
    }

    public String getCollnFolderPath(Long customerId, Long collectionId) {
        return getClientDataDir(customerId) + File.separator + "collections" + File.separator + collectionId;
    }

    public String getXMLFilePathForColln(Long customerId, Long collectionId, Object fileName) {
        return getCollnFolderPath(customerId, collectionId) + File.separator + fileName;
    }

    public String getXMLFilePathForDomain(Long customerId, String domainName, String fileName) {
        return getClientDataDir(customerId) + File.separator + "domains" + File.separator + domainName + File.separator + fileName;
    }

    public void generateXML(DataObject dataObject, String filePath) {
        LOGGER.info("meta-data XML " + filePath + " (not written by the stand-in)");
    }
}
