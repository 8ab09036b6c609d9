/*
 * Stores BitLocker data that agents report for managed computers: TPM state, per-drive encryption
 * status, recovery keys, passphrase protectors, resource readiness details, error reports and
 * BitLocker policy assignments. Most entry points parse a JSON payload, find the computer's
 * resource id through getResourceIdUsingCompDomain, build DataObject rows and save them through
 * BLMSyMUtil's persistence layer. Drive data centres on BitLockerDrive rows found through a map
 * from device id to BLD_ID. Status, recovery-key and passphrase rows hang off those drives through
 * BitLockerDriveToProtectorType link rows. Recovery keys that drop out of a report are copied to
 * an audit table before their rows are deleted, and each removal raises an alert.
 */
package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.resource.SoMResourceDataPopulator;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.smp.bitlockermanagement.api.v1.model.BitlockerDriveBean;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMAlertConstants;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.common.util.SMPTransactionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state: the only fields are static (the shared instance, the class name used in
 * log lines and the logger), so every method works only from its arguments and the database.
 */
public class BitLockerHandler {
    /**
     * Set on the first getInstance call and reused afterwards; callers reach the handler only
     * through getInstance because the constructor is private.
     */
    public static BitLockerHandler bitLockerHandler = null;
    private static String sourceClass = BitLockerHandler.class.getName();
    private static Logger logger = Logger.getLogger("BLMLogger");

    private BitLockerHandler() {
    }

    /**
     * Creates the instance on the first call only; every later call returns that same object.
     */
    public static BitLockerHandler getInstance() {
        if (bitLockerHandler == null) {
            bitLockerHandler = new BitLockerHandler();
        }
        return bitLockerHandler;
    }

