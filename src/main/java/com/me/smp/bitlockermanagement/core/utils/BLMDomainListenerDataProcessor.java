/*
 * Handles two kinds of queued listener events for BitLocker management: domains being added for a
 * customer, and computers being deleted. processData parses the queue payload as JSON and picks a
 * handler by queue data type. domainAdded writes each new domain name into the collection metadata
 * of every dynamic BitLocker collection group for that customer, then regenerates BitLocker policy
 * metadata once for all of those domains. computersDeleted records a removal time against the
 * recovery keys of each deleted resource ID. Any exception from parsing or handling is logged at
 * WARNING and not rethrown.
 */
package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLMDomainListenerDataProcessor extends DCQueueDataProcessor {

    /**
     * Logs under the shared logger name "BLMQueueLogger" rather than this class's name.
     */
    private static Logger logger = Logger.getLogger("BLMQueueLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            // The queue data type alone selects the handler, and any other value falls through to
            // the default branch and is dropped.
            int dataType = qData.queueDataType;
            logger.log(Level.INFO, "BLMDomainListenerDataProcessor: {0}", dataType);
            switch (dataType) {
                case BLMConstants.DOMAIN_ADDED_LISTNER:
                    // The payload is turned into text and parsed again, so it must be a JSON
                    // object string; malformed text throws a JSONException that the catch below
                    // logs.
                    JSONObject jsonObject = new JSONObject(qData.queueData.toString());
                    domainAdded(jsonObject);
                    break;
                case BLMConstants.COMPUTER_DELETED_LISTNER:
                    JSONObject data = new JSONObject(qData.queueData.toString());
                    computersDeleted(data);
                    break;
                default: //ignore unknown data.
                	break;
            }
        } catch (Exception ex) {
            // Catching here means a bad payload, or a failure partway through either handler, is
            // only logged, and earlier side effects are not undone.
            logger.log(Level.WARNING, "BLM processData Exception", ex);
        }
    }

    /**
     * Returns without doing anything unless the payload has both a "domains" array and a
     * "customerID".
     */
    private void domainAdded(JSONObject jsonObject) throws Exception {
        JSONArray jsonArray = null;
        Long customerID = null;
        if ((jsonObject == null) || !jsonObject.has("domains") || !jsonObject.has("customerID")) {
            return;
        }
        jsonArray = (JSONArray) jsonObject.get("domains");
        // customerID may arrive as any JSON number and is widened to long; a non-numeric value
        // throws ClassCastException, which processData logs.
        customerID = ((Number) jsonObject.get("customerID")).longValue();
        logger.info("BLMDomainListenerDataProcessor :: domainAdded invoked");
        if (customerID != null && customerID > 0 && jsonArray != null) {
            // Maps each domain name to an empty list, and the map is shared across all
            // collections, so a domain seen in several collections appears only once.
            HashMap<String, List<Long>> allDomainResourceMap = new HashMap<String, List<Long>>();
            List<HashMap<String, Object>> collectionIdList = SMPPolicyDataProvider.getInstance().getCollectionIDsForDynamicCGs(customerID, "BitLocker");
            for (HashMap<String, Object> collectionIdMap : collectionIdList) {
                Long collectionId = (Long) collectionIdMap.get("COLLECTION_ID");
                if (collectionId != null && collectionId > 0) {
                    // Reset for each collection, so a repeated name in the payload is written only
                    // once per collection; for domains ["A","A","B"] and two valid collections,
                    // metadata is written four times and the map ends with keys A and B.
                    Set<String> domainResourceSet = new HashSet<String>();
                    String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);    //update the collection metadata of each dynamic CG with the newly added domains
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element must be a string, or the cast throws and stops the
                        // remaining collections.
                        String netBiasName = (String) jsonArray.get(i);
                        if (netBiasName != null && !domainResourceSet.contains(netBiasName)) {
                            domainResourceSet.add(netBiasName);
                            ConfigHandlerCore configHandlerCore = new ConfigHandlerCore();
                            configHandlerCore.addorUpdateCollectionMetaData(collectionId, collnDataDirPath, netBiasName);
                            allDomainResourceMap.put(netBiasName, new ArrayList<Long>());
                        }
                    }
                }
            }
            //Create policy meta data
            if (!collectionIdList.isEmpty() && !allDomainResourceMap.isEmpty()) {
                // Reached only when at least one collection had a positive ID and at least one
                // domain name was non-null; if every collection ID is null or zero, the map stays
                // empty and no policy metadata is generated.
                Integer applyType = BLMConstants.BITLOCKER_APPLY_TYPE;
                Integer platFormID = BLMConstants.WINDOWS_PF_ID;
                Integer targetType = 1;
                // Called once with every domain collected across all collections, not once per
                // collection.
                BLMConfigHandler.getInstance().generateBLMMetaData(customerID, allDomainResourceMap, targetType, applyType, platFormID, BLMConstants.CONFIG_BITLOCKER);
            }
        }
    }

    /**
     * Returns without doing anything unless the payload has "resources", "customerID" and
     * "RETAIN_RECOVERYKEY_ENABLED".
     */
    private void computersDeleted(JSONObject jsonObject) throws Exception {
        JSONArray jsonArray = null;
        logger.log(Level.INFO,"BLMDomainListenerDataProcessor :: computersDeleted invoked");
        if ((jsonObject == null) || !jsonObject.has("resources") || !jsonObject.has("customerID") || !jsonObject.has("RETAIN_RECOVERYKEY_ENABLED")) {
            return;
        }
        Long customerID = ((Number) jsonObject.get("customerID")).longValue();
        jsonArray = (JSONArray) jsonObject.get("resources");
        ((Boolean) jsonObject.get("RETAIN_RECOVERYKEY_ENABLED")).booleanValue();
        logger.log(Level.INFO,"BLMDomainListenerDataProcessor resourceIDs of removed systems: {0}", jsonArray);
        // A customer ID of zero or below skips every resource.
        if (customerID > 0 && jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // getLong throws on a non-numeric element, so the IDs after it are not updated,
                // while those before it have already been.
                Long resourceId = jsonArray.getLong(i);
                BitLockerDataProvider.getInstance().updateResRemovedTimeForRecKey(customerID,resourceId);
            }

        }
    }

}
