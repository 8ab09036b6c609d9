/* Stand-in of the server's BLMMetaDataApi: stores BitLocker configuration collections (config 1020) through the collection framework; agent meta data, alerts and pushes to agents are logged. */
package com.me.dc.server.factory;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMMetaDataApi {
    private static final Logger LOGGER = Logger.getLogger(BLMMetaDataApi.class.getName());
    private static final int BLM_CONFIG_ID = 1020;

    /** Creates the collection described by the REST field map (BitLockerDeployService.createMapField) and deploys it; returns {collectionId, collectionName, configId, customerId}. */
    public Hashtable persistConfiguration(Long customerId, Map map, DCUser dcUser) throws DCAPIException {
        int configId = BLM_CONFIG_ID;
        Object details = map.get("configDetails");
        if (details instanceof List && !((List) details).isEmpty() && ((List) details).get(0) instanceof Map) {
            Integer id = ConfigHandlerCore.getConfigId(String.valueOf(((Map) ((List) details).get(0)).get("configName")));
            if (id != null) configId = id;
        }
        return SingleConfigUtilCore.getInstance().persistSingleConfig(customerId, null, configId, map, dcUser);
    }

    /** The stored collection as the field map the caller edits (params such as mimeVersion/targetType merged over it). */
    public Map getCollectionDetails(Long collectionId, Hashtable params, DCUser dcUser) throws DCAPIException {
        return SingleConfigUtilCore.getInstance().getCollectionDetails(collectionId, params);
    }

    /** The schedulers of a workflow (Scheduler.WORKFLOW_NAME in the framework's scheduler table). */
    public List getSchedulerList(String workflowName) {
        try {
            return StandInDB.column("SELECT SCHEDULER_NAME FROM Scheduler WHERE WORKFLOW_NAME = ? ORDER BY SCHEDULER_NAME", workflowName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "schedulers of " + workflowName + " not read", e);
            return new ArrayList();
        }
    }

    /** The remote office agents post through by default: the server's own (0); it only travels with the queued post. */
    public Long getDefaultRemoteOfficeId(Long customerId) {
        return 0L;
    }

    /**
     * Both this check and getLiveStatusFromNS below return a fixed false in this stub, whatever
     * the computer or the server's setup.
     */
    public boolean isNIOEnabled() {
        return false;
    }

    public boolean getLiveStatusFromNS(Long resourceId) {
        return false;
    }

    /**
     * Nothing is sent here: every call only logs and returns false, the log stating that the stub
     * has no notification server behind it.
     */
    public boolean sendRequest(Long resourceId, int requestCode, Properties props, Boolean wait) {
        LOGGER.info("on-demand request " + requestCode + " to computer " + resourceId + " not sent (no notification server in the stand-in)");
        return false;
    }

    public void addAlert(int alertType, String message, Object remarks, Long customerId, Object arg) {
        LOGGER.info("alert " + alertType + " customer " + customerId + ": " + message + " / " + remarks + " / " + arg);
    }

    /**
     * These meta-data and repository methods only log their arguments; the stub writes no
     * meta-data file or table.
     */
    public void addOrUpdateCustomerMeta(String key, Long customerId) {
        LOGGER.info("customer meta data " + key + " of customer " + customerId + " (not written by the stand-in)");
    }

    public void addOrUpdateCustomerMetaForAllCustomers(String key) {
        LOGGER.info("customer meta data " + key + " of all customers (not written by the stand-in)");
    }

    public void addOrUpdateMasterRepository(String repoName, String path, String fileName, int dataType, Long customerId) {
        LOGGER.info("master repository " + repoName + " -> " + path + "/" + fileName + " (type " + dataType + ", customer " + customerId + ", not written by the stand-in)");
    }

    public void addOrUpdateMetaData(String key, Long customerId, String domainName) {
        LOGGER.info("meta data " + key + " of customer " + customerId + " domain " + domainName + " (not written by the stand-in)");
    }

    public void generateCustomerMetaData(Long customerId) {
        LOGGER.info("customer meta data of " + customerId + " generated (not written by the stand-in)");
    }

    public void generateCustomerMetaDataForAllCustomers() {
        LOGGER.info("customer meta data of all customers generated (not written by the stand-in)");
    }

    public void generateMasterMetaData(Long customerId) {
        LOGGER.info("master meta data of customer " + customerId + " generated (not written by the stand-in)");
    }

    public void generateMetaData(Long customerId, String domainName, boolean force) {
        LOGGER.info("meta data of customer " + customerId + " domain " + domainName + " generated (not written by the stand-in)");
    }

    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties) {
        LOGGER.info("collection " + collectionId + " meta data after group change " + cgProperties + " (not written by the stand-in)");
    }

    public void updateTargetVersion(Long collectionId, boolean a, boolean b) {
        LOGGER.info("target version of collection " + collectionId + " updated (not written by the stand-in)");
    }
}