    /**
     * UES COM- TPM Information
     */
    public void loadTPMDetailIntoTable(String strBuf,Long customerID) {
        // Parses the payload and hands it to convertTPMJsonToDO; the DataObject that comes back
        // only chooses the log message. When the resource id is not positive, or conversion
        // failed, that object is null, so the isEmpty call throws and the catch below logs the
        // failure.
        String sourceMethod = "loadTPMDetailIntoTable";
        try {
            JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
            DataObject dataObject = convertTPMJsonToDO(jsonObject,customerID);
            // Non-empty covers the insert and update branches, and also the delete branch, which
            // returns the fetched and still non-empty object, so the "added" message is logged
            // after a TPM row is removed too.
            if (!dataObject.isEmpty()) {
                logger.log(Level.FINE, "{0} : {1} :: Data Object is not empty.", new Object[]{sourceClass, sourceMethod});
                logger.log(Level.INFO, "{0} : {1} :: Data Added to table successfully.", new Object[]{sourceClass, sourceMethod});
            }
            else {
                logger.log(Level.INFO, "{0} : {1} :: Data Object is empty.", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception : {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
    }
    
    /**
     * UES COM- Transform TPM Info Json to DataObject
     */
    private DataObject convertTPMJsonToDO(JSONObject jsonObject,Long customerID) {
        String sourceMethod = "convertTPMJsonToDO";
        DataObject dataObject = null;
        Long resourceId = 0L;
        String resource = null;
        boolean isRecordNeeded = true;
        try {
            // An explicit resource_id in the payload wins; otherwise the computer is looked up by
            // name and domain. A result that is not numeric makes parseLong throw, and the method
            // then returns null from the catch.
            resource = getResourceIdUsingCompDomain(jsonObject, customerID);
            resourceId = Long.parseLong(resource);
            // Written back into the payload so that updateTPMRow can copy it into the row's
            // RESOURCE_ID column along with the TPM fields.
            jsonObject.put("resource_id",resourceId);
            JSONObject jsonObjectTPM = jsonObject.getJSONObject("tpm");
            // is_available decides whether a TPM row should exist at all; getBoolean throws when
            // the key is missing or is not a boolean, which ends the method with a null result.
            isRecordNeeded = jsonObjectTPM.getBoolean("is_available");
            // Four outcomes for a positive id: row exists and TPM available → update in place; row
            // exists and TPM not available → delete; no row and available → insert; no row and not
            // available → an empty object. Example: resource 501 with an existing row and
            // is_available false goes to the delete branch.
            if(resourceId>0){
                Criteria criteria = new Criteria(Column.getColumn("BLMTPMDetail", "RESOURCE_ID"), resourceId, 0);
                dataObject = BLMSyMUtil.getPersistence().get("BLMTPMDetail", criteria);
                if (dataObject != null && !dataObject.isEmpty()) {
                    if (isRecordNeeded){
                        logger.log(Level.INFO, "{0} : {1} :: Tpm available for resource(update): {2}", new Object[]{sourceClass, sourceMethod, resourceId});
                        Row dataRow = dataObject.getRow("BLMTPMDetail");
                        // The same helper fills both the update and the insert rows, so every TPM
                        // column is overwritten from the payload on each report and never merged
                        // with the stored values.
                        dataRow = updateTPMRow(jsonObject, dataRow);
                        dataObject.updateRow(dataRow);
                        dataObject = BLMSyMUtil.getPersistence().update(dataObject);
                    }
                    else{
                        logger.log(Level.INFO, "{0} : {1} :: Tpm removed from resource(delete): {2}", new Object[]{sourceClass, sourceMethod, resourceId});
                        // Deletes by the same criteria used for the lookup, so every BLMTPMDetail
                        // row for the resource goes, not just the first row that was fetched.
                        BLMSyMUtil.getPersistence().delete(criteria);
                    }
                }
                else if (isRecordNeeded){
                    logger.log(Level.INFO, "{0} : {1} :: Tpm available for resource(Insert): {2}", new Object[]{sourceClass, sourceMethod, resourceId});
                    dataObject = new WritableDataObject();
                    Row tpmRow = new Row("BLMTPMDetail");
                    tpmRow = updateTPMRow(jsonObject, tpmRow);
                    dataObject.addRow(tpmRow);
                    dataObject = BLMSyMUtil.getPersistence().add(dataObject);
                }
                else {
                    logger.log(Level.INFO, "{0} : {1} :: No tpm available for resource: {2}", new Object[]{sourceClass, sourceMethod, resourceId});
                    // An empty object rather than null, so the caller logs "empty" instead of
                    // failing on a null result.
                    dataObject = new WritableDataObject();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception caught in ConvertTPMJsonToDO : {2}", new Object[]{sourceClass, sourceMethod, ex});
            logger.log(Level.SEVERE, "{0} : {1} :: Error while processing and loading the TPM data.", new Object[]{sourceClass, sourceMethod});
        }
        // On failure this is whatever dataObject held when the exception hit: null before the
        // lookup, or the fetched or new object after it.
        return dataObject;
    }

    /**
     * Updating TPM row from the JSON Object
     */
    private Row updateTPMRow(JSONObject jsonObject, Row tpmRow) throws Exception {
        // Uses JSONObject.get, which throws for a missing key, so the "tpm" object must carry all
        // eleven listed keys or the whole conversion fails. UPDATED_TIME is the server's clock,
        // not a value from the agent.
        String sourceMethod = "updateTPMRow";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        JSONObject jsonObjectTPM = jsonObject.getJSONObject("tpm");
        // Reads the resource id that convertTPMJsonToDO wrote into the outer object, not anything
        // inside "tpm".
        tpmRow.set("RESOURCE_ID", jsonObject.get("resource_id"));
        tpmRow.set("IS_AVAILABLE", jsonObjectTPM.get("is_available"));
        tpmRow.set("IS_ACTIVATED", jsonObjectTPM.get("is_activated"));
        tpmRow.set("IS_ENABLED", jsonObjectTPM.get("is_enabled"));
        tpmRow.set("IS_OWNED", jsonObjectTPM.get("is_owned"));
        tpmRow.set("MANUFACTURER_VERSION", jsonObjectTPM.get("manufacturer_version"));
        tpmRow.set("SPEC_VERSION", jsonObjectTPM.get("spec_version"));
        tpmRow.set("MANUFACTURER_ID", jsonObjectTPM.get("manufacturer_id"));
        tpmRow.set("MANUFACTURER_ID_TXT", jsonObjectTPM.get("manufacturer_id_txt"));
        tpmRow.set("MANUFACTURER_VERSION_INFO", jsonObjectTPM.get("manufacturer_version_info"));
        tpmRow.set("PHYSICAL_PRESENCE_VERSION_INFO", jsonObjectTPM.get("physical_presence_version_info"));
        tpmRow.set("IS_READY", jsonObjectTPM.get("is_ready"));
        tpmRow.set("UPDATED_TIME", System.currentTimeMillis());
        return tpmRow;
    }
    /**
     * Entry point for payloads that carry only recovery keys: parses the string and reports,
     * through the log only, whether convertBitLockerRecoveryKeyJsonToDO returned true. False means
     * the resource id was not positive or the work was rolled back.
     */
    public void loadBitLockerRecoveryKeyDetailIntoTable(String strBuf, Long customerID) {
        String sourceMethod = "loadBitLockerRecoveryKeyDetailIntoTable";
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked", new Object[]{sourceClass, sourceMethod});
            JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
            Boolean result = convertBitLockerRecoveryKeyJsonToDO(jsonObject,customerID);
            if (result) {
                logger.log(Level.FINE, "{0} : {1} :: Data Object is not empty.", new Object[]{sourceClass, sourceMethod});
                logger.log(Level.INFO, "{0} : {1} :: BitLocker Data Added to table successfully.", new Object[]{sourceClass, sourceMethod});
            }
            else {
                logger.log(Level.INFO, "{0} : {1} :: BitLocker Data addition to table failed.", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception : {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
    }
    /**
     * Runs addDriveRecoveryKey inside one transaction for a resolved positive resource and returns
     * true only after that transaction commits.
     */
    private Boolean convertBitLockerRecoveryKeyJsonToDO(JSONObject jsonObject, Long customerID) {
        Boolean result = false;
        Long resourceId = 0L;
        String resource = null;
        HashMap<String, Long> driveDetailID = null;
        TransactionManager transactionManager = null;
        String sourceMethod = "convertBitLockerRecoveryKeyJsonToDO";
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            resource = getResourceIdUsingCompDomain(jsonObject, customerID);
            resourceId = Long.parseLong(resource);
            // optJSONArray yields null when the key is absent or is not an array, and
            // addDriveRecoveryKey treats null like an empty array: it audits and removes every
            // recovery key of the resource's drives. So a payload without "recovery_key" clears
            // the stored keys on this path.
            JSONArray recoveryKeyArray = jsonObject.optJSONArray("recovery_key");
            if (resourceId > 0L) {
                // The transaction starts before the drive ids are read, so the read and the writes
                // that depend on it run under the same transaction.
                transactionManager = SMPTransactionUtil.startTransaction();
                driveDetailID = BitLockerDataProvider.getInstance().getResourceDriveID(resourceId);
                addDriveRecoveryKey(recoveryKeyArray, driveDetailID, resourceId, customerID);
                SMPTransactionUtil.commitTransaction(transactionManager);
                logger.log(Level.INFO, "{0} : {1} :: Bitlocker drive recovery key details persisted in DB for resource: {2}", new Object[]{sourceClass, sourceMethod, resourceId});
                result = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception : {2}", new Object[]{sourceClass, sourceMethod, ex});
            logger.log(Level.SEVERE, "{0} : {1} :: Error while processing and loading the BitLockerReoveryKey data.", new Object[]{sourceClass, sourceMethod});
            // transactionManager is still null when resolution or parsing fails before
            // startTransaction, so there is then nothing to roll back.
            if (transactionManager != null) {
                SMPTransactionUtil.rollBackTransaction(transactionManager);
            }
        }
        return result;
    }
    /**
     * UES COM - Adding bitlocker,recovery_key,passphrase details into DB
     */
    public void loadBitLockerDetailIntoTable(String strBuf, Long customerID) {
        // Entry point for the full payload with drive status, recovery keys and passphrases; the
        // boolean from convertBitLockerJsonToDO only chooses the log message.
        String sourceMethod = "loadBitLockerDetailIntoTable";
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked", new Object[]{sourceClass, sourceMethod});
            JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
            Boolean result = convertBitLockerJsonToDO(jsonObject, customerID);
            if (result) {
                logger.log(Level.FINE, "{0} : {1} :: Data Object is not empty.", new Object[]{sourceClass, sourceMethod});
                logger.log(Level.INFO, "{0} : {1} :: BitLocker Data Added to table successfully.", new Object[]{sourceClass, sourceMethod});
            }
            else {
                logger.log(Level.INFO, "{0} : {1} :: BitLocker Data addition to table failed.", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", ex);
        }
    }

    /**
     * UES COM- Convert BitLocker JSON to Dataobject conversion
     *
     * @param jsonObject JSON object to convert
     * @param customerID customer id
     * @return Return true on success
     */

    private Boolean convertBitLockerJsonToDO(JSONObject jsonObject, Long customerID) {
        // Returns true only when all three steps below have committed. If a later step fails, the
        // earlier steps stay committed and only the transaction running at that moment is rolled
        // back.
        Boolean result = false;
        Long resourceId = 0L;
        HashMap<String, Long> driveDetailIDs = null;
        TransactionManager transactionManager = null;
        String sourceMethod = "convertBitLockerJsonToDO";
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked  method", new Object[]{sourceClass, sourceMethod});
            IBitLockerDataProvider bitLockerDataProvider = BitLockerDataProvider.getInstance();
            String resource = getResourceIdUsingCompDomain(jsonObject, customerID);
            resourceId = Long.parseLong(resource);
            JSONArray blmJsonArray = jsonObject.optJSONArray("bitlocker");
            JSONArray recoveryKeyArray = jsonObject.optJSONArray("recovery_key");
            JSONArray passPhraseArray = jsonObject.optJSONArray("passphrase");
            if (resourceId > 0L) {
                // The drive map is read before the first transaction and passed to the status
                // sync, which cuts it down to the drives reported in this payload.
                HashMap<String, Long> driveDetails = bitLockerDataProvider.getResourceDriveID(resourceId);
                transactionManager = SMPTransactionUtil.startTransaction();
                // Each has() guard skips its step when the section is absent. A present but empty
                // array still runs the step, and the recovery-key and passphrase helpers then
                // remove all stored entries. Example: "bitlocker":[..], "recovery_key":[] and no
                // "passphrase" syncs the drives, removes every recovery key and leaves passphrases
                // alone.
                if(jsonObject.has("bitlocker")) {
                    syncBitLockerStatusWithDB(resourceId, blmJsonArray, driveDetails, customerID);
                }
                SMPTransactionUtil.commitTransaction(transactionManager);
                logger.log(Level.INFO, "{0} : {1} :: Bitlocker details persisted in DB for resource: {2}", new Object[]{sourceClass, sourceMethod, resourceId});

                transactionManager = SMPTransactionUtil.startTransaction();
                // Read again after the first commit because the status sync may have inserted
                // BitLockerDrive rows, and those new BLD_IDs must be in the map before keys are
                // attached to the drives.
                driveDetailIDs = BitLockerDataProvider.getInstance().getResourceDriveID(resourceId);
                if(jsonObject.has("recovery_key")) {
                    addDriveRecoveryKey(recoveryKeyArray, driveDetailIDs, resourceId, customerID);
                }
                SMPTransactionUtil.commitTransaction(transactionManager);
                logger.log(Level.INFO, "{0} : {1} :: Bitlocker drive recovery key details persisted in DB for resource: {2}", new Object[]{sourceClass, sourceMethod, resourceId});

                // The passphrase step reuses the map read for the recovery-key step; drives that
                // the recovery-key step itself adds are not in it, and constructPassphraseDO then
                // treats such a drive as new.
                transactionManager = SMPTransactionUtil.startTransaction();
                if(jsonObject.has("passphrase")) {
                    addDrivePassPhrase(passPhraseArray, driveDetailIDs, resourceId, customerID);
                }
                SMPTransactionUtil.commitTransaction(transactionManager);
                logger.log(Level.INFO, "{0} : {1} :: Bitlocker drive passphrase key details persisted in DB for resource: {2}", new Object[]{sourceClass, sourceMethod, resourceId});

                result = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception caught : {2}", new Object[]{sourceClass, sourceMethod, ex});
            logger.log(Level.SEVERE, "{0} : {1} :: Error while processing and loading the BitLocker data.", new Object[]{sourceClass, sourceMethod});
            // Rolls back only the transaction started last, because transactionManager is
            // reassigned at the start of each step.
            if (transactionManager != null) {
                SMPTransactionUtil.rollBackTransaction(transactionManager);
            }
        }
        return result;
    }

    /**
     * Adding the Passphrase details of the recovery key present in the JSON
     *
     * @param passPhraseArray Passphrase json array
     * @param driveDetail     key as device id and value as BLDID
     * @param resourceId      resource id
     * @param customerID      customer id of resource
     * @throws Exception
     */

    private void addDrivePassPhrase(JSONArray passPhraseArray, HashMap<String, Long> driveDetail, Long resourceId, Long customerID) throws Exception {
        // One DataObject collects the drive, link and password rows for every entry and is saved
        // once. Afterwards, link rows for passphrase protectors that were not reported are pruned.
        // With a null or empty array, all passphrase links of the resource are removed instead.
        DataObject dataObject = DataAccess.constructDataObject();
        String sourceMethod = "addDrivePassPhrase";
        if (passPhraseArray != null && passPhraseArray.length() > 0) {
            // The key_protector_ids reported in this call; they define which passphrase links
            // survive the prune below.
            List<String> kptIds = new ArrayList<String>();
            logger.log(Level.INFO, "{0} : {1} :: Invoked", new Object[]{sourceClass, sourceMethod});
            for (int index = 0; index < passPhraseArray.length(); index++) {
                JSONObject jsonObject = (JSONObject) passPhraseArray.get(index);
                dataObject = constructPassphraseDO(dataObject, jsonObject, driveDetail, resourceId, customerID);
                if (jsonObject.get("key_protector_id") != null && !jsonObject.getString("key_protector_id").equalsIgnoreCase("")) {
                    kptIds.add(jsonObject.getString("key_protector_id"));
                }
            }
            if (!dataObject.isEmpty()) {
                // update saves both the rows added for new drives and links and the rows changed
                // for known drives, in a single call.
                dataObject = BLMSyMUtil.getPersistence().update(dataObject);
            }
            if (kptIds.size() > 0) {
                // The query comes from getUnusedPassPraseDetails, built from the reported ids and
                // the resource; only the BitLockerDriveToProtectorType rows in its result are
                // deleted.
                SelectQuery selectQuery = BitLockerDataProvider.getInstance().getUnusedPassPraseDetails(kptIds, resourceId);
                DataObject unusedPassPhraseDO = BLMSyMUtil.getPersistence().get(selectQuery);
                if (unusedPassPhraseDO != null && !unusedPassPhraseDO.isEmpty()) {
                    Iterator iterator = unusedPassPhraseDO.getRows("BitLockerDriveToProtectorType");
                    int count = 0;
                    while (iterator.hasNext()) {
                        // Deleting rows here changes only the fetched object; the update call
                        // after the loop is what writes those deletions.
                        unusedPassPhraseDO.deleteRow((Row) iterator.next());
                        count++;
                    }
                    if (count > 0) {
                        logger.log(Level.INFO, "{0} : {1} :: unused passphrase are removed", new Object[]{sourceClass, sourceMethod});
                    }
                }
                BLMSyMUtil.getPersistence().update(unusedPassPhraseDO);
            }
        } else {
            logger.info(sourceClass + " : " + sourceMethod + ":: " + "passphrase" + "Array is empty");
            // key protector type 8 : passphrase
            List bld2KptIds = BitLockerDataProvider.getInstance().getAllBitLockerDriveKeyProtectorIDs(resourceId, 8);
            if (!bld2KptIds.isEmpty()) {
                BitLockerDataProvider.getInstance().deleteBitLockerDriveKeyProtectorID(bld2KptIds);
            }
        }
    }

    /**
     * @param driveDetail DriveDetail with key as devicID and value as BLDID
     * @param resourceId  resource id of resource
     * @param customerID  customer id of resource
     */

    private DataObject constructPassphraseDO(DataObject dataObject, JSONObject jsonObject, HashMap<String, Long> driveDetail, Long resourceId, Long customerID) throws JSONException, DataAccessException {
        // Finds the drive's BLD_ID from the map (null for a drive not yet stored) and its type-8
        // link id, where 0 means no link yet. It then adds or updates the drive row and attaches a
        // BLMPasswordDetail row to either a new link row or the existing one. Example: a known
        // drive with link 41 has the password details of 41 deleted and one new row added with
        // BLD2KPT_ID 41 and the reported key_protector_id.
        String sourceMethod = "constructPassphraseDO";
        logger.log(Level.INFO, "{0} : {1} :: Invoked", new Object[]{sourceClass, sourceMethod});
        // getString throws when device_id is missing, so every passphrase entry must name its
        // drive.
        Object bldId = driveDetail.get(jsonObject.getString("device_id"));
        Long bldKPTId = BitLockerDataProvider.getInstance().getBitLockerDriveKeyProtectorID((Long) bldId, 8);
        BitlockerDriveBean bitlockerDriveBean = new BitlockerDriveBean();
        bitlockerDriveBean.setBldID((Long) bldId);
        bitlockerDriveBean.setDeviceID(jsonObject.getString("device_id"));
        bitlockerDriveBean.setDriveLetter(jsonObject.getString("drive_letter"));
        bitlockerDriveBean.setDeviceInstancePath(jsonObject.getString("dip"));
        bitlockerDriveBean.setResourceID(resourceId);
        bitlockerDriveBean.setCustomerID(customerID);
        dataObject = addOrUpdateBitlockerDriveDO(dataObject, bitlockerDriveBean);
        Criteria criteria = new Criteria(new Column("BitLockerDrive", "DEVICE_ID"), jsonObject.getString("device_id"), 0);
        // The object is shared across loop entries and may hold rows for several drives, so the
        // drive row is found by device id rather than by taking the first BitLockerDrive row.
        Row bld = dataObject.getRow("BitLockerDrive", criteria);
        if (bldId == null) {
            // For a new drive the id is read back from the row that addOrUpdateBitlockerDriveDO
            // just added, so the new link row can point at it before anything is saved.
            bldId = bld.get("BLD_ID");
        }
        logger.log(Level.INFO, "{0} : {1} :: BITLOCKERDRIVE.BLD_ID : {2}", new Object[]{sourceClass, sourceMethod, bldId});
        Row bldToPTRow = new Row("BitLockerDriveToProtectorType");
        if (bldKPTId == 0L) {
            logger.log(Level.INFO, "{0} : {1} :: drive is new entered into BLDtoKPT - passphrase", new Object[]{sourceClass, sourceMethod});
            bldToPTRow.set("BLD_ID", bldId);
            bldToPTRow.set("KPT_ID", 8);
            dataObject.addRow(bldToPTRow);
        } else {
            // Clears the old password details right away, outside the DataObject, so only the row
            // added below remains for this link once the caller saves.
            BitLockerDataProvider.getInstance().deleteDrivePasswordDetails(bldKPTId);
        }
        Row passwordRow = new Row("BLMPasswordDetail");
        // An existing link is reused; otherwise the id comes from the link row added above, so the
        // password row and the new link are saved together in the caller's update.
        passwordRow.set("BLD2KPT_ID", bldKPTId > 0L ? bldKPTId : bldToPTRow.get("BLD2KPT_ID"));
        passwordRow.set("KEY_PROTECTOR_ID", jsonObject.getString("key_protector_id"));
        dataObject.addRow(passwordRow);
        return dataObject;

    }

    /**
     * Add/Update the Recovery Key from the recovery key json array
     *
     * @param recoveryKeyArray RecoveryKey JSON Array
     * @param driveDetailIDs   HashMap of drive detail information with key as device Id and value as BLDID
     * @param resourceID       resource id of resource
     * @param customerID       customer id of resource
     * @throws Exception
     */

    private void addDriveRecoveryKey(JSONArray recoveryKeyArray, HashMap<String, Long> driveDetailIDs, Long resourceID, Long customerID) throws Exception {
        // With entries, each one goes through constructRecoveryKeyDO (which saves as it goes), and
        // the keys not reported are then moved to audit rows and queued for deletion. With no
        // entries, every key on the resource's drives is audited through auditRecoveryKey and the
        // links themselves are deleted as well.
        DataObject dataObject = DataAccess.constructDataObject();
        List recoveryKeyIds = new ArrayList();
        List bld2kptIds = null;
        String sourceMethod = "addDriveRecoveryKey";
        // Set only in the empty-array branch and only when that audit found something, so link
        // rows are deleted only when the payload reported no recovery keys at all; a normal sync
        // keeps the links of the reported keys.
        boolean isRecEmpty = false;
        if (recoveryKeyArray != null && recoveryKeyArray.length() > 0) {
            List<String> kptIds = new ArrayList<String>();
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            for (int index = 0; index < recoveryKeyArray.length(); index++) {
                JSONObject jsonObject = (JSONObject) recoveryKeyArray.get(index);
                dataObject = constructRecoveryKeyDO(dataObject, jsonObject, driveDetailIDs, resourceID, customerID);
                if (jsonObject.get("key_protector_id") != null && !jsonObject.getString("key_protector_id").equalsIgnoreCase("")) {
                    kptIds.add(jsonObject.getString("key_protector_id"));
                }
            }
            // The map carries the DataObject with the new audit rows under "dataObject", the
            // RECOVERY_KEY_IDs to delete under "list" and the link ids under "bld2kptIds".
            HashMap hashMap = (HashMap) auditRecoveryKeyDetails(kptIds, resourceID, dataObject);
            DataObject auditDO = (DataObject) hashMap.get("dataObject");
            recoveryKeyIds = (List) hashMap.get("list");
            bld2kptIds = new ArrayList((Set) hashMap.get("bld2kptIds"));
            if (auditDO != null && !auditDO.isEmpty()) {
                // auditRecoveryAuditDataNew adds its audit rows to the object it is given and
                // returns that same object; an empty result leaves the working object as it was.
                dataObject = auditDO;
            }
        } else {
            logger.info(sourceClass + " : " + sourceMethod + ":: " + "recovery_key" + "Array is empty");
                // Every drive known for the resource before this call is audited; the map must not
                // be null here, because keySet is called on it.
                List<String> deviceIDs = new ArrayList(driveDetailIDs.keySet());
                HashMap hashMap = (HashMap) BitLockerDataProvider.getInstance().auditRecoveryKey(resourceID, deviceIDs);
                // A null or empty result leaves dataObject as the fresh empty object, so nothing
                // is saved or deleted below.
                if(hashMap!=null && !hashMap.isEmpty()) {
                    dataObject = (DataObject) hashMap.get("dataObject");
                    recoveryKeyIds = (List) hashMap.get("list");
                    bld2kptIds = new ArrayList((Set) hashMap.get("bld2kptIds"));
                    isRecEmpty = true;
                }
        }
        // Writes the audit rows before any deletion below, so each removed key already has its
        // audit copy within the caller's transaction.
        if (!dataObject.isEmpty()) {
            dataObject = BLMSyMUtil.getPersistence().update(dataObject);
        }
        // Needs both an empty report and a non-empty audit result: for example three keys on two
        // drives give three key ids and two link ids, and both links are deleted.
        if (bld2kptIds != null && !bld2kptIds.isEmpty() && isRecEmpty) {
            BitLockerDataProvider.getInstance().deleteBitLockerDriveKeyProtectorID(bld2kptIds);
            logger.info(sourceClass + " : " + sourceMethod + ":: delete all bld2kpt entries because " + "recovery_key" + " is empty");
        }
        if (recoveryKeyIds != null && !recoveryKeyIds.isEmpty()) {
            logger.info(sourceClass + " : " + sourceMethod + ":: delete recovery key entries");
            // Removes the detail rows of the audited keys, matched against the collected
            // RECOVERY_KEY_ID array.
            Criteria criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"), recoveryKeyIds.toArray(), 8);
            BLMSyMUtil.getPersistence().delete(criteria);
        }
    }

    /**
     * Mapping the Bitlocker Drive Details with the Key Protector Type Id
     */

    private DataObject mapBLDToKPT(DataObject dataObject, Object bldId) throws DataAccessException {
        // Adds a type-3 link row for the drive unless the working DataObject already holds one,
        // which avoids adding a second link row when the shared object already carries one for
        // this drive. Only the object in memory is checked, not the database; the caller calls
        // this only after finding no stored link.
        logger.info(sourceClass + " : mapBLDToKPT:: invoked");
        boolean isExist = false;
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID"), bldId, 0);
        // key protector type 3 : numeric password (recovery key)
        criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), 3, 0));
        // getValue on an empty object is skipped; an empty object means no link can be present
        // yet.
        if (!dataObject.isEmpty()) {
            Object bld = dataObject.getValue("BitLockerDriveToProtectorType", "BLD_ID", criteria);
            if (bld != null) {
                isExist = true;
            }
        }
        if (!isExist) {
            Row bldToKPTRow = new Row("BitLockerDriveToProtectorType");
            bldToKPTRow.set("BLD_ID", bldId);
            bldToKPTRow.set("KPT_ID", 3);
            dataObject.addRow(bldToKPTRow);
        }
        logger.info(sourceClass + " : mapBLDToKPT " + isExist);
        return dataObject;
    }

    /**
     * @param jsonObject  Json object parsed from the uri consumeJSON()
     * @param bldToPTId   BLD2KPTID
     * @param dataObject DataObject to be updated RecoveryKey table with recoveryKey,kpt id
     * @return DataObject Updated data object after adding information to RecoveryKey table
     * @throws JSONException
     * @throws DataAccessException
     */

    private DataObject setRecoveryDetailRow(JSONObject jsonObject, Object bldToPTId, DataObject dataObject) throws JSONException, DataAccessException {
        // Stores the recovery key only when recovery_password is present, not blank, decrypts to a
        // non-blank value and passes validateRecoveryKey; in that case ENC_STATUS is false. In
        // every other case RECOVERY_KEY holds the placeholder "000000" and ENC_STATUS is not set.
        // The audit paths skip copying placeholder rows but still delete them.
        String sourceMethod = "setRecoveryDetailRow";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        Row recoveryRow = new Row("BLMRecoveryKeyDetail");
        recoveryRow.set("BLD2KPT_ID", bldToPTId);
        recoveryRow.set("KEY_PROTECTOR_ID", jsonObject.getString("key_protector_id"));
        // The has() check comes first, so the get calls that follow cannot fail on a missing key.
        if (jsonObject.has("recovery_password") && jsonObject.get("recovery_password") != null && !jsonObject.get("recovery_password").toString().trim().isEmpty()) {
            String recoveryKey = (String) jsonObject.get("recovery_password");
            recoveryKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey, 9);
            if(recoveryKey.trim().isEmpty()) {
                recoveryRow.set("RECOVERY_KEY", "000000");
                logger.log(Level.INFO, "{0} : {1} :: Recovery key is add by default value", new Object[]{sourceClass, sourceMethod});
            }else if (BitLockerBeanUtil.getInstance().validateRecoveryKey(recoveryKey)){
                recoveryRow.set("RECOVERY_KEY", recoveryKey);
                recoveryRow.set("ENC_STATUS", false);
                logger.log(Level.INFO, "{0} : {1} :: Recovery key is added successfully", new Object[]{sourceClass, sourceMethod});
            } else {
                recoveryRow.set("RECOVERY_KEY", "000000");
                logger.log(Level.INFO, "{0} : {1} :: Recovery key is add by default value since recovery key decrypted is corrupted {2}", new Object[]{sourceClass, sourceMethod, jsonObject.has("recovery_password")});
            }
        }else{
            recoveryRow.set("RECOVERY_KEY", "000000");
            logger.log(Level.INFO, "{0} : {1} :: Recovery key is add by default value has Recovery Key not present in json {2}",  new Object[]{sourceClass, sourceMethod, jsonObject.has("recovery_password")});
        }
        // The two timestamps come from separate clock reads and can differ by a millisecond.
        recoveryRow.set("CREATED_TIME", System.currentTimeMillis());
        recoveryRow.set("MODIFIED_TIME", System.currentTimeMillis());
        dataObject.addRow(recoveryRow);
        return dataObject;
    }
    /**
     * Update/Delete the BitLocker earlier drive details and key protector id present in the recovery key details table to
     * BitLockerAuditTable
     *
     * @param kptIds     List of Key Protector Id detail of Bitlocker
     * @param resourceId resource id of resource
     * @param dataObject DataObject object to update the auditRecoveryTable
     * @throws Exception Exception From the DB operation
     */
    private Map auditRecoveryKeyDetails(List<String> kptIds, Long resourceId, DataObject dataObject) throws Exception {
        // Runs the unused-recovery query on a connection of its own and passes the open DataSet to
        // auditRecoveryAuditDataNew, which adds audit rows to the caller's object. The DataSet and
        // connection are closed in finally whatever happens; a query failure is logged and
        // rethrown so the caller's transaction rolls back.
        String sourceMethod = "auditRecoveryKeyDetails";
        Map hashMap = new HashMap();
        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        SelectQuery recoverySq = BitLockerDataProvider.getInstance().getUnusedRecoveryDetails(kptIds, resourceId);
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            // The connection comes from RelationalAPI and not from the persistence layer used
            // elsewhere, so it is opened and closed explicitly here.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(recoverySq, connection);
            hashMap = auditRecoveryAuditDataNew(dataSet, resourceId,dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception in generating auditRecoveryKeyDetails...", e);
            // Rethrown so addDriveRecoveryKey, and through it the convert methods, roll back.
            throw e;
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception in closing connection...", ex);
            }
        }
        return hashMap;
    }

    /**
     * Add the Recovery Key detail from the Json Array to the data object
     *
     * @param jsonObject  Recovery Key Detail as Json Object
     * @param driveDetail Drive Details with Drive as key and BLDID as value
     * @param resourceID  resource id of resource
     * @param customerID  customer id of resource
     * @return DataObject updated data object
     * @throws Exception Throws Exception
     */
    public DataObject constructRecoveryKeyDO(DataObject dataObject, JSONObject jsonObject, HashMap<String, Long> driveDetail, Long resourceID, Long customerID) throws Exception {
        // Adds or updates the drive row, then does one of three things. With no type-3 link, it
        // creates the link and a recovery row and saves them. With a link but no stored detail for
        // this key_protector_id, it adds a detail row. With a stored detail, it replaces the key
        // only when the new value decrypts and validates. A valid posted key raises
        // RECOVERY_KEY_ADDED. Any exception raises RECOVERY_KEY_ADDED_FAILED and is rethrown.
        String sourceMethod = "constructRecoveryKeyDO";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            Object bldId = driveDetail.get(jsonObject.getString("device_id"));
            // 0 means the drive has no recovery-key link yet; any other value is the existing
            // BLD2KPT_ID that the detail rows hang on.
            Long bldKPTId = BitLockerDataProvider.getInstance().getBitLockerDriveKeyProtectorID((Long) bldId, 3);
            BitlockerDriveBean bitlockerDriveBean = new BitlockerDriveBean();
            bitlockerDriveBean.setBldID((Long) bldId);
            bitlockerDriveBean.setDeviceID(jsonObject.getString("device_id"));
            bitlockerDriveBean.setDriveLetter(jsonObject.getString("drive_letter"));
            bitlockerDriveBean.setDeviceInstancePath(jsonObject.getString("dip"));
            bitlockerDriveBean.setResourceID(resourceID);
            bitlockerDriveBean.setCustomerID(customerID);
            // The drive row change is placed in the shared object; in the update branch it is
            // written by the update call at 602, and in the other branches by the saves that
            // follow.
            dataObject = addOrUpdateBitlockerDriveDO(dataObject, bitlockerDriveBean);
            Criteria criteria = new Criteria(new Column("BitLockerDrive", "DEVICE_ID"), jsonObject.getString("device_id"), 0);
            // For a known drive this is the row placed by updateBlindly; for a new drive it is the
            // added row, whose BLD_ID is read next.
            Row bld = dataObject.getRow("BitLockerDrive", criteria);
            if (bldId == null) {
                bldId = bld.get("BLD_ID");
            }
            logger.log(Level.INFO, "{0} : {1} :: BITLOCKERDRIVE.BLD_ID : {2}", new Object[]{sourceClass, sourceMethod, bldId});
            // The drive has no stored link: the link and the recovery row are built in memory, and
            // the recovery row is tied to the new link through its BLD2KPT_ID.
            if (bldKPTId == 0L) {
                logger.log(Level.INFO, "{0} : {1} :: drive is new entered into BLDtoKPT - numeric password", new Object[]{sourceClass, sourceMethod});
                dataObject = mapBLDToKPT(dataObject, bldId);
                criteria = new Criteria(new Column("BitLockerDriveToProtectorType", "BLD_ID"), bldId, 0);
                // Found by BLD_ID, so this picks the link row that mapBLDToKPT added or found for
                // the drive in the working object.
                Row bld2Kpt = dataObject.getRow("BitLockerDriveToProtectorType", criteria);
                dataObject = setRecoveryDetailRow(jsonObject, bld2Kpt.get("BLD2KPT_ID"), dataObject);
                // Each entry is saved at once, and the object that comes back replaces the working
                // one for the next entries.
                dataObject = BLMSyMUtil.getPersistence().update(dataObject);
            } else {
                logger.log(Level.INFO, "{0} : {1} :: BLDtoKPT is already updated - numeric password", new Object[]{sourceClass, sourceMethod});
                // With an existing link but a blank key_protector_id, neither branch writes; the
                // drive row change still stays in dataObject for the caller's later save.
                if (jsonObject.get("key_protector_id") != null && !jsonObject.getString("key_protector_id").equalsIgnoreCase("")) {
                    DataObject recoveryDO = BitLockerDataProvider.getInstance().getRecoveryDetails(bldKPTId, jsonObject.getString("key_protector_id"));
                    // An empty result means this protector id is new for the link; a second key on
                    // the same drive gets its own detail row under the shared link.
                    if (recoveryDO.isEmpty()) {
                        logger.log(Level.INFO, "{0} : {1} :: Recovery key going to add", new Object[]{sourceClass, sourceMethod});
                        dataObject = setRecoveryDetailRow(jsonObject, bldKPTId, dataObject);
                        dataObject = BLMSyMUtil.getPersistence().update(dataObject);
                    } else {
                        logger.log(Level.INFO, "{0} : {1} :: Recovery key is going to update", new Object[]{sourceClass, sourceMethod});
                        // Only the first stored row for this link and protector id is changed.
                        Row recoveryRow = recoveryDO.getFirstRow("BLMRecoveryKeyDetail");
                        if (jsonObject.has("recovery_password")) {

                            if(jsonObject.get("recovery_password") != null && !jsonObject.get("recovery_password").toString().trim().isEmpty()) {
                                String recoveryKey = (String) jsonObject.get("recovery_password");
                                recoveryKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey, 9);
                                // A blank decrypt result or a failed validation leaves the stored
                                // key as it is, so a bad report never overwrites a good key with
                                // the placeholder.
                                if(recoveryKey.trim().isEmpty()) {
                                    logger.log(Level.INFO, "{0} : {1} :: unable to decrypt the Recovery key so Recovery key not updated", new Object[]{sourceClass, sourceMethod});
                                }else if (BitLockerBeanUtil.getInstance().validateRecoveryKey(recoveryKey)){
                                    recoveryRow.set("RECOVERY_KEY", recoveryKey);
                                    recoveryRow.set("ENC_STATUS", false);
                                    recoveryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                                    recoveryDO.updateRow(recoveryRow);
                                    logger.log(Level.INFO, "{0} : {1} :: Recovery key is updated successfully {2}", new Object[]{sourceClass, sourceMethod,jsonObject.has("recovery_password")});
                                }else {
                                    logger.log(Level.INFO, "{0} : {1} :: Unable to decrypt the Recovery key so Recovery key not updated", new Object[]{sourceClass, sourceMethod});
                                }
                            }else {
                                logger.log(Level.INFO, "{0} : {1} :: Recovery key is not update in the table as param is empty", new Object[]{sourceClass, sourceMethod});
                            }
                        }
                        // Saves the drive row changes first, then the recovery detail; the method
                        // returns the saved recovery object, so later entries go on from that
                        // object.
                        BLMSyMUtil.getPersistence().update(dataObject);
                        dataObject = BLMSyMUtil.getPersistence().update(recoveryDO);
                    }
                }
            }
            // Recovery key posted to server or not
            boolean recoveryKeyPosted = false;
            // Worked out apart from which branch ran, so re-sending a key that is already stored
            // still counts as posted: MODIFIED_TIME moves and the "added" alert fires again.
            if(jsonObject.has("recovery_password") && jsonObject.get("recovery_password") != null && !jsonObject.get("recovery_password").toString().trim().isEmpty()) {
                String recoveryKey = (String) jsonObject.get("recovery_password");
                recoveryKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey, 9);
                recoveryKeyPosted = !recoveryKey.trim().isEmpty() && BitLockerBeanUtil.getInstance().validateRecoveryKey(recoveryKey);
            }
            // Fills a missing drive letter from the stored drive before the alert text is built.
            if (!jsonObject.has("drive_letter")) {
                jsonObject.put("drive_letter", BitLockerDataProvider.getInstance().getDriveLetter((Long) bldId));
            }

            String keyProtectorId = jsonObject.getString("key_protector_id");
            // An empty letter appears as "Unknown" in the alert.
            String driveLetter = (!jsonObject.getString("drive_letter").equals("")) ? jsonObject.optString("drive_letter") : "Unknown";

            if (resourceID != 0L && recoveryKeyPosted) {
                // The alert arguments are drive letter and protector id joined with "@@@", for
                // example "C:" + "@@@" + the key_protector_id.
                Object remarksArgs = driveLetter + "@@@" + keyProtectorId;
                String strRemarks = "blm.alert.RECOVERY_KEY_ADDED";
                BLMApiFactoryProvider.getBLMMetaDataApi().addAlert(BLMAlertConstants.RECOVERYKEY_ADDED,
                        strRemarks, remarksArgs, resourceID, null);
            }
        } catch (Exception e) {
            // The failure alert uses the resource name instead of the drive letter, since the
            // drive data may be what failed.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception :", e);
            String keyProtectorId = jsonObject.getString("key_protector_id");
            Object remarksArgs = ResourceDataProvider.getResourceName(resourceID) + "@@@" + keyProtectorId;
            String strRemarks = "blm.alert.RECOVERY_KEY_ADDED_FAILED";
            BLMApiFactoryProvider.getBLMMetaDataApi().addAlert(BLMAlertConstants.RECOVERYKEY_ADDED_FAILED,
                    strRemarks, remarksArgs, resourceID, null);
            // Rethrown so the caller's transaction rolls back.
            throw e;
        }
        return dataObject;
    }

    /**
     * Audit the recovery key manually by deleting the recovery key id entry and adding it to the audit table
     *
     * @param jsonObject json holding the resource id and key protector id to audit
     * @return true if audit successfully.
     * @throws Exception throws exception from the called method
     */
    public Boolean auditRecoveryKeyData(JSONObject jsonObject) throws Exception {
        // Audits one key protector on demand: reads "resouce_id" and "kp_id", copies each matching
        // non-placeholder key into the audit table, raises a removal alert per row, then deletes
        // the matched detail rows. Runs without a transaction of its own; its own connection is
        // closed in finally.
        String sourceMethod = "auditRecoveryKeyData";
        Boolean isProcessed = false;
        SelectQuery selectQuery = null;
        DataObject recoveryDO = new WritableDataObject();
        List recoveryKeyIds = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        String driveLetter = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try {
            // The key is spelled "resouce_id" here, unlike "resource_id" elsewhere, so callers
            // must send this exact key.
            long resourceId = Long.parseLong(jsonObject.getString("resouce_id"));
            selectQuery = BitLockerDataProvider.getInstance().getRecoveryDetail(resourceId, jsonObject.getString("kp_id"));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            Long time = System.currentTimeMillis();
            // A single MODIFIED_TIME is shared by all audit rows of one call.
            while (dataSet.next()) {
                driveLetter = (String) dataSet.getValue("DRIVE_LETTER");
                Row recoveryAuditRow = new Row("BLMRecoveryKeyDetailAudit");
                Boolean encStatus = (Boolean) dataSet.getValue("ENC_STATUS");
                String recoveryKey = (String) dataSet.getValue("RECOVERY_KEY");

                // Rows holding the placeholder get no audit row, but their ids are still collected
                // for deletion and an alert is still raised.
                if (!recoveryKey.equals("000000")) {
                    // Stored encrypted keys are decrypted and validated before copying; keys that
                    // fail are logged and left out of the audit table, yet they are still deleted
                    // below.
                    if (encStatus) {
                        String recKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey, 8);
                        if (BitLockerBeanUtil.getInstance().validateRecoveryKey(recKey)) {
                            recoveryAuditRow.set("RECOVERY_KEY", recKey);
                            recoveryAuditRow.set("RESOURCE_ID", resourceId);
                            recoveryAuditRow.set("PERSISTENT_VOLUME_ID", dataSet.getValue("PERSISTENT_VOLUME_ID") == null ? "" : dataSet.getValue("PERSISTENT_VOLUME_ID"));
                            recoveryAuditRow.set("DRIVE_ID", dataSet.getValue("DEVICE_ID"));
                            recoveryAuditRow.set("KEY_PROTECTOR_ID", dataSet.getValue("KEY_PROTECTOR_ID"));
                            recoveryAuditRow.set("CREATED_TIME", dataSet.getValue("CREATED_TIME"));
                            recoveryAuditRow.set("MODIFIED_TIME", time);
                            recoveryAuditRow.set("DRIVE_LETTER", dataSet.getValue("DRIVE_LETTER"));
                            recoveryAuditRow.set("DEVICE_INSTANCE_PATH", dataSet.getValue("DEVICE_INSTANCE_PATH"));
                            recoveryAuditRow.set("CUSTOMER_ID",dataSet.getValue("CUSTOMER_ID"));
                            recoveryAuditRow.set("RESOURCE_REMOVED_TIME",dataSet.getValue("RESOURCE_REMOVED_TIME"));
                            recoveryAuditRow.set("ENC_STATUS", false);
                            recoveryDO.addRow(recoveryAuditRow);
                            logger.log(Level.INFO, "{0} : {1} :: resourceId {2} drive letter {3} Recovery Key moved to audit table! {4}", new Object[]{sourceClass, sourceMethod, resourceId, driveLetter, dataSet.getValue("BLD2KPT_ID")});
                        }else{
                            logger.log(Level.INFO, "{0} : {1} :: resourceId {2} drive letter {3} Existing data is empty or corrupted,recovery key not moved to audit table! {4}", new Object[]{sourceClass, sourceMethod, resourceId, driveLetter, dataSet.getValue("BLD2KPT_ID")});
                        }
                    } else {
                        recoveryAuditRow.set("RECOVERY_KEY", recoveryKey);
                        recoveryAuditRow.set("RESOURCE_ID", resourceId);
                        recoveryAuditRow.set("PERSISTENT_VOLUME_ID", dataSet.getValue("PERSISTENT_VOLUME_ID") == null ? "" : dataSet.getValue("PERSISTENT_VOLUME_ID"));
                        recoveryAuditRow.set("DRIVE_ID", dataSet.getValue("DEVICE_ID"));
                        recoveryAuditRow.set("KEY_PROTECTOR_ID", dataSet.getValue("KEY_PROTECTOR_ID"));
                        recoveryAuditRow.set("CREATED_TIME", dataSet.getValue("CREATED_TIME"));
                        recoveryAuditRow.set("MODIFIED_TIME", time);
                        recoveryAuditRow.set("DRIVE_LETTER", dataSet.getValue("DRIVE_LETTER"));
                        recoveryAuditRow.set("DEVICE_INSTANCE_PATH", dataSet.getValue("DEVICE_INSTANCE_PATH"));
                        recoveryAuditRow.set("CUSTOMER_ID",dataSet.getValue("CUSTOMER_ID"));
                        recoveryAuditRow.set("RESOURCE_REMOVED_TIME",dataSet.getValue("RESOURCE_REMOVED_TIME"));
                        recoveryAuditRow.set("ENC_STATUS", false);
                        recoveryDO.addRow(recoveryAuditRow);
                        logger.log(Level.INFO, "{0} : {1} :: resourceId {2} drive letter {3} Recovery Key moved to audit table! {4}", new Object[]{sourceClass, sourceMethod, resourceId, driveLetter, dataSet.getValue("BLD2KPT_ID")});

                    }
                }
                recoveryKeyIds.add(dataSet.getValue("RECOVERY_KEY_ID"));
                // From here resourceId holds this row's RESOURCE_ID, which the alert below uses,
                // and so does any audit row built on the next pass.
                resourceId = (Long) dataSet.getValue("RESOURCE_ID");
                if (resourceId > 0L) {
                    // A null letter becomes "--" in the alert text.
                    driveLetter = dataSet.getValue("DRIVE_LETTER") == null ? "--" : dataSet.getValue("DRIVE_LETTER") + "";
                }
                String  keyProtectorId = dataSet.getValue("KEY_PROTECTOR_ID") + "";

                Object remarksArgs = driveLetter + "@@@" + keyProtectorId;
                String   strRemarks = "blm.alert.RECOVERY_KEY_REMOVED";
                BLMApiFactoryProvider.getBLMMetaDataApi().addAlert(BLMAlertConstants.RECOVERYKEY_REMOVED,
                        strRemarks, remarksArgs, resourceId, null);

            }
            // Audit rows are saved before the source rows are deleted, so a key is never removed
            // before its copy exists.
            BLMSyMUtil.getPersistence().update(recoveryDO);
            if (!recoveryKeyIds.isEmpty()) {
                BLMSyMUtil.getPersistence().delete(new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"), recoveryKeyIds.toArray(), 8));
            }
            isProcessed = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception :", e);
            isProcessed = false;
            throw e;
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception in closing connection ", ex);
            }
        }
        return isProcessed;
    }

    /**
     * Deleting the entry of the drive where the key is not present in the drive json
     *
     * @param resourceId Resource id of resource
     * @param blmJsonArray json array
     * @param driveMap drive map which is using device id as key and bldid as value
     * @return resulting drivemap
     * @throws Exception
     */
    private HashMap<String, Long> deleteExistingDriveDataForResource(Long resourceId, JSONArray blmJsonArray, HashMap<String, Long> driveMap) throws Exception {
        // Returns the part of driveMap whose device ids are in the report and deletes the stored
        // data of the others. Example: map {A:10, B:11} and report [A, C] return {A:10} and delete
        // drive B. When the report or the map is empty, an empty map is returned and nothing is
        // deleted, so every reported drive then counts as new.
        HashMap<String, Long> resultDriveMap = new HashMap<String, Long>();
        String sourceMethod = "deleteExistingDriveDataForResource";
        logger.log(Level.INFO, "{0} : {1} :: Invoked.", new Object[]{sourceClass, sourceMethod});
        // Skipping on an empty report keeps stored drives when the agent sent no drive list.
        if (blmJsonArray != null && blmJsonArray.length() > 0 && driveMap.size() > 0) {
            Set<String> driveSet = new HashSet<String>();
            List<String> removeDriveList = new ArrayList<String>();
            for (int index = 0; index < blmJsonArray.length(); index++) {
                JSONObject jsonObjectBLM = (JSONObject) blmJsonArray.get(index);
                String deviceIDJSON = jsonObjectBLM.getString("device_id");
                driveSet.add(deviceIDJSON.trim());
            }
            // Reported ids are trimmed when they go into the set, but the map keys are compared as
            // stored, so a stored id with stray spaces counts as missing and is deleted.
            for (String driveID : driveMap.keySet()) {
                if (driveSet.contains(driveID)) {
                    resultDriveMap.put(driveID, driveMap.get(driveID));
                } else {
                    removeDriveList.add(driveID);
                }
            }
            if (!removeDriveList.isEmpty()) {
                logger.log(Level.INFO, "{0} : {1} :: Deletion of corresponding record to resourceID: {2} driveId: {3}", new Object[]{sourceClass, sourceMethod, resourceId, removeDriveList});
                // Deletes data for the missing drives only, in one call given the full list.
                BitLockerDataProvider.getInstance().deleteResourceDriveDetails(resourceId, removeDriveList);
            }
        }
        return resultDriveMap;
    }
    /**
     * Mapping the Bitlockerdrive details with BitLockerStatus details
     * Add bitlockerDrive detail if bldid key is null
     * First get the bitlocker status DO for the drive else create status do
     * Update or add status of bl using map value bldid exist or not if exist update status else add new status
     *
     * @param resourceId resource id of resource
     * @param blmJsonArray bitlocker json for the resource
     * @param driveMap key as drive id and value as bldid(null value if not added in db)
     * @param customerID customer id of resource
     * @throws Exception throws Exception from the Bitlocker Data Provider Implementation
     */
    private void syncBitLockerStatusWithDB(Long resourceId, JSONArray blmJsonArray,
                                          HashMap<String, Long> driveMap,Long customerID) throws Exception {
        // Prunes drives missing from the report, then handles each reported drive: blank device
        // ids are skipped; a known drive has its status object fetched and its drive row updated;
        // an unknown drive gets a new drive row. Each drive's status, autounlock and
        // available-protector rows are then added or replaced and saved before the next drive is
        // processed.
        DataObject dataObject = null;
        Object bldKey = null;
        Long time = 0L;
        boolean isModify=false;
        String sourceMethod = "syncBitLockerStatusWithDB";
        logger.log(Level.INFO, "{0} : {1} :: invoked",new Object[]{sourceClass,sourceMethod});
        if (blmJsonArray != null && blmJsonArray.length() > 0) {
            driveMap = deleteExistingDriveDataForResource(resourceId,blmJsonArray,driveMap);
            logger.log(Level.FINEST, "{0} : {1} :: Deleted drive data currently not existing in resource.",new Object[]{sourceClass,sourceMethod});
            time = System.currentTimeMillis();
            for (int index = 0; index < blmJsonArray.length(); index++) {
                bldKey = null;
                BitlockerDriveBean bitlockerDriveBean = new BitlockerDriveBean();
                JSONObject jsonObjectBLM = (JSONObject) blmJsonArray.get(index);
                // One timestamp shared by all drives of the report; setBitLockerStatusRow reads it
                // as UPDATED_TIME.
                jsonObjectBLM.put("blm_updated_time", time);
                bitlockerDriveBean.setDeviceID(jsonObjectBLM.getString("device_id"));
                bitlockerDriveBean.setDriveLetter(jsonObjectBLM.getString("drive_letter"));
                bitlockerDriveBean.setDeviceInstancePath(jsonObjectBLM.getString("dip"));
                bitlockerDriveBean.setResourceID(resourceId);
                bitlockerDriveBean.setCustomerID(customerID);
                // getString throws when device_id, drive_letter or dip is missing, which aborts
                // the whole sync and rolls back the caller's transaction; only blank ids reach
                // this skip.
                if (jsonObjectBLM == null || bitlockerDriveBean.getDeviceID() == null
                        || bitlockerDriveBean.getDeviceID().trim().equalsIgnoreCase("")) {
                    continue;
                }
                // driveMap has already been cut down to the reported drives, so a hit here means a
                // stored drive that is still present.
                if (driveMap.containsKey(bitlockerDriveBean.getDeviceID())) {
                    bldKey = driveMap.get(bitlockerDriveBean.getDeviceID());
                    bitlockerDriveBean.setBldID((Long) bldKey);
                    dataObject = BitLockerDataProvider.getInstance().getBLStatusForDrive((Long) bldKey);
                    dataObject = addOrUpdateBitlockerDriveDO(dataObject, bitlockerDriveBean);
                    // A non-empty object is taken to hold status data to modify; otherwise a new
                    // status row will be added.
                    if (dataObject != null && !dataObject.isEmpty()) {
                        isModify=true;
                        logger.log(Level.FINEST, "{0} : {1} :: drive data updation.", new Object[]{sourceClass, sourceMethod});
                    } else {
                        if (dataObject == null) {
                            dataObject = DataAccess.constructDataObject();
                        }
                        isModify=false;
                        logger.log(Level.FINEST, "{0} : {1} :: add drive status data.", new Object[]{sourceClass, sourceMethod});
                    }
                } else {
                    isModify=false;
                    // New drives start from an empty object, so their status and child rows are
                    // saved together with the drive row.
                    dataObject = DataAccess.constructDataObject();
                    dataObject = addOrUpdateBitlockerDriveDO(dataObject, bitlockerDriveBean);

                    Criteria criteria = new Criteria(new Column("BitLockerDrive", "DEVICE_ID"), jsonObjectBLM.optString("device_id"), 0);
                    Row bld = dataObject.getRow("BitLockerDrive", criteria);
                    // The id is read from the unsaved drive row so the status row can refer to it
                    // in the same save.
                    bldKey = bld.get("BLD_ID");

                    logger.log(Level.FINEST, "{0} : {1} :: add drive data.", new Object[]{sourceClass, sourceMethod});
                }
                // A null key skips the drive, which leaves no status written for it.
                if (bldKey != null) {
                    dataObject = addOrUpdateBLStatus(jsonObjectBLM, dataObject, bldKey, isModify);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        // One save per drive, so a failure on a later drive leaves the earlier
                        // drives saved within the open transaction until the caller rolls back.
                        BLMSyMUtil.getPersistence().update(dataObject);
                    }
                }
            }
        }
    }
    /**
     * add or update bitlocker status for the drive
     * @param jsonObject json contain status info
     * @param dataObject dataobject contain status table information
     * @param bldID bld id of drive
     * @param isModify true to update the existing status row, false to add a new one
     * @return updated dataobject containing status information of bl
     * @throws DataAccessException throws exception while updating dataobject
     * @throws JSONException throws jsonexception while setting the row
     */
    private DataObject addOrUpdateBLStatus(JSONObject jsonObject, DataObject dataObject, Object bldID, boolean isModify) throws DataAccessException, JSONException {
        // Adds a status row, or updates the one present; if the update path finds none, it adds
        // one after all. With isModify, the autounlock rows (by BS_ID) and the available-protector
        // rows (by BLD_ID) are dropped and rebuilt from the payload, so these child tables are
        // replaced on each report and never merged.
        String sourceMethod = "addOrUpdateBLStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        Row blsRow;
        // isModify false always adds a status row, even if the object already holds one.
        if (!isModify) {
            blsRow = new Row("BitLockerStatus");
            blsRow.set("BLD_ID", bldID);
            dataObject.addRow(setBitLockerStatusRow(jsonObject, blsRow));
        } else {
            // Takes the first BitLockerStatus row in the object; the object comes from
            // getBLStatusForDrive for this one drive.
            blsRow = dataObject.getRow("BitLockerStatus");
            if (blsRow != null) {
                dataObject.updateRow(setBitLockerStatusRow(jsonObject, blsRow));
            } else {
                logger.log(Level.INFO, "{0} : {1} :: drive not having status detail:: ", new Object[]{sourceClass, sourceMethod, bldID});
                blsRow = new Row("BitLockerStatus");
                blsRow.set("BLD_ID", bldID);
                dataObject.addRow(setBitLockerStatusRow(jsonObject, blsRow));
            }
        }
        // The old autounlock rows are dropped only on the modify path; on the add path none are
        // loaded in the object.
        if(isModify) {
            dataObject.deleteRows("BLMAutoUnlock", new Criteria(Column.getColumn("BLMAutoUnlock", "BS_ID"), blsRow.get("BS_ID"), 0));
        }
        // An autounlock row is added only when autounlock is enabled and the protector id is
        // neither empty nor the all-zero braces value; getBoolean throws if is_autounlock_enabled
        // is missing.
        if (jsonObject.getBoolean("is_autounlock_enabled") && jsonObject.get("autounlock_key_protector_id") != null && !jsonObject.getString("autounlock_key_protector_id").isEmpty() &&
                !jsonObject.getString("autounlock_key_protector_id").trim().equalsIgnoreCase("{00000000-0000-0000-0000-000000000000}")) {
            Row autoUnlockRow = new Row("BLMAutoUnlock");
            autoUnlockRow.set("BS_ID", blsRow.get("BS_ID"));
            autoUnlockRow.set("AUTOUNLOCK_KEY", jsonObject.optString("autounlock_key_protector_id", "{00000000-0000-0000-0000-000000000000}"));
            dataObject.addRow(autoUnlockRow);
        }
        // Dropped before re-adding, so a protector no longer reported disappears from the table.
        if(isModify) {
            dataObject.deleteRows("BLMAvailableKeyProtector", new Criteria(Column.getColumn("BLMAvailableKeyProtector", "BLD_ID"), blsRow.get("BLD_ID"), 0));
        }
        // getJSONArray throws when the key is absent; an empty array leaves the drive with no
        // available-protector rows. Example: [3, 8] adds two rows with KPT_ID 3 and 8, and a
        // non-numeric entry is stored as 0 by optInt.
        JSONArray keys = jsonObject.getJSONArray("available_key_protectors");
        if (keys != null && keys.length() > 0) {
            for (int i = 0; i < keys.length(); i++) {
                Row availableKPTRow = new Row("BLMAvailableKeyProtector");
                availableKPTRow.set("BLD_ID", blsRow.get("BLD_ID"));
                availableKPTRow.set("KPT_ID",keys.optInt(i));
                dataObject.addRow(availableKPTRow);
            }
        }
        return dataObject;
    }

