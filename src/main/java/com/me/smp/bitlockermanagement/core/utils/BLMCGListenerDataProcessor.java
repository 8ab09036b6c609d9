/*
 * Consumes queued custom-group change events and refreshes BitLocker policy metadata for the
 * affected group. processData parses the queue payload as JSON and passes custom-group
 * modifications to cgModified. cgModified normalises the domain fields through fillCGProperties,
 * resolves the customer and the group's BitLocker collection, then updates that collection's
 * metadata, target version and generated files. When domains were removed it also rewrites
 * computer metadata for those domains, and once a collection is found it ends by regenerating the
 * customer's master metadata.
 */
package com.me.smp.bitlockermanagement.core.utils;

import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLMCGListenerDataProcessor extends com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor{

    @Override
    public void processData(DCQueueData qData) {
        try {
            // Sets up the logger on first use so both the log call below and the catch block have
            // one.
            if(logger == null) {
                logger = Logger.getLogger(DCQueueDataProcessor.class.getName());
            }
            int dataType = qData.queueDataType;
            logger.log(java.util.logging.Level.INFO, "BLMCGListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            // Only the custom-group-modified type is handled; any other type is logged above and
            // otherwise ignored.
            switch (dataType) {
                case BLMConstants.CG_MODIFIED_LISTNER:
                    // queueData is turned to text and parsed as a JSON object; malformed text
                    // throws and lands in the catch below.
                    JSONObject jsonObject = new JSONObject(qData.queueData.toString());
                    cgModified(jsonObject);
                break;
                default:
                break;
            }
        }
        catch (Exception ex) {
            // Failures are logged, not rethrown, so processData returns normally for any payload.
            logger.log(Level.WARNING, "BLM CG processData Exception", ex);
        }
    }

    /**
     * Handles all Addition Modification Deletion Related to Custom Group
     */
    private void cgModified(final JSONObject jsonObject) throws Exception {
        if(jsonObject == null) return;
        // A missing or null customGroupID becomes 0, which fails the check below and makes the
        // call a no-op; the value is parsed from its text, so 42 and "42" both give 42L.
        final Long customGroupID = jsonObject.has("customGroupID") && jsonObject.get("customGroupID") != null ? Long.parseLong(jsonObject.get("customGroupID").toString()) : 0L;
        String sourceMethod = "customGroupModified";
        final List<Long> collectionIds = new ArrayList<>();
        if (customGroupID > 0) {
            final Properties cgProperties = fillCGProperties(jsonObject);
            logger.info("BLMCGListenerDataProcessor : "+sourceMethod+"::invoked");
            // Without customerID in the event, the customer is looked up from the group id.
            Long customerID = jsonObject.has("customerID") && jsonObject.get("customerID") != null ? Long.parseLong(jsonObject.get("customerID").toString()) : null;
            if (customerID == null) {
                customerID = ResourceDataProvider.getInstance().getCustomerIdForResource(customGroupID);
            }
            // A null from fillCGProperties skips all regeneration for this event.
            if(customerID > 0 && cgProperties != null){
                // Only the group's collection tagged "BitLocker" is touched; a null or 0 result
                // ends processing with no master metadata regeneration.
                final Long collectionId = SMPPolicyDataProvider.getInstance().getCollectionIDAssociatedToGroup(customGroupID, customerID,"BitLocker");
                if(collectionId != null && collectionId > 0) {
                    collectionIds.add(collectionId);
                    BLMApiFactoryProvider.getBLMMetaDataApi().updateCollectionMetaDataDuringCGModify(collectionId,customerID, cgProperties);
                    BLMApiFactoryProvider.getBLMMetaDataApi().updateTargetVersion(collectionId,false,false);
                    // The list holds only the collection found above, so metadata is generated
                    // once, for it.
                    if( !collectionIds.isEmpty()){
                        for( Long collectionID : collectionIds){
                            BLMConfigHandler.getInstance().generateBLMMetaData(collectionID,customerID);
                        }
                    }
                    // The cast needs a Boolean value: JSON true passes, while the string "true"
                    // throws and is caught in processData.
                    if(cgProperties.containsKey("domainRemoved") && (Boolean) cgProperties.get("domainRemoved")) {
                        final Integer applyType =  BLMConstants.BITLOCKER_APPLY_TYPE;
                        final Integer platFormID = BLMConstants.WINDOWS_PF_ID;
                        final Integer targetType = 1;
                        final HashMap<String,List<Long>> domainResourceMap = new HashMap<>();
                        final String[] removedDomainArray = (String[]) cgProperties.get("removedDomains");
                        logger.info("BLMCGListenerDataProcessor : "+ sourceMethod+":: domain Removed");
                        // Each removed domain gets an empty resource list; duplicate names
                        // collapse to one key, so ["a","a","b"] yields two entries.
                        for (String domainName : removedDomainArray) {
                            if(!domainResourceMap.containsKey(domainName)){
                                domainResourceMap.put(domainName, new ArrayList<Long>());
                            }
                        }
                        // Target type 1 selects the computer metadata file, so each removed
                        // domain's BitLocker computer metadata XML is rewritten.
                        BLMConfigHandler.getInstance().generateBLMMetaData(customerID, domainResourceMap, targetType, applyType, platFormID, BLMConstants.CONFIG_BITLOCKER);
                    }
                    // Runs after the collection and domain files above have been regenerated.
                    SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerID);
                }
            }
        }
    }

    /**
     * Copies the four domain-change keys from the event into Properties, turning JSON arrays into
     * String arrays; keys absent from the event stay absent. For {"removedDomains":["a","b"]} the
     * result maps removedDomains to String[]{"a","b"}. Any cast failure, such as a number inside
     * an array, makes the whole result null.
     */
    private Properties fillCGProperties(final JSONObject jsonObject) {
        Properties properties = null;
        try {
            properties = new Properties();
            if(jsonObject.has("newDomainAdded")) {
                properties.put("newDomainAdded" , jsonObject.get("newDomainAdded"));
            }
            if(jsonObject.has("domainRemoved")) {
                properties.put("domainRemoved" , jsonObject.get("domainRemoved"));
            }
            if(jsonObject.has("newlyAddedDomains")) {
                final JSONArray jsonArray = (JSONArray)jsonObject.get("newlyAddedDomains" );
                final String[] newDomains = new String[jsonArray.length()];
                for (int i = 0 ; i < jsonArray.length();i++){
                    newDomains[i] = (String)jsonArray.get(i);
                }
                properties.put("newlyAddedDomains" , newDomains);
            }
            if(jsonObject.has("removedDomains")) {
                final JSONArray jsonArray = (JSONArray)jsonObject.get("removedDomains" );
                final String[] removedDomains = new String[jsonArray.length()];
                for (int i = 0 ; i < jsonArray.length();i++){
                    removedDomains[i] = (String)jsonArray.get(i);
                }
                properties.put("removedDomains" , removedDomains);
            }
        }
        catch(Exception ex) {
            logger.log(Level.WARNING, "BLM processData Exception", ex);
            properties = null;
        }
        return properties;
    }

}
