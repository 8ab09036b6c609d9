/* Stand-in of the server's DLP meta-data API (the type DLPApiFactoryProvider.getDLPMetaDataApi() returns): modified single configurations and the login's computers. */
package com.me.dc.server.factory;

import com.adventnet.sym.server.config.CollectionUtilCore;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLPMetaDataApi {
    private static final Logger LOGGER = Logger.getLogger(DLPMetaDataApi.class.getName());

    /** Stores the edited field map over the collection (new policy mapping, modified time, ...) through its config handler and redeploys it. */
    public Hashtable persistModifiedSingleConfig(Long collectionId, Long customerId, Map map, DCUser dcUser) throws DCAPIException {
        Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
        return SingleConfigUtilCore.getInstance().persistSingleConfig(customerId, collectionId, configId == null ? 1020 : configId, map, dcUser);
    }

    /** True for a login with All_Managed_Computer, else when UserResourceMapping maps the computer to the login. */
    public boolean isUserManagingComputer(Long loginId, Long resourceId) {
        if (DMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) return true;
        try {
            return StandInDB.value("SELECT 1 FROM UserResourceMapping WHERE LOGIN_ID = ? AND RESOURCE_ID = ?", loginId, resourceId) != null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UserResourceMapping read failed", e);
            return false;
        }
    }
}