    /**
     * Copies status fields with defaults for missing keys: drive letter "--", volume type 1,
     * protection status 2, size unit and format "Unknown", numbers 0. UPDATED_TIME is the
     * report-wide blm_updated_time when present, otherwise the current time.
     */
    public Row setBitLockerStatusRow(JSONObject jsonObject, Row blsRow) {
        logger.info(sourceClass + " : setBitLockerStatusRow:: invoked");
        blsRow.set("VERSION", jsonObject.optInt("version", 0));
        String driveLetter =  jsonObject.optString("drive_letter");
        blsRow.set("DRIVE_LETTER", driveLetter.isEmpty() ? "--" : driveLetter);
        blsRow.set("PERSISTENT_VOLUME_ID", jsonObject.optString("persistent_volume_id", ""));
        blsRow.set("VOLUME_TYPE", jsonObject.optInt("volume_type", 1));
        // Example: encryption_percentage 100 with conversion_status 1 stores 100; 100 with any
        // other status stores 99; 57 stores 57 whatever the status.
        int encPerCalc = 0;
        // 100 percent is reported as 99 until the conversion status says fully encrypted (1)
        if (jsonObject.optInt("encryption_percentage", 0) == 100) {
            encPerCalc = jsonObject.optInt("conversion_status", 0) == 1 ? 100 : 99;
        } else {
            encPerCalc = jsonObject.optInt("encryption_percentage", 0);
        }
        blsRow.set("ENCRYPTION_PERCENTAGE",encPerCalc);
        blsRow.set("DRIVE_FORMAT", jsonObject.optString("drive_format","Unknown")); //NO I18N
        blsRow.set("DRIVE_SIZE", jsonObject.optLong("drive_size_in_bytes", 0)); //NO I18N
        blsRow.set("DRIVE_SIZE_UNIT", jsonObject.optString("drive_size","Unknown"));
        blsRow.set("PROTECTION_STATUS", jsonObject.optInt("protection_status",2));
        blsRow.set("DRIVE_TYPE", jsonObject.optInt("drive_type",0));
        blsRow.set("ENCRYPTION_STATUS", jsonObject.optInt("conversion_status",0));
        blsRow.set("ENCRYPTION_METHOD", jsonObject.optInt("encryption_method",0));
        blsRow.set("ENCRYPTION_FLAG_ID", jsonObject.optInt("encryption_flags",0));
        blsRow.set("LOCK_STATUS", jsonObject.optInt("lock_status",0));
        blsRow.set("IS_AUTOUNLOCK_ENABLED", jsonObject.optBoolean("is_autounlock_enabled",false));
        blsRow.set("UPDATED_TIME", jsonObject.optLong("blm_updated_time",System.currentTimeMillis()));
        return blsRow;
    }

    /**
     * Reads resource_id straight from the payload and does not fall back to a name and domain
     * lookup; then replaces the resource's BitLocker policies with those listed in policy_id. A
     * missing key or non-numeric id is caught and only logged.
     */
    public void addOrUpdateComputerPolicyDetails(String strBuf, Long customerId ) {
        String sourceMethod = "addOrUpdateComputerPolicyDetails";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            JSONObject jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuf);
            JSONArray policyArray = jsonObject.getJSONArray("policy_id");
            Long resourceID = Long.parseLong(jsonObject.getString("resource_id"));
            String remarks = jsonObject.getString("remarks");
            addOrUpdateResourcePolicy(policyArray, resourceID, remarks, customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
    }

    /**
     * Replace the BitLocker policies of the resource in the resource policy table with the given ones
     *
     * @param policyArray BLM Policy Json Array
     * @param resourceID  resource current resource which get policy
     * @param remarks     remarks for the operation success, applied, failed
     * @throws DataAccessException throws Data Access Exception from the resource policy data object
     * @throws JSONException       Json Exception
     */
    private void addOrUpdateResourcePolicy(JSONArray policyArray, Long resourceID, String remarks,long customerId) throws DataAccessException, JSONException {
        // Deletes first and adds second, in separate persistence calls, so the result is exactly
        // the listed BitLocker policies. Example: ["5","9"] where only 5 is a BitLocker policy
        // leaves the resource with a single row for 5.
        logger.info(sourceClass + " : addOrUpdateResourcePolicy:: invoked");
        deleteExistingResourcePolicies(resourceID,customerId);
        DataObject resourcePolicyDO = BLMSyMUtil.getPersistence().constructDataObject();
        for (int i = 0; i < policyArray.length(); i++) {
            // Ids arrive as strings; a non-numeric entry throws and stops the loop after the old
            // rows were already deleted, so nothing is added.
            long policyId = Long.parseLong(policyArray.getString(i));
            Row row = getResourcePolicyRow(policyId, resourceID, remarks);
            // getResourcePolicyRow never returns null, so in effect only checkBitLockerPolicy
            // filters: ids of other policy types or unknown ids are dropped silently.
            if (row != null && checkBitLockerPolicy(policyId)) {
                resourcePolicyDO.addRow(row);
            }
        }
        // Called even when no row was added.
        BLMSyMUtil.getPersistence().add(resourcePolicyDO);
    }

    /**
     * Unlike the add path, resolves the resource through resource_id or computer and domain, then
     * removes its BitLocker policies for the customer.
     */
    public void deleteComputerPolicyDetails(String strBuff, Long customerID) {
        JSONObject jsonObject = null;
        String sourceMethod = "deleteComputerPolicyDetails";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            jsonObject = BLMSyMUtil.convertStringToJSONObject(strBuff);
            Long resourceID = Long.parseLong(getResourceIdUsingCompDomain(jsonObject, customerID));
            deleteExistingResourcePolicies(resourceID,customerID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", ex);
        }
    }

    /**
     * get row for the Resource Policy Table
     *
     * @param policyID   BLM Policy ID
     * @param resourceID resource id of computer
     * @param remarks    remarks for the operation which are trying apply/ failed/ success
     * @return Row containing corresponding operation information
     */
    private Row getResourcePolicyRow(Long policyID, Long resourceID, String remarks) {
        // A new ResourcePolicy row stamped with the current time and a fixed STATUS_ID of 1;
        // remarks are stored as given.
        Row row = new Row("ResourcePolicy");
        row.set("RESOURCE_ID", resourceID);
        row.set("POLICY_ID", policyID);
        row.set("STATUS_ID", 1);
        row.set("REMARKS", remarks);
        row.set("APPLIED_TIME", System.currentTimeMillis());
        return row;
    }

    /**
     * Check BitLocker Policy for the trying policy to select from Policy table
     */
    private boolean checkBitLockerPolicy(Long policyID) {
        // True only when a Policy row exists with this id and type "BitLocker"; a lookup error
        // returns false, so that policy is left out.
        String sourceMethod = "checkBitLockerPolicy";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            Criteria policyCriteria = new Criteria(Column.getColumn("Policy","POLICY_TYPE"),"BitLocker", 0);
            policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("Policy","POLICY_ID"),policyID, 0));
            DataObject policyAvailableDO =  BLMSyMUtil.getPersistence().get("Policy",policyCriteria);
            return !policyAvailableDO.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return false;
    }

    /**
     * Verify is computer policy context computer is availale in the BLM table or not
     */
    private boolean checkBitLockerAvailability(Long resourceID) {
        // True only when BLMResourceDetail holds a row for the resource with IS_AVAILABLE true;
        // any error returns false.
        String sourceMethod = "checkBitLockerAvailability";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            Criteria blmAvailableCriteria = new Criteria(Column.getColumn("BLMResourceDetail","RESOURCE_ID"), resourceID, 0);
            blmAvailableCriteria= blmAvailableCriteria.and(new Criteria(Column.getColumn("BLMResourceDetail","IS_AVAILABLE"), true, 0));
            DataObject blmAvailableDO =  BLMSyMUtil.getPersistence().get("BLMResourceDetail",blmAvailableCriteria);
            return !blmAvailableDO.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return false;
    }

    /**
     * Delete the BitLocker resource policies of the resource for the customer, whatever their status.
     *
     * @param resourceID resource id of resource
     */
    private void deleteExistingResourcePolicies(Long resourceID,Long customerId) {
        // The joins limit the delete to ResourcePolicy rows whose resource and policy both belong
        // to this customer and whose policy type is "BitLocker"; policies of other types on the
        // same resource stay. Errors are only logged, so callers go on as if the delete had
        // worked.
        try {
            logger.info(sourceClass + " : deleteExistingResourcePolicies:: invoked");
            Criteria criteria = new Criteria(Column.getColumn("ResourcePolicy","RESOURCE_ID"), resourceID, 0);
            criteria= criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId,0));
            criteria= criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel","CUSTOMER_ID"), customerId,0));
            criteria= criteria.and(new Criteria(Column.getColumn("Policy","POLICY_TYPE"), "BitLocker",0));
            DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
            deleteQuery.addJoin(new Join("ResourcePolicy","PolicyToCustomerRel",new String[] {"POLICY_ID"},new String[]{"POLICY_ID"},2));
            deleteQuery.addJoin(new Join("ResourcePolicy","Policy",new String[] {"POLICY_ID"},new String[]{"POLICY_ID"},2));
            deleteQuery.addJoin(new Join("ResourcePolicy","Resource",new String[] {"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
            deleteQuery.setCriteria(criteria);
            BLMSyMUtil.getPersistence().delete(deleteQuery);
        }catch(Exception ex){
            logger.log(Level.SEVERE, sourceClass + " : deleteExistingResourcePolicies:: Exception : ", ex);
        }
    }
    /**
     * Customer-wide: removes BitLocker policy assignments of every resource whose
     * BLMResourceDetail row has IS_AVAILABLE false; errors are only logged.
     */
    private void deleteAllBLMNotAvailableResourcePolicies(Long customerId) {
        try {
            logger.info(sourceClass + " : deleteAllBLMNotAvailableResourcePolicies:: invoked");
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0));
            criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), false, 0));
            DeleteQuery deleteQuery = new DeleteQueryImpl("ResourcePolicy");
            deleteQuery.addJoin(new Join("ResourcePolicy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            deleteQuery.addJoin(new Join("ResourcePolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            deleteQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            deleteQuery.addJoin(new Join("Resource", "BLMResourceDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            deleteQuery.setCriteria(criteria);
            BLMSyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : deleteAllBLMNotAvailableResourcePolicies:: Exception : ", ex);
        }
    }

    /**
     * Add or update the corresponding operation error details
     * @param jsonObject json Object to transform
     * @param customerID customer id of resource
     * @throws DataAccessException
     */
    public void addOrUpdateBLMErrorCodeDetails(JSONObject jsonObject, Long customerID) throws DataAccessException {
        // Raises an error alert, passes the payload to meTrackBLMErrorDetails and keeps one
        // ResToBLMErrorStatus row per resource, holding the latest action, remarks and time.
        // Exceptions are caught and logged here, so callers do not see them.
        Long resourceId = 0L;
        String resource = null;
        DataObject dataObject = null;
        String sourceMethod = "addOrUpdateBLMErrorCodeDetails";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            resource = getResourceIdUsingCompDomain(jsonObject,customerID);
            resourceId = Long.parseLong(resource);
            String remarks = jsonObject.getString("description");
            // String concatenation turns an action of any JSON type into text for the remarks.
            String action = jsonObject.get("action")+"";
            remarks = remarks == null ? "Unknown" : remarks;
            remarks = action+" - "+remarks;
            // Limits remarks to 1900 characters. Example: action 4 and a 2000-character
            // description give "4 - " plus 2000 = 2004 characters, cut to the first 1900.
            if (remarks.length()>1900){
                remarks=remarks.substring(0,1900);
            }
            // No alert for resource id 0, but the tracking call and the status row below still
            // run, with RESOURCE_ID 0.
            if (resourceId != 0L) {
                String strRemarks = "blm.alert.ERROR_DETAILS";
                BLMApiFactoryProvider.getBLMMetaDataApi().addAlert(BLMAlertConstants.BLM_ERROR_CODE,
                        strRemarks, remarks, resourceId, null);
            }
            BitLockerBeanUtil.getInstance().meTrackBLMErrorDetails(jsonObject,customerID);
            Criteria criteria = new Criteria(Column.getColumn("ResToBLMErrorStatus","RESOURCE_ID"),resourceId,0);
            dataObject = DataAccess.get("ResToBLMErrorStatus",criteria);
            // Insert when the resource has no status row; otherwise the first row is overwritten,
            // so only the latest error is kept.
            if(dataObject.isEmpty()){
                Row row = new Row("ResToBLMErrorStatus");
                row.set("RESOURCE_ID",resourceId);
                row.set("STATUS",jsonObject.get("action"));
                row.set("REMARKS",remarks);
                row.set("POSTED_TIME", System.currentTimeMillis());
                dataObject.addRow(row);
            }else{
                Row row = dataObject.getFirstRow("ResToBLMErrorStatus");
                row.set("RESOURCE_ID",resourceId);
                row.set("STATUS",jsonObject.get("action"));
                row.set("REMARKS",remarks);
                row.set("POSTED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
            }
            dataObject = BLMSyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
    }

    /**
     * Remove the change recovery key entry of the drive and regenerate the change recovery key details
     * @param jsonObject json Object to transform
     * @param customerID customer id of resource
     * @throws DataAccessException
     */
    public void removeChangeRecKeyEntry(JSONObject jsonObject, Long customerID) throws DataAccessException {
        // Deletes the BLMChangeRecoveryKey row that matches resource, drive id, drive letter and
        // customer, then always regenerates the customer's change-recovery-key JSON, whether or
        // not a row matched.
        String sourceMethod = "removeBLMChangeRecoveryKeyEntry";
        long resourceID = 0;
        String resource = null;
        String driveId = null;
        String driveLetter = null;
        Criteria criteria = null;
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            resource = getResourceIdUsingCompDomain(jsonObject, customerID);
            resourceID = Long.parseLong(resource);
            driveId = jsonObject.getString("drive_id");
            driveLetter = jsonObject.getString("drive_letter");
            // getString throws for missing keys, so reaching this test means both drive fields
            // were supplied; only resource id 0 skips the delete.
            if (resourceID != 0L && driveId != null && driveLetter != null) {
                criteria = new Criteria(Column.getColumn("BLMChangeRecoveryKey", "RESOURCE_ID"), resourceID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("BLMChangeRecoveryKey", "DRIVE_ID"), driveId, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("BLMChangeRecoveryKey", "DRIVE_LETTER"), driveLetter, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
                DeleteQuery deleteQuery = new DeleteQueryImpl("BLMChangeRecoveryKey");
                deleteQuery.addJoin(new Join("BLMChangeRecoveryKey", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                deleteQuery.setCriteria(criteria);
                BLMSyMUtil.getPersistence().delete(deleteQuery);
            }
            // Runs even when the delete was skipped, as long as nothing before it threw.
            BitLockerBeanUtil.getInstance().generateChangeRecoveryKeyJSON(customerID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
    }

    /**
     * Returns the payload's resource_id when it is non-blank, without checking it. Otherwise
     * builds a Computer from computer_name, domain_name, customer, unique_value and OS_PLATFORM
     * (absent values stay null) and returns the managed computer's id as a string. Example: "1234"
     * is returned as is; "" with PC1 and DOMAIN1 triggers the lookup.
     */
    private String getResourceIdUsingCompDomain(JSONObject jsonObject, Long customerID) throws Exception {
        String resource = null;
        String computerName = null;
        String domainName = null;
        String uniqueValue = null;
        Integer osPlatForm = null;
        String sourceMethod = "getResourceIdUsingCompDomain";

        if (jsonObject.has("resource_id")) {
            resource = jsonObject.getString("resource_id");
        }
        if (jsonObject.has("computer_name")) {
            computerName = jsonObject.getString("computer_name");
        }
        if (jsonObject.has("domain_name")) {
            domainName = jsonObject.getString("domain_name");
        }
        if (jsonObject.has("unique_value")) {
            uniqueValue = jsonObject.getString("unique_value");
        }
        if (jsonObject.has("OS_PLATFORM")) {
            osPlatForm = jsonObject.optInt("OS_PLATFORM");
        }
        // Any non-blank resource_id, even "0", stops the lookup; callers then treat values of 0 or
        // below as "no resource".
        if (resource == null || resource.equalsIgnoreCase("")) {
            // Only logs; the lookup still runs with whatever name and domain values are present.
            if (computerName == null || computerName.trim().equalsIgnoreCase("") || domainName == null || domainName.trim().equalsIgnoreCase("")) {
                logger.log(Level.SEVERE, "{0} : {1} :: Computer name or domain name is empty", new Object[]{sourceClass, sourceMethod});
            }
            Computer computerObj = new Computer(computerName, domainName, customerID, uniqueValue, osPlatForm);
            resource = SoMCoreUtil.getInstance().getManagedCompResourceId(computerObj).toString();
        }
        return resource;
    }

    /**
     * Get computer resource id using the computer and domain name
     * @deprecated
     * @param computerName
     * @param domainName
     * @return computerResourceId
     */
    @Deprecated
    public Long getComputerResourceId(String computerName, String domainName, Long customerId , String uniqueValue) {
        // Looks the computer up by name, domain, resource type 1, customer and unique value. If no
        // id comes back, it creates or updates the resource row and returns that row's id. It
        // returns 0 when the first lookup throws, and null when the fallback throws after a null
        // lookup.
        Long computerResourceId = 0L;
        String sourceMethod = "getComputerResourceId";
        try {
            computerResourceId = ResourceDataProvider.getResourceIdFromDB(computerName, domainName,
                    1, customerId,uniqueValue);
            if (computerResourceId == null) {
                logger.log(Level.WARNING, "{0} : {1} :: Resource not present in DB for name: {2} domain name: {3} resource type: {4} customerId: {5}", new Object[]{sourceClass, sourceMethod, computerName, domainName, 1, customerId});
                Row resRow = SoMResourceDataPopulator.addOrUpdateResourceRow(computerName, domainName,
                        1, customerId, uniqueValue);
                computerResourceId = (Long) resRow.get("RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception while obtaining system resource  from json {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
        return computerResourceId;
    }
    /**
     * True when UESQueueBitLockerInfoExtn has no row for the resource; a query error returns
     * false, the same answer as "row present".
     */
    public boolean isComputerDataNotPresentInQueueDB(Long resourceId){
        String sourceMethod = "isComputerDataNotPresentInQueueDB";
        try{
            Criteria criteria = new Criteria(Column.getColumn("UESQueueBitLockerInfoExtn","RESOURCE_ID"),resourceId,0);
            DataObject queueDO = BLMSyMUtil.getPersistence().get("UESQueueBitLockerInfoExtn",criteria);
            return queueDO.isEmpty();
        }catch (Exception ex){
            logger.log(Level.SEVERE,sourceClass+" : "+sourceMethod+":: Exception while verifying UESQueueBitLockerInfoExtn entry for RES_ID : "+resourceId,ex);
        }
        return false;
    }

    /**
     * Adding the blm resource details to the database
     *
     * @param jsonObject json object of the resources details of blm
     * @param customerID Id of the current customer
     */
    public void addOrUpdateBLMResourceDetails(JSONObject jsonObject, Long customerID) {
        // Adds or updates the BLMResourceDetail and BLMResourceDetailsExt rows from "blm_details"
        // for a positive resource id. Rows are written only when getBitLockerResourceDetails
        // returns a non-empty object; a null or empty result leaves nothing to save, and the
        // method only logs that the object is empty.
        DataObject dataObject = null;
        Row brdRow = null;
        Long time = 0L;
        Row brdExtRow = null;
        String sourceMethod = "addOrUpdateBLMResourceDetails";

        try {
            time = System.currentTimeMillis();
            String resource = "";
            long resourceID = 0;
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            resource = getResourceIdUsingCompDomain(jsonObject, customerID);
            resourceID = Long.parseLong(resource);
            JSONObject jsonObjectBLM = jsonObject.getJSONObject("blm_details");
            // getJSONObject throws when blm_details is missing, and the catch only logs it; an
            // empty object leaves the stored data as it is.
            if (resourceID > 0 && jsonObjectBLM.length() > 0) {
                dataObject = BitLockerDataProvider.getInstance().getBitLockerResourceDetails(resourceID, customerID);
                jsonObjectBLM.put("resource_id", resourceID);
                // Both rows share this timestamp, and the detail row reads it as UPDATED_TIME.
                jsonObjectBLM.put("blm_updated_time",time);
                if(dataObject == null) {
                    dataObject = BLMSyMUtil.getPersistence().constructDataObject();
                }
                // The two tables are checked one by one, so either row can be inserted while the
                // other is updated in the same save.
                if(!dataObject.isEmpty()) {
                    if(!dataObject.containsTable("BLMResourceDetail")) {
                        brdRow = new Row("BLMResourceDetail");
                        dataObject.addRow(setBLMResourceDetailsRow(jsonObjectBLM,brdRow));
                    } else {
                        brdRow = dataObject.getRow("BLMResourceDetail");
                        dataObject.updateRow(setBLMResourceDetailsRow(jsonObjectBLM,brdRow));
                    }
                    if(!dataObject.containsTable("BLMResourceDetailsExt")) {
                        brdExtRow = new Row("BLMResourceDetailsExt");
                        dataObject.addRow(setBLMResourceDetailsExtRow(jsonObjectBLM,brdExtRow));
                    } else {
                        brdExtRow = dataObject.getRow("BLMResourceDetailsExt");
                        dataObject.updateRow(setBLMResourceDetailsExtRow(jsonObjectBLM,brdExtRow));
                    }
                }
            }
            // dataObject stays null when the resource id is not positive or blm_details is empty,
            // which only leads to the "empty" log.
            if (dataObject != null && !dataObject.isEmpty()) {
                logger.log(Level.FINE, "{0} : {1} :: Data Object is not empty.", new Object[]{sourceClass, sourceMethod});
                BLMSyMUtil.getPersistence().update(dataObject);
                logger.log(Level.INFO, "{0} : {1} :: Data Added to table successfully.", new Object[]{sourceClass, sourceMethod});
            } else {
                logger.log(Level.INFO, "{0} : {1} :: Data Object is empty.", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
    }
    /**
     * RESOURCE_ID must be present in the JSON (get throws otherwise); the caller puts it there.
     * IS_AVAILABLE defaults to false and DEVICE_TYPE comes from machine_type, default 0.
     */
    private Row setBLMResourceDetailsRow(JSONObject jsonObject, Row brdRow) throws Exception{
        String sourceMethod = "setBLMResourceDetailsRow";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        brdRow.set("RESOURCE_ID",jsonObject.get("resource_id"));
        brdRow.set("IS_AVAILABLE",jsonObject.optBoolean("is_available",false));
        brdRow.set("DEVICE_TYPE",jsonObject.optInt("machine_type",0));
        brdRow.set("UPDATED_TIME", jsonObject.optLong("blm_updated_time",System.currentTimeMillis()));
        return brdRow;
    }
    /**
     * Missing numeric keys are stored as 0 through optInt.
     */
    private Row setBLMResourceDetailsExtRow(JSONObject jsonObject, Row brdExtRow) throws Exception{
        logger.logp(Level.INFO, sourceClass, "setBLMResourceDetailsExtRow", "Invoked");
        brdExtRow.set("RESOURCE_ID",jsonObject.get("resource_id"));
        brdExtRow.set("OS_SUPPORT",jsonObject.optInt("is_os_support"));
        // The flag is inverted: is_blm_affecting_gpo_available true stores GPO_INCOMPATIBLE, false
        // or absent stores GPO_COMPATIBLE.
        brdExtRow.set("GPO_SUPPORT",jsonObject.optBoolean("is_blm_affecting_gpo_available")?BLMConstants.GPO_INCOMPATIBLE : BLMConstants.GPO_COMPATIBLE);
        brdExtRow.set("BIOS_TYPE",jsonObject.optInt("bios_mode"));
        brdExtRow.set("TPM_STATUS",jsonObject.optInt("tpm_ownership"));
        brdExtRow.set("PREREQUISITE_STATUS",jsonObject.optInt("overall_prerequisites"));
        return brdExtRow;
    }

    /**
     * Delete the Resources BLM details on the BLMResourceDetail table based on resource and customer id
     * @param resourceID Resource id of the current computer/resource
     * @param customerID Customer id of the corresponding computer/resource
     */
    private boolean deleteBLMResourceDetailsRow(Long resourceID, Long customerID) {
        // The join to Resource limits the delete to this customer's resource; returns true unless
        // the delete throws, including when no row matched.
        try {
            logger.info(sourceClass + " : deleteBLMResourceDetailsRow:: invoked");
            Criteria criteria = new Criteria(Column.getColumn("BLMResourceDetail", "RESOURCE_ID"), resourceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            DeleteQuery deleteQuery = new DeleteQueryImpl("BLMResourceDetail");
            deleteQuery.addJoin(new Join("BLMResourceDetail", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            deleteQuery.setCriteria(criteria);
            BLMSyMUtil.getPersistence().delete(deleteQuery);
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : deleteBLMResourceDetailsRow:: Exception : ", ex);
        }
        return false;
    }

    /**
     * Move the unused recovery keys of the data set to the audit table rows of the data object
     */
    public Map auditRecoveryAuditDataNew(DataSet dataSet, Long resourceId, DataObject dataObject) {
        // Walks the DataSet of unused keys: each non-placeholder key becomes an audit row added to
        // the caller's DataObject, and every row's RECOVERY_KEY_ID and BLD2KPT_ID are collected
        // and a removal alert is raised. Errors are logged, not thrown, so the rows read before a
        // failure are still returned and then deleted by the caller. The DataSet is closed here.
        String sourceMethod = "auditRecoveryAuditDataNew";
        logger.log(Level.INFO, "Entered into : {0} : Method: {1}" , new Object[]{sourceClass, sourceMethod});
        List recoveryKeyIds = new ArrayList();
        // A set, so several keys under one link give one link id; for example three keys on two
        // drives give three key ids and two link ids.
        Set bld2kptIds = new HashSet();
        Map hashMap = new HashMap();
        String driveLetter = "";
        Long time = System.currentTimeMillis();
        try {
            // Unlike auditRecoveryKeyData, resourceId is never reassigned here, so every audit row
            // and alert uses the resource passed in.
            while (dataSet.next()) {
                Row recoveryAuditRow = new Row("BLMRecoveryKeyDetailAudit");
                driveLetter = dataSet.getValue("DRIVE_LETTER") == null ? "--" : dataSet.getValue("DRIVE_LETTER") + "";
                Boolean encStatus = (Boolean) dataSet.getValue("ENC_STATUS");
                String recoveryKey = (String) dataSet.getValue("RECOVERY_KEY");
                // Placeholder rows get no audit copy but their ids are still collected below, so
                // they are deleted along with the rest.
                if (!recoveryKey.equals("000000")) {
                    // Encrypted stored keys are decrypted and validated before copying; a key that
                    // fails is not copied but is still queued for deletion.
                    if (encStatus) {
                        String recKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey, 8);
                        if (BitLockerBeanUtil.getInstance().validateRecoveryKey(recKey)) {
                            recoveryAuditRow.set("RECOVERY_KEY", recKey);
                            recoveryAuditRow.set("RESOURCE_ID", resourceId);
                            recoveryAuditRow.set("PERSISTENT_VOLUME_ID", dataSet.getValue("PERSISTENT_VOLUME_ID") == null ? "" : dataSet.getValue("PERSISTENT_VOLUME_ID"));
                            recoveryAuditRow.set("DRIVE_ID", dataSet.getValue("DEVICE_ID"));
                            recoveryAuditRow.set("KEY_PROTECTOR_ID", dataSet.getValue("KEY_PROTECTOR_ID"));
                            recoveryAuditRow.set("CREATED_TIME", dataSet.getValue("CREATED_TIME"));
                            recoveryAuditRow.set("MODIFIED_TIME", time);
                            recoveryAuditRow.set("DRIVE_LETTER", dataSet.getValue("DRIVE_LETTER"));
                            recoveryAuditRow.set("DEVICE_INSTANCE_PATH", dataSet.getValue("DEVICE_INSTANCE_PATH"));
                            recoveryAuditRow.set("CUSTOMER_ID",dataSet.getValue("CUSTOMER_ID"));
                            recoveryAuditRow.set("RESOURCE_REMOVED_TIME",dataSet.getValue("RESOURCE_REMOVED_TIME"));
                            recoveryAuditRow.set("ENC_STATUS", false);
                            dataObject.addRow(recoveryAuditRow);
                            logger.log(Level.INFO, "{0} : {1} :: resourceId {2} drive " + "letter {3}" + " Recovery Key moved to audit table!  {4} ", new Object[]{sourceClass, sourceMethod, resourceId, driveLetter,dataSet.getValue("BLD2KPT_ID")});
                        } else {
                            logger.log(Level.INFO, "{0} : {1} :: resourceId {2} " + "drive " + "letter {3}" + " Existing data is empty or corrupted,recovery key not moved to audit table!  {4} ", new Object[]{sourceClass, sourceMethod, resourceId, driveLetter,dataSet.getValue("BLD2KPT_ID")});
                        }
                    } else {
                        recoveryAuditRow.set("RECOVERY_KEY", recoveryKey);
                        recoveryAuditRow.set("RESOURCE_ID", resourceId);
                        recoveryAuditRow.set("PERSISTENT_VOLUME_ID", dataSet.getValue("PERSISTENT_VOLUME_ID") == null ? "" : dataSet.getValue("PERSISTENT_VOLUME_ID"));
                        recoveryAuditRow.set("DRIVE_ID", dataSet.getValue("DEVICE_ID"));
                        recoveryAuditRow.set("KEY_PROTECTOR_ID", dataSet.getValue("KEY_PROTECTOR_ID"));
                        recoveryAuditRow.set("CREATED_TIME", dataSet.getValue("CREATED_TIME"));
                        recoveryAuditRow.set("MODIFIED_TIME", time);
                        recoveryAuditRow.set("DRIVE_LETTER", dataSet.getValue("DRIVE_LETTER"));
                        recoveryAuditRow.set("DEVICE_INSTANCE_PATH", dataSet.getValue("DEVICE_INSTANCE_PATH"));
                        recoveryAuditRow.set("CUSTOMER_ID",dataSet.getValue("CUSTOMER_ID"));
                        recoveryAuditRow.set("RESOURCE_REMOVED_TIME",dataSet.getValue("RESOURCE_REMOVED_TIME"));
                        recoveryAuditRow.set("ENC_STATUS", false);
                        dataObject.addRow(recoveryAuditRow);
                        logger.log(Level.INFO, "{0} : {1} :: resourceId {2} drive letter {3} Recovery Key moved to audit table! {4} ", new Object[]{sourceClass, sourceMethod, resourceId, driveLetter,dataSet.getValue("BLD2KPT_ID")});
                    }
                }
                // Collected for every row, copied or not, so the caller removes every unused
                // detail row.
                recoveryKeyIds.add(dataSet.getValue("RECOVERY_KEY_ID"));
                bld2kptIds.add(dataSet.getValue("BLD2KPT_ID"));
                if (resourceId > 0L) {
                    driveLetter = dataSet.getValue("DRIVE_LETTER") == null ? "--" : dataSet.getValue("DRIVE_LETTER") + "";
                }
                String  keyProtectorId = dataSet.getValue("KEY_PROTECTOR_ID") + "";
                Object remarksArgs = driveLetter + "@@@" + keyProtectorId;
                String   strRemarks = "blm.alert.RECOVERY_KEY_REMOVED";
                BLMApiFactoryProvider.getBLMMetaDataApi().addAlert(BLMAlertConstants.RECOVERYKEY_REMOVED,
                        strRemarks, remarksArgs, resourceId, null);
            }
        } catch (Exception e) {
            // Swallowed rather than rethrown, so the caller does not roll back on a mid-stream
            // failure and works with partial lists.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while auditing the recovery keys", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception in closing connection...", ex);
            }
        }
        // These three keys are read by addDriveRecoveryKey; the DataObject is the same instance
        // the caller passed in.
        hashMap.put("dataObject", dataObject);
        hashMap.put("list", recoveryKeyIds);
        hashMap.put("bld2kptIds", bld2kptIds);
        return hashMap;
    }

    /**
     * add or update bitlocker drive using bldId of bitlocker drive
     *
     * @param dataObject       data object which need to be update or bitlocker drive details
     * @param bitlockerDriveBean     bitlock driver details which need to add
     * @return datobject with added or updated data
     * @throws DataAccessException throws exception for data access
     */
    private DataObject addOrUpdateBitlockerDriveDO(DataObject dataObject, BitlockerDriveBean bitlockerDriveBean) throws DataAccessException{
        // With a BLD_ID of at least 1, records an update for that drive row, setting drive letter
        // and device instance path only when non-empty so blank reports keep the stored values;
        // customer id is always set. Otherwise adds a new row with device id, resource id, letter
        // (even if empty) and path. Example: letter "" and path "X" on drive 10 update only path
        // and customer.
        Object bldID;
        logger.log(Level.INFO,"addOrUpdateBitlockerDriveDO :: Invoked");
        Row bldRow = new Row("BitLockerDrive");
        bldID = bitlockerDriveBean.getBldID();
        // An empty or null device instance path becomes "--" for new rows.
        String dip = (bitlockerDriveBean.getDeviceInstancePath() != null && !bitlockerDriveBean.getDeviceInstancePath().isEmpty()) ? bitlockerDriveBean.getDeviceInstancePath() : "--"; // No I18N
        // A null or zero id means the drive is not stored yet, so those beans take the insert
        // path.
        if (bldID != null && (Long) bldID >= 1L) {
            bldRow.set("BLD_ID",bldID);
            if (!bitlockerDriveBean.getDriveLetter().isEmpty()) {
                bldRow.set("DRIVE_LETTER", bitlockerDriveBean.getDriveLetter());
            }
            if (!bitlockerDriveBean.getDeviceInstancePath().isEmpty())
            bldRow.set("DEVICE_INSTANCE_PATH", dip);
            bldRow.set("CUSTOMER_ID",bitlockerDriveBean.getCustomerID());
            // The object need not already hold the drive row; the update is keyed by BLD_ID alone
            // and is written by the caller's next save.
            dataObject.updateBlindly(bldRow);
            logger.log(Level.INFO, "DriveLetter and Device instance path in Bitlockerdrive has been updated");
        }
        else {
            // DEVICE_ID and RESOURCE_ID are set only on insert; an existing drive is never moved
            // to another device id or resource by this method.
            bldRow.set("DEVICE_ID", bitlockerDriveBean.getDeviceID());
            bldRow.set("RESOURCE_ID", bitlockerDriveBean.getResourceID());
            bldRow.set("DRIVE_LETTER", bitlockerDriveBean.getDriveLetter());
            bldRow.set("DEVICE_INSTANCE_PATH", dip);
            bldRow.set("CUSTOMER_ID",bitlockerDriveBean.getCustomerID());
            dataObject.addRow(bldRow);
        }
        return dataObject;
    }

}
