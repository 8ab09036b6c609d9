/*
 * Serves the BitLocker module's policy, status, recovery-key and custom-group APIs from one
 * singleton reached through getInstance(). It writes per-policy and policy-meta JSON files, then
 * bumps per-domain and master metadata versions so the new files are announced. It builds
 * per-computer drive, TPM and prerequisite summaries from one fetched DataObject, and maps stored
 * numeric ids to i18n keys or labels. It trashes, restores and deletes policies with event logging
 * and collection cleanup, and it counts and lists custom groups and their computers within the
 * caller's role scope. It reads, decrypts and checks recovery keys, exports them to CSV files, and
 * rewrites encrypted stored keys as plain ones in batches.
 */
package com.me.smp.bitlockermanagement.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.security.CryptoAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPolicyCollectionWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryKeyBean;
import com.me.smp.bitlockermanagement.api.v1.model.BitLockerSummaryBean;
import com.me.smp.bitlockermanagement.api.v1.model.BitLockerSummaryWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.TPMSummaryBean;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import com.me.smp.bitlockermanagement.core.filehandling.BLMMETrackErrorFileJson;
import com.me.smp.bitlockermanagement.core.filehandling.BitLockerPolicyMetaDataHandling;
import com.me.smp.bitlockermanagement.core.utils.BLMConfigHandler;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;
import com.me.smp.common.api.v1.model.CustomGroupBean;
import com.me.smp.common.api.v1.model.StatusBean;
import com.me.smp.common.api.v1.model.UESAgentResourceBean;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.ISMPPolicyDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPCoreConstants;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.util.SMPLogUtil;
import com.me.smp.common.util.SMPPolicyUtil;
import com.me.smp.common.util.SMPResourceUtil;
import com.me.smp.common.util.SMPTransactionUtil;

import java.io.File;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

/**
 * Holds no per-request state. The static fields are a shared logger, the class name used as the
 * first log argument, and the instance returned by getInstance, which methods also use to call
 * each other.
 */
public class BitLockerBeanUtil {

    /**
     * Logging goes to the named "BLMLogger" logger, not to a logger named after this class.
     */
    private static Logger logger = Logger.getLogger("BLMLogger");
    /**
     * Passed as the first placeholder argument of most log messages so that entries can be traced
     * to this class.
     */
    private static String sourceClass = BitLockerBeanUtil.class.getName();
    private static BitLockerBeanUtil bitLockerBeanUtil = null;

    /**
     * A private constructor makes getInstance the only way to obtain an object of this class.
     */
    private BitLockerBeanUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls; the
     * class keeps no other instance fields, so callers share only this reference.
     */
    public static BitLockerBeanUtil getInstance() {
        if (bitLockerBeanUtil == null) {
            bitLockerBeanUtil = new BitLockerBeanUtil();
        }
        return bitLockerBeanUtil;
    }

    /**
     * Reads one policy with BitLockerDataProvider, copies the first Policy row and the first
     * BitLockerMgmtPolicy row into a flat JSON object, and writes it to the path from
     * getJsonPathForBitLockerPolicy. Afterwards it records the separate meta path against the
     * policy. The file is written even when the policy has no rows, and then it holds an empty
     * object.
     */
    public void generateBitLockerPolicyJSON(Long policyID, Long customerID) throws Exception {
        String sourceMethod = "generateBitLockerPolicyJSON";
        logger.log(Level.INFO, "Triggered BitLocker file generation");
        org.json.JSONObject jsonObj = new org.json.JSONObject();
        // The provider takes a list of ids, so the single policy id is wrapped in a one-element
        // list.
        List<Long> policyList = new ArrayList();
        policyList.add(policyID);
        DataObject policyDO = BitLockerDataProvider.getInstance().getBitLockerPolicyDataFromDB(policyList, customerID);
        logger.log(Level.FINEST, "{0} : {1} :: Fetched bitlocker data from the DB", new Object[]{sourceClass, sourceMethod});
        // The path is resolved before the emptiness check, so a file is produced for a policy
        // whose lookup came back empty.
        String policyFileNameComplete = BitLockerPolicyMetaDataHandling.getInstance().getJsonPathForBitLockerPolicy(customerID, policyID);
        logger.log(Level.FINEST, "{0} : {1} :: Created bitlocker file path: {2}", new Object[]{sourceClass, sourceMethod, policyFileNameComplete});
        // With an empty DataObject none of the keys below are added and the written file contains
        // just "{}".
        if (!policyDO.isEmpty()) {
            Row tempPolicyRow = policyDO.getFirstRow("Policy");
            jsonObj.put("policy_id", tempPolicyRow.get("POLICY_ID"));
            // The same variable is reused for the BitLockerMgmtPolicy table; only its first row is
            // read, so any further rows for the policy are ignored.
            tempPolicyRow = policyDO.getFirstRow("BitLockerMgmtPolicy");
            jsonObj.put("bitlocker_policy_id", tempPolicyRow.get("BITLOCKER_POLICY_ID"));
            jsonObj.put("action", tempPolicyRow.get("ACTION"));
            jsonObj.put("drive_type", tempPolicyRow.get("DRIVE_TYPE"));
            jsonObj.put("encryption_level", tempPolicyRow.get("ENCRYPTION_LEVEL"));
            jsonObj.put("domain_controller_sync", tempPolicyRow.get("DOMAIN_CONTROLLER_SYNC"));
            // JSON keys do not always match the column names: TPM_WITH_PIN is written as
            // protect_machine_with_tpm and MACHINES_WITHOUT_TPM as protect_machine_without_tpm. A
            // renamed key changes what readers of the file receive.
            jsonObj.put("protect_machine_with_tpm", tempPolicyRow.get("TPM_WITH_PIN"));
            jsonObj.put("protect_machine_without_tpm", tempPolicyRow.get("MACHINES_WITHOUT_TPM"));
            jsonObj.put("password_grace_period", tempPolicyRow.get("PASSWORD_GRACE_PERIOD"));
            jsonObj.put("recovery_key_expiry_period", tempPolicyRow.get("REC_KEY_EXPIRY_PERIOD"));
            jsonObj.put("is_recovery_key_rotate", tempPolicyRow.get("IS_ROTATE_REC_KEY_ENABLED"));
            jsonObj.put("protection_type_with_tpm", tempPolicyRow.get("KPT_WITH_TPM"));
            jsonObj.put("protection_type_without_tpm", tempPolicyRow.get("KPT_WITHOUT_TPM"));
            jsonObj.put("encryptWin10AndAboveId", tempPolicyRow.get("ENCRYPT_ID_WIN10_AND_ABOVE"));
            jsonObj.put("encryptWin8_1AndBelowId", tempPolicyRow.get("ENCRYPT_ID_WIN8_1_AND_BELOW"));
        }
        // getBytes() without an argument encodes with the platform default charset.
        ApiFactoryProvider.getFileAccessAPI().writeFile(policyFileNameComplete, jsonObj.toString().getBytes());
        logger.log(Level.FINEST, "{0} {1} Data written in file.", new Object[]{sourceClass, sourceMethod});
        // The value stored against the policy is the meta path from
        // getJsonMetaPathForBitLockerPolicy, not the policy file path written above. It is set
        // only after the write has succeeded, because an exception from writeFile ends the method
        // first.
        SMPPolicyDataProvider.getInstance().setMetaFileForPolicy(policyID, BitLockerPolicyMetaDataHandling.getInstance().getJsonMetaPathForBitLockerPolicy(customerID, policyID));
        logger.log(Level.FINEST, "{0} {1} Set meta file path against policy in DB.", new Object[]{sourceClass, sourceMethod});
    }

    /**
     * Dumps the BitLocker policy meta rows for one customer as JSON into blm-policy-meta.json,
     * then announces the change in two steps: per managed domain through
     * updateMetaDataVersionAndGenerateJSON, and then in the master repository through
     * updateMasterMetaDataVersion. Trash, restore and the scheduler-free callers all reach this
     * method after changing policies.
     */
    public void generateBitLockerPolicyMetaJSON(Long customerID) throws Exception {
        String sourceMethod = "generateBitLockerPolicyMetaJSON";
        logger.log(Level.INFO, "{0} : {1} :: Triggered BitLocker meta json file generation.", new Object[]{sourceClass, sourceMethod});
        // The directory comes from checkAndCreateBitLockerPolicyDir, and the fixed file name is
        // appended with the platform separator.
        String jsonFilePath = BitLockerPolicyMetaDataHandling.getInstance().checkAndCreateBitLockerPolicyDir(customerID) + File.separator + "blm-policy-meta.json";
        logger.log(Level.FINEST, "{0} : {1} :: Constructed BitLocker meta json file path: {2}", new Object[]{sourceClass, sourceMethod, jsonFilePath});
        DataObject dataObject = SMPPolicyDataProvider.getInstance().getPolicyMetaData("BitLocker", customerID);
        logger.log(Level.FINEST, "{0} : {1} :: Fetch policy meta data from DB", new Object[]{sourceClass, sourceMethod});
        // Do2JsonConverter serialises the whole DataObject as it was returned, so every table the
        // provider included ends up in the file.
        String dataString = Do2JsonConverter.getJsonString(dataObject);
        ApiFactoryProvider.getFileAccessAPI().writeFile(jsonFilePath, dataString.getBytes());
        // The domain-level key is "blm-policy-meta", which differs from the master-level key
        // "blm-policy-meta-data" passed next.
        updateMetaDataVersionAndGenerateJSON("blm-policy-meta", customerID);
        logger.log(Level.FINEST, "{0} {1} policy meta data version update and generate SMP customer meta data", new Object[]{sourceClass, sourceMethod});
        // This string must equal the literal tested in updateMasterMetaDataVersion exactly; any
        // other value leaves the master repository untouched.
        updateMasterMetaDataVersion("blm-policy-meta-data", customerID);
    }

    /**
     * Runs addOrUpdateMetaData and then generateMetaData for each managed domain of the customer,
     * passing metaDataKey through unchanged. A null or empty domain list does nothing, and no
     * error is raised.
     */
    public void updateMetaDataVersionAndGenerateJSON(String metaDataKey, Long customerID) throws Exception {
        String sourceMethod = "updateMetaDataVersionAndGenerateJSON";
        logger.log(Level.INFO, "{0} : {1} :: method Triggered", new Object[]{sourceClass, sourceMethod});
        // The domain lookup is filtered on Resource.CUSTOMER_ID, so only domains tied to this
        // customer's resources are returned.
        Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
        List domainList = SoMADUtil.getInstance().getAllManagedDomains(custCriteria);
        if (domainList != null && !domainList.isEmpty()) {
            for (Object domainObj : domainList) {
                Properties domainProp = (Properties) domainObj;
                // Each list element is a Properties object; the domain's NetBIOS name is the
                // identifier the metadata API takes.
                String domainName = ((String) domainProp.get("DOMAIN_NETBIOS_NAME"));
                BLMApiFactoryProvider.getBLMMetaDataApi().addOrUpdateMetaData(metaDataKey, customerID, domainName);
                // The version update precedes generation so the generated metadata carries the new
                // value; false is passed through as given.
                BLMApiFactoryProvider.getBLMMetaDataApi().generateMetaData(customerID, domainName, false);
            }
        }
    }

    /**
     * Maps a file type to a repository name, a file name and a path, then registers them and
     * regenerates the master metadata. Only "blm-policy-meta-data" and "blm-change-rec-key" are
     * recognised; any other string leaves all three values null and the method returns having done
     * nothing.
     */
    public void updateMasterMetaDataVersion(String fileType, Long customerId) throws Exception {
        String repoName = null;
        String metaDataFileName = null;
        String path = null;
        if (fileType.equals("blm-policy-meta-data")) {
            repoName = "blm-policy-meta-data";
            metaDataFileName = "blm-policy-meta.json";
            // Passes 0L in place of a policy id to obtain the meta path used for the repository.
            path = BitLockerPolicyMetaDataHandling.getInstance().getJsonMetaPathForBitLockerPolicy(customerId, 0L);
        } else if (fileType.equals("blm-change-rec-key")) {
            repoName = "blm-change-rec-key";
            metaDataFileName = "blm-change-rec-key.json";
            // The change-recovery-key file uses the customer's relative client data directory,
            // while generateChangeRecoveryKeyJSON writes it through the absolute getClientDataDir
            // path.
            path = DCMetaDataUtil.getInstance().getClientDataDirRelative(customerId);
        }
        // Both values are set together in each branch, so this check is false only when fileType
        // matched neither literal.
        if (repoName != null && metaDataFileName != null) {
            // The repository entry is added or updated before generateMasterMetaData runs, so the
            // regenerated master data includes it.
            BLMApiFactoryProvider.getBLMMetaDataApi().addOrUpdateMasterRepository(repoName, path, metaDataFileName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            BLMApiFactoryProvider.getBLMMetaDataApi().generateMasterMetaData(customerId);
        }
    }

    /**
     * Loads deployment data for one group and policy type and copies it into a wrapper bean. An
     * empty or null DataObject yields a bean with none of these fields set. Optional tables are
     * read only when present and when their id is positive, so a partly populated result still
     * produces a bean.
     */
    public BLMPolicyCollectionWrapperBean constructGroupPolicyBean(Long groupID, String policyType) throws Exception {
        String sourceMethod = "constructGroupPolicyBean";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        BLMPolicyCollectionWrapperBean blmPolicyCollectionWrapperBean = new BLMPolicyCollectionWrapperBean();
        DataObject policyDo = BitLockerDataProvider.getInstance().getBLMPolicyDeployData(policyType, groupID);
        // Defaults to 0 but is only stored on the bean inside the non-empty branch.
        Integer platformID = 0;
        Boolean enableAlert = Boolean.FALSE;
        if (policyDo != null && !policyDo.isEmpty()) {
            // A Collection row is assumed whenever the DataObject is non-empty; getFirstRow reads
            // only the first one.
            platformID = (Integer) policyDo.getFirstRow("Collection").get("PLATFORM_ID");
            blmPolicyCollectionWrapperBean.setResourceID(groupID);
            // The Long cast is unboxed for the comparison, so the name is copied only for a
            // positive RESOURCE_ID.
            if (policyDo.containsTable("Resource") && ((Long) policyDo.getFirstRow("Resource").get("RESOURCE_ID")) > 0) {
                blmPolicyCollectionWrapperBean.setName((String) policyDo.getFirstRow("Resource").get("NAME"));
            }
            if (policyDo.containsTable("CustomGroup") && ((Long) policyDo.getFirstRow("CustomGroup").get("RESOURCE_ID")) > 0) {
                blmPolicyCollectionWrapperBean.setCgCategory((Integer) policyDo.getFirstRow("CustomGroup").get("GROUP_CATEGORY"));
            }
            blmPolicyCollectionWrapperBean.setPlatformID(platformID);
            // The last modifying user's id from DCUsersCollectionMapping is resolved to an
            // application user name through SMPPolicyDataProvider.
            blmPolicyCollectionWrapperBean.setModifiedBy(SMPPolicyDataProvider.getInstance().getAppUserName((Long) policyDo.getRow("DCUsersCollectionMapping").get("LAST_MODIFIED_USER_ID")));
            // enableAlert is never changed in this method, so the bean always reports alerts as
            // disabled.
            blmPolicyCollectionWrapperBean.setAlertEnabled(enableAlert);
            // Retry count starts at 0 and is replaced only when a CollectionRetry row exists with
            // ENABLE_RETRY true.
            blmPolicyCollectionWrapperBean.setRetryCount(0);
            if (policyDo.containsTable("CollectionRetry") && ((Boolean) policyDo.getFirstRow("CollectionRetry").get("ENABLE_RETRY"))) {
                blmPolicyCollectionWrapperBean.setRetryCount((Integer) policyDo.getFirstRow("CollectionRetry").get("NO_OF_RETRIES"));
            }
            if (policyDo.containsTable("Policy") && ((Long) policyDo.getFirstRow("Policy").get("POLICY_ID")) > 0) {
                blmPolicyCollectionWrapperBean.setPolicyID((Long) policyDo.getFirstRow("Policy").get("POLICY_ID"));
                blmPolicyCollectionWrapperBean.setPolicyName((String) policyDo.getFirstRow("Policy").get("POLICY_NAME"));
            }
            // The bean's policy type is the BitLockerMgmtPolicy ACTION value, not
            // Policy.POLICY_TYPE.
            if (policyDo.containsTable("BitLockerMgmtPolicy") && ((Long) policyDo.getFirstRow("BitLockerMgmtPolicy").get("BITLOCKER_POLICY_ID")) > 0) {
                blmPolicyCollectionWrapperBean.setPolicyType((Integer) policyDo.getFirstRow("BitLockerMgmtPolicy").get("ACTION"));
            }

            blmPolicyCollectionWrapperBean.setCreatedTime((Long) policyDo.getFirstRow("Collection").get("CREATION_TIME"));
            blmPolicyCollectionWrapperBean.setModifiedTime((Long) policyDo.getFirstRow("Collection").get("MODIFIED_TIME"));
            // An empty list rather than null is set, so callers can append resources without a
            // null check.
            blmPolicyCollectionWrapperBean.setResourceList(new ArrayList());
        }
        return blmPolicyCollectionWrapperBean;
    }

    /**
     * Runs the query from getBitLockerSummary once and fills the wrapper from the returned
     * DataObject. For each Resource row it builds one bean per drive that has a status row,
     * derives a common encryption label from those drives, and adds TPM, agent component, policy,
     * prerequisite and friendly-name details. Wrapper fields are overwritten on each pass, so with
     * several Resource rows the scalar fields reflect the last one, while the drive, TPM and
     * prerequisite lists are declared outside the loop and gather entries from every pass. Any
     * exception is logged and rethrown unchanged.
     */
    public BitLockerSummaryWrapperBean construceBitLockerSummary(Long groupID) throws Exception {
        String sourceMethod = "construceBitLockerSummary";
        logger.log(Level.INFO, "{0} : {1} :: method invoked", new Object[]{sourceClass, sourceMethod});
        BitLockerSummaryWrapperBean bitLockerSummary = new BitLockerSummaryWrapperBean();
        SelectQuery bitlockerSq = BitLockerDataProvider.getInstance().getBitLockerSummary(groupID);
        List<BitLockerSummaryBean> blmList = new ArrayList<>();
        // The TPM list, like the drive list and prerequisites, is created once and shared by every
        // pass of the resource loop.
        ArrayList tpmDetails = new ArrayList<>();
        ArrayList availableKeyProtectors = null;
        List<String> prerequisites = new ArrayList<>();
        // Both times default to 0, so a resource with no AgentContact row and no drive status ends
        // with a modified time of 0.
        Long lastContactTime = 0L;
        Long statusUpdatedTime = 0L;
        try {
            // The later lookups take rows from this DataObject by criteria; only the per-drive key
            // protector list and its ids go back through BitLockerDataProvider.
            DataObject dataObject = BLMSyMUtil.getPersistence().get(bitlockerSq);
            //ResourceDetails
            Iterator resourceIterator = dataObject.getRows("Resource");
            while (resourceIterator.hasNext()) {
                Row resourceRow = (Row) resourceIterator.next();
                bitLockerSummary.setResourceId((Long) resourceRow.get("RESOURCE_ID"));
                bitLockerSummary.setResourceName((String) resourceRow.get("NAME"));
                // The extremes start at the opposite ends of the int range so that the first drive
                // sets both minValue and maxValue.
                int minValue = Integer.MAX_VALUE;
                int maxValue = Integer.MIN_VALUE;
                int encMaxPercentage = Integer.MIN_VALUE;
                int count = 0;
                double totalPerCount = 0.0;
                // Get BLMresource availability
                Row bitLockerAvailabilityRow = dataObject.getRow("BLMResourceDetail", new Criteria(Column.getColumn("BLMResourceDetail", "RESOURCE_ID"), bitLockerSummary.getResourceId(), 0));
                //  Check for resource availability
                if (bitLockerAvailabilityRow != null) {
                    // blmAvailable is set only when a BLMResourceDetail row exists; otherwise the
                    // wrapper keeps whatever value it already had.
                    bitLockerSummary.setBlmAvailable((Boolean) bitLockerAvailabilityRow.get("IS_AVAILABLE"));
                }
                //  Get BitLockerLastContactValue
                Row agentContactRow = dataObject.getRow("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), bitLockerSummary.getResourceId(), 0));
                if (agentContactRow != null) {
                    // The last contact time is kept only for comparison with the drive status time
                    // when the modified time is chosen.
                    lastContactTime = (Long) agentContactRow.get("LAST_CONTACT_TIME");
                }
                Iterator bitLockerDriveIterator = dataObject.getRows("BitLockerDrive", new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), bitLockerSummary.getResourceId(), 0));
                while (bitLockerDriveIterator.hasNext()) {
                    Row bitlockerDriveRow = (Row) bitLockerDriveIterator.next();
                    // Drives without a BitLockerStatus row are skipped entirely: they appear in no
                    // list and add nothing to the counts or the average.
                    Row bitLockerStatusRow = bitlockerDriveRow != null ? dataObject.getRow("BitLockerStatus", new Criteria(Column.getColumn("BitLockerStatus", "BLD_ID"), bitlockerDriveRow.get("BLD_ID"), 0)) : null;
                    if (bitLockerStatusRow != null) {
                        BitLockerSummaryBean bitLockerSummaryBean = new BitLockerSummaryBean();
                        bitLockerSummaryBean.setDriveName((String) bitlockerDriveRow.get("DRIVE_LETTER"));
                        // The raw byte size becomes a two-decimal string with a unit; for example
                        // 536870912000 bytes is 500 binary gigabytes and is shown as "500.00 GB".
                        // A null DRIVE_SIZE fails when the Long is unboxed.
                        bitLockerSummaryBean.setDriveSizeWithUnit(convertByteToHigherDecimalUnits((Long) bitLockerStatusRow.get("DRIVE_SIZE")));
                        bitLockerSummaryBean.setEncPercentage((Integer) bitLockerStatusRow.get("ENCRYPTION_PERCENTAGE") + 0.0D); //+0.0 is for converting to double
                        // The Boolean is unboxed to pick one of two message keys, which I18N then
                        // translates.
                        bitLockerSummaryBean.setAutoUnlock(I18N.getMsg((Boolean) bitLockerStatusRow.get("IS_AUTOUNLOCK_ENABLED") ? "dc.common.ENABLED" : "dc.common.Disabled"));
                        // This is a separate provider call per drive, outside the fetched
                        // DataObject.
                        availableKeyProtectors = BitLockerDataProvider.getInstance().getBitLockerDriveAvailableKeyProtectorID((Long) bitLockerStatusRow.get("BLD_ID"));
                        bitLockerSummaryBean.setKeyProtector(availableKeyProtectors);
                        bitLockerSummaryBean.setDriveId((Long) bitLockerStatusRow.get("BLD_ID"));
                        bitLockerSummaryBean.setDriveTypeId((Integer) bitLockerStatusRow.get("VOLUME_TYPE"));
                        // getDriveType returns an already translated label, so its result is
                        // stored as is.
                        bitLockerSummaryBean.setDriveType(getDriveType(bitLockerSummaryBean.getDriveTypeId()));
                        bitLockerSummaryBean.setEncryptionLevel(getEncryptionFlag((Integer) bitLockerStatusRow.get("ENCRYPTION_FLAG_ID")));
                        bitLockerSummaryBean.setLockStatus(getLockStatus((Integer) bitLockerStatusRow.get("LOCK_STATUS")));
                        bitLockerSummaryBean.setEncryptionStatusId((Integer) bitLockerStatusRow.get("ENCRYPTION_STATUS"));
                        // getEncryptionStatus returns a message key, not text, so it is translated
                        // here.
                        bitLockerSummaryBean.setEncryptionStatus(I18N.getMsg(getEncryptionStatus(bitLockerSummaryBean.getEncryptionStatusId())));
                        bitLockerSummaryBean.setEncryptionMethod(getEncryptionMethod((Integer) bitLockerStatusRow.get("ENCRYPTION_METHOD")));
                        bitLockerSummaryBean.setProtectionStatus(getProtectionStatus((Integer) bitLockerStatusRow.get("PROTECTION_STATUS")));
                        Criteria bld2KptCriteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID"), bitLockerSummaryBean.getDriveId(), 0);
                        bld2KptCriteria = bld2KptCriteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), 3, 0)); //numerical password
                        // Looks for this drive's protector-type row with KPT_ID 3; when none is
                        // found, 0 is passed on and getKPTids returns an empty list.
                        Row bld2KptRow = dataObject.getRow("BitLockerDriveToProtectorType", bld2KptCriteria);
                        bitLockerSummaryBean.setKeyProtectorIds((getKPTids(dataObject, bld2KptRow != null ? (Long) bld2KptRow.get("BLD2KPT_ID") : 0)));
                        blmList.add(bitLockerSummaryBean);
                        // Tracks the lowest and highest encryption status id across this
                        // resource's drives; getManagedSystemEncStatus uses them to tell a uniform
                        // set of drives from a mixed one.
                        int currentValue = (bitLockerSummaryBean.getEncryptionStatusId());
                        if (minValue > currentValue) {
                            minValue = currentValue;
                        }
                        if (maxValue < currentValue) {
                            maxValue = currentValue;
                        }
                        // The sum of percentages is divided by the drive count below to give the
                        // average.
                        totalPerCount += bitLockerSummaryBean.getEncPercentage();
                        // Keeps the highest percentage seen, rounded to an int; with drives at
                        // 40.0 and 100.0 it ends as 100, which getManagedSystemEncStatus checks
                        // for.
                        if (encMaxPercentage < bitLockerSummaryBean.getEncPercentage()) {
                            encMaxPercentage = (int) Math.round(bitLockerSummaryBean.getEncPercentage());
                        }
                        count++;
                        // Each drive overwrites this, so the value kept is the UPDATED_TIME of the
                        // last drive in iteration order, not the latest one.
                        statusUpdatedTime = (Long) bitLockerStatusRow.get("UPDATED_TIME");
                    }
                }
                // The modified time is whichever is later of that drive status time and the
                // agent's last contact time.
                bitLockerSummary.setModifiedTime((statusUpdatedTime > lastContactTime) ? statusUpdatedTime : lastContactTime);
                // Raising a zero count to 1 keeps the division below defined; with no drives the
                // average is 0.0 / 1 = 0.0.
                if (count == 0) {
                    count = 1;
                }
                // For example, drives at 100.0 and 50.0 give 150.0 / 2 = 75.0.
                double averagePerCount = totalPerCount / count;
                // All BLMTPMDetail rows in the DataObject are read, with no filter on the current
                // resource.
                Iterator tpmDetailsIterator = dataObject.getRows("BLMTPMDetail");
                while (tpmDetailsIterator.hasNext()) {
                    Row tpmDetailRow = (Row) tpmDetailsIterator.next();
                    TPMSummaryBean tpmSummaryBean = new TPMSummaryBean();
                    tpmSummaryBean.setTpmId((Long) tpmDetailRow.get("ID"));
                    // Concatenating with "" turns a null column into the text "null" instead of
                    // failing.
                    tpmSummaryBean.setManufacturerName(tpmDetailRow.get("MANUFACTURER_ID_TXT") + "");
                    if (dataObject.containsTable("BLMTPMVendor")) {
                        // When a vendor row with the same MANUFACTURER_ID exists, the full vendor
                        // name is combined with the short text read above.
                        Row tpmManufacturerRow = dataObject.getRow("BLMTPMVendor", new Criteria(Column.getColumn("BLMTPMVendor", "MANUFACTURER_ID"), tpmDetailRow.get("MANUFACTURER_ID"), 0));
                        if (tpmManufacturerRow != null) {
                            tpmSummaryBean.setManufacturerName(getTPMManufacturerName(tpmManufacturerRow.get("MANUFACTURER_NAME"), tpmSummaryBean.getManufacturerName()));
                        }
                    }
                    StringBuilder tpmdata = new StringBuilder();
                    // The spec version is cut at its first comma; a value of "2.0, 0" becomes
                    // "2.0". A null SPEC_VERSION fails on toString().
                    String specVersion = tpmDetailRow.get("SPEC_VERSION").toString();
                    tpmdata.append(specVersion);
                    tpmSummaryBean.setSpecVersion(trimTrialingCommaForSpecVersion(tpmdata));
                    tpmSummaryBean.setIsAvaliable(I18N.getMsg((Boolean) tpmDetailRow.get("IS_AVAILABLE") ? "dc.common.YES" : "dc.common.NO"));
                    tpmDetails.add(tpmSummaryBean);
                    // tpmAvailable becomes true as soon as one TPM row is read, and nothing here
                    // sets it back to false.
                    bitLockerSummary.setTpmAvailable(true);
                }
                UESAgentResourceBean uesAgentResourceBean = null;
                // Agent component details come from the AddOns row named "BitLocker"; if it or its
                // UESAgentStatusToResource row is missing, null is stored as the component
                // details.
                Row addonRow = dataObject.getRow("AddOns", new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "BitLocker", 0));
                if (addonRow != null) {
                    Row uesAgentRow = dataObject.getRow("UESAgentStatusToResource", new Criteria(Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID"), addonRow.get("ADD_ON_ID"), 0));
                    if (uesAgentRow != null) {
                        uesAgentResourceBean = new UESAgentResourceBean();
                        uesAgentResourceBean.setStatusID((Long) uesAgentRow.get("STATUS_ID"));
                        uesAgentResourceBean.setComponentStatus((String) uesAgentRow.get("STATUS"));
                    }
                }
                Iterator policyIterator = dataObject.getRows("Policy");
                HashMap policyDetailsMap = new HashMap();
                while (policyIterator.hasNext()) {
                    Row policyRow = (Row) policyIterator.next();
                    // Only Policy rows of type "BitLocker" fill the map. Every BitLockerMgmtPolicy
                    // row then rewrites policyType, so the last row decides between the encryption
                    // and decryption labels.
                    if (policyRow.get("POLICY_TYPE").equals("BitLocker")) {
                        policyDetailsMap.put("policyName", policyRow.get("POLICY_NAME"));
                        Iterator blmPolicyIterator = dataObject.getRows("BitLockerMgmtPolicy");
                        while (blmPolicyIterator.hasNext()) {
                            Row blmPolicyRow = (Row) blmPolicyIterator.next();
                            policyDetailsMap.put("policyType", I18N.getMsg((Integer) blmPolicyRow.get("ACTION") == BLMConstants.ENCRYPT ? "blm.encrypion" : "blm.decryption"));
                        }
                        bitLockerSummary.setPolicyAvailable(true);
                    }
                }
                // With no BitLocker policy the map is replaced by an empty one, so the response
                // never carries partial policy details.
                if (!bitLockerSummary.isPolicyAvailable()) {
                    policyDetailsMap = new HashMap();
                }
                Row blmResExtRow = dataObject.getRow("BLMResourceDetailsExt", new Criteria(Column.getColumn("BLMResourceDetailsExt", "RESOURCE_ID"), bitLockerSummary.getResourceId(), 0));
                if (blmResExtRow != null) {
                    // Any OS_SUPPORT value other than BLM_AVAILABLE adds exactly one of three
                    // prerequisite names; values other than BLM_DISABLED and WMI_FAILURE fall to
                    // "bitlocker_unavailable".
                    if ((Integer) blmResExtRow.get("OS_SUPPORT") != BLMConstants.BLM_AVAILABLE) {
                        Integer bitlockerStatus = (Integer) blmResExtRow.get("OS_SUPPORT");
                        switch (bitlockerStatus) {
                            case BLMConstants.BLM_DISABLED: {
                                prerequisites.add("bitlocker_disabled");
                                break;
                            }
                            case BLMConstants.WMI_FAILURE: {
                                prerequisites.add("wmi_failed");
                                break;
                            }
                            default: {
                                prerequisites.add("bitlocker_unavailable");
                                break;
                            }
                        }
                    }
                    // The TPM, GPO and BIOS checks below are independent, so one resource can add
                    // several prerequisite names.
                    if ((Integer) blmResExtRow.get("TPM_STATUS") == BLMConstants.TPM_INCOMPATIBLE) {
                        prerequisites.add("tpm_ownership");
                    }
                    if ((Integer) blmResExtRow.get("GPO_SUPPORT") == BLMConstants.GPO_INCOMPATIBLE) {
                        prerequisites.add("gpo_incompatible");
                    }
                    // The BIOS warning applies only when the TPM status is available or
                    // incompatible and the BIOS type is not UEFI; any other TPM status skips it
                    // whatever the BIOS mode.
                    if ((((Integer) blmResExtRow.get("TPM_STATUS") == BLMConstants.TPM_AVAILABLE) || ((Integer) blmResExtRow.get("TPM_STATUS") == BLMConstants.TPM_INCOMPATIBLE)) && (Integer) blmResExtRow.get("BIOS_TYPE") != BLMConstants.UEFI_BIOS_MODE) {
                        prerequisites.add("bios_mode_incompatible");
                    }
                }
                bitLockerSummary.setDriveDetails(blmList);
                bitLockerSummary.setPolicydetail(policyDetailsMap);
                bitLockerSummary.setAvailabletpm(tpmDetails);
                // Name and id are written again from the same row as at the start of the pass, so
                // they match the data set just above.
                bitLockerSummary.setResourceName((String) resourceRow.get("NAME"));
                bitLockerSummary.setResourceId((Long) resourceRow.get("RESOURCE_ID"));
                bitLockerSummary.setComponentDetails(uesAgentResourceBean);
                // The min, max and average feed the label only when the drive list is non-empty;
                // otherwise an empty key is passed to I18N.getMsg.
                bitLockerSummary.setCommonEncStatus(I18N.getMsg(blmList.isEmpty() ? "" : getManagedSystemEncStatus(minValue, maxValue, averagePerCount, encMaxPercentage)));
                bitLockerSummary.setPrerequisites(prerequisites);
                // A missing ManagedComputer row or a null FRIENDLY_NAME both give an empty
                // friendly name rather than null.
                Row mcRow = dataObject.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), (Long) resourceRow.get("RESOURCE_ID"), 0));
                if(mcRow != null) {
                    bitLockerSummary.setFriendlyName(mcRow.get("FRIENDLY_NAME") != null ? mcRow.get("FRIENDLY_NAME").toString() : "");
                }
                else {
                    bitLockerSummary.setFriendlyName("");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception in generating construceBitLockerSummary...", e);
            // The original exception is rethrown after logging, so callers see the underlying
            // failure and not a wrapped one.
            throw e;
        }
        return bitLockerSummary;
    }

    /**
     * Queries the recovery details for one drive and protector-type pair and returns one map per
     * BLMRecoveryKeyDetail row. Both ids must be non-null and positive; otherwise no query runs
     * and an empty list is returned.
     */
    private ArrayList getKPTids(Long bldId, Long bld2KptId) throws DataAccessException {
        String sourceMethod = "getKPTids";
        logger.log(Level.INFO, "{0} : {1} :: method invoked", new Object[]{sourceClass, sourceMethod});
        ArrayList kptIdList = new ArrayList();
        if (bldId != null && bldId > 0 && bld2KptId != null && bld2KptId > 0) {
            SelectQuery selectQuery = BitLockerDataProvider.getInstance().getRecoveryDetailsWithVolumeId(bldId, bld2KptId);
            DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator recoveryKeyIterator = dataObject.getRows("BLMRecoveryKeyDetail");
                while (recoveryKeyIterator.hasNext()) {
                    HashMap kptIdWithStatus = new HashMap();
                    Row row = (Row) recoveryKeyIterator.next();
                    kptIdWithStatus.put("keyProtectorId", row.get("KEY_PROTECTOR_ID"));
                    // isRecPosted is false when the stored key is null or the "000000" value; for
                    // any other stored value it is true, whether or not that value is encrypted.
                    kptIdWithStatus.put("isRecPosted", !(row.get("RECOVERY_KEY") == null || row.get("RECOVERY_KEY").equals("000000")));
                    kptIdList.add(kptIdWithStatus);
                }
            }
        }
        return kptIdList;
    }

    /**
     * Does the same work as the overload above, but selects BLMRecoveryKeyDetail rows from an
     * already fetched summary DataObject by BLD2KPT_ID instead of querying. A null or non-positive
     * id, or an empty DataObject, gives an empty list.
     */
    private ArrayList getKPTids(DataObject bitlockerSummaryDO, Long bld2KptId) throws DataAccessException {
        String sourceMethod = "getKPTids";
        logger.log(Level.INFO, "{0} : {1} :: method invoked", new Object[]{sourceClass, sourceMethod});
        ArrayList kptIdList = new ArrayList();
        if (bld2KptId != null && bld2KptId > 0) {
            Criteria criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"), bld2KptId, 0);
            if (bitlockerSummaryDO != null && !bitlockerSummaryDO.isEmpty()) {
                Iterator recoveryKeyIterator = bitlockerSummaryDO.getRows("BLMRecoveryKeyDetail", criteria);
                while (recoveryKeyIterator.hasNext()) {
                    HashMap kptIdWithStatus = new HashMap();
                    Row row = (Row) recoveryKeyIterator.next();
                    kptIdWithStatus.put("keyProtectorId", row.get("KEY_PROTECTOR_ID"));
                    kptIdWithStatus.put("isRecPosted", !(row.get("RECOVERY_KEY") == null || row.get("RECOVERY_KEY").equals("000000") ));
                    kptIdList.add(kptIdWithStatus);
                }
            }
        }
        return kptIdList;
    }

    /**
     * Loads one recovery key record, live or audit, limited to the given resource, the current
     * customer and a managed status, and returns its key protector id and plain key. An empty
     * result or a "000000" or null key raises NO_CONTENT. Encrypted keys are decrypted and must
     * pass validateRecoveryKey, or an empty string is returned in their place. With several rows,
     * the bean built from the last row is returned.
     */
    public BLMRecoveryKeyBean retrieveRecKey(Long resourceID, Long recoveryKeyId, boolean isAudit, int resourceStatus) throws Exception {
        String sourceMethod = "retrieveRecKey";
        BLMRecoveryKeyBean blmRecoveryKeyBean = null;
        String recoveryKey = null;
        String tableName = null;
        DataObject dataObject = null;
        SelectQuery selectQuery = null;
        Criteria criteria = null;
        // The customer comes from CustomerInfoUtil and not from an argument, so a key of another
        // customer never matches.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            logger.logp(Level.INFO, sourceClass, sourceMethod, "Invoked API");
            // The live table is tied to a resource and customer through two inner joins to
            // BitLockerDrive, while the audit table's own RESOURCE_ID and CUSTOMER_ID columns are
            // used directly.
            if (!isAudit) {
                tableName = "BLMRecoveryKeyDetail";
                selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.addJoin(new Join(tableName, "BitLockerDriveToProtectorType", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
                // ManagedComputer is LEFT joined on both paths, so key rows stay in the result
                // even when the computer has no ManagedComputer row.
                selectQuery.addJoin(new Join("BitLockerDrive", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                criteria = new Criteria(Column.getColumn(tableName, "RECOVERY_KEY_ID"), recoveryKeyId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceID, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "CUSTOMER_ID"), customerID, 0));
            } else {
                tableName = "BLMRecoveryKeyDetailAudit";
                selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.addJoin(new Join(tableName, "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                criteria = new Criteria(Column.getColumn(tableName, "RECOVERY_KEY_AUDIT_ID"), recoveryKeyId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "RESOURCE_ID"), resourceID, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "CUSTOMER_ID"), customerID, 0));
            }
            // -1 means the resource has no managed computer entry
            if (resourceStatus == BLMConstants.REMOVED_COMPUTER) {
                // For REMOVED_COMPUTER, MANAGED_STATUS is compared with null instead of a status
                // value; the LEFT joins above keep such rows available to this comparison.
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), null, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), resourceStatus, 0));
            }
            selectQuery.setCriteria(criteria);
            // Only the key table's columns are selected, so the loop below reads its rows through
            // tableName.
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                //No key
                logger.log(Level.WARNING, "{0} : {1} :: DO is null or empty", new Object[]{sourceClass, sourceMethod});
                // The "no content" error tells the API layer that the agent has not yet reported a
                // key.
                throw new DCAPIException(DCAPIErrorCodes.NO_CONTENT, "Data yet to update from agent");
            }
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                blmRecoveryKeyBean = new BLMRecoveryKeyBean();
                Row row = (Row) iterator.next();
                blmRecoveryKeyBean.setKeyProtectorId((String) row.get("KEY_PROTECTOR_ID"));
                recoveryKey = (String) row.get("RECOVERY_KEY");
                // A single null or "000000" row aborts the whole call, even when other rows hold
                // usable keys.
                if (recoveryKey == null || recoveryKey.equals("000000") ) {
                    logger.log(Level.WARNING, "{0} : {1} :: Data yet to update from agent", new Object[]{sourceClass, sourceMethod});
                    throw new DCAPIException(DCAPIErrorCodes.NO_CONTENT, "Data yet to update from agent");
                } else {
                    Boolean encStatus = (Boolean) row.get("ENC_STATUS");
                    // ENC_STATUS false means the stored key is returned as stored, with no
                    // decryption and no format check.
                    if (encStatus) {
                        String key = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey, 8);
                        // A decrypted value that fails the eight-group format check is replaced by
                        // an empty string instead of raising an error.
                        if( getInstance().validateRecoveryKey(key) ){
                            recoveryKey = key;
                        }
                        else {
                            recoveryKey = "";
                        }
                    }
                }
                blmRecoveryKeyBean.setRecoveryKey(recoveryKey);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception...", e);
            throw e;
        }
        return blmRecoveryKeyBean;
    }

    /**
     * Maps a policy status id to a label, an image and a CSS class: 2 published, 0 draft, 1 yet to
     * publish, 5 declined. Any other value keeps the "--" label with no image or class. statusID
     * is unboxed in the comparisons, so null raises NullPointerException.
     */
    public StatusBean getPolicyStatus(Integer statusID) {
        String sourceMethod = "getPolicyStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        StatusBean statusBean = new StatusBean();
        statusBean.setStatusID(statusID);
        statusBean.setStatus("--");
        if (statusID == 2) {
            logger.log(Level.FINEST, "{0} : {1} :: Non Policy PUBLISHED", new Object[]{sourceClass, sourceMethod});
            statusBean.setStatus(I18N.getMsg("blm.status.publish"));
            statusBean.setImagePath("/images/bitlocker/policy-active.png");
            statusBean.setClassPath("smp-status--publish");
        } else if (statusID == 0) {
            logger.log(Level.FINEST, "{0} : {1} :: Non Policy DRAFT", new Object[]{sourceClass, sourceMethod});
            statusBean.setStatus(I18N.getMsg("blm.status.draft"));
            statusBean.setImagePath("/images/bitlocker/policy-draft.png");
            statusBean.setClassPath("smp-status--draft");
        } else if (statusID == 1) {
            logger.log(Level.FINEST, "{0} : {1} :: Non Policy YTP", new Object[]{sourceClass, sourceMethod});
            statusBean.setStatus(I18N.getMsg("blm.yet_to_publish"));
            statusBean.setImagePath("/images/bitlocker/policy-yet-published.png");
            statusBean.setClassPath("smp-status--ytp");
        } else if (statusID == 5) {
            logger.log(Level.FINEST, "{0} : {1} :: Policy Declined", new Object[]{sourceClass, sourceMethod});
            statusBean.setStatus(I18N.getMsg("dc.common.DECLINED"));
            statusBean.setImagePath("/images/bitlocker/policy-decline.png");
            statusBean.setClassPath("smp-status--decline");
        }
        return statusBean;
    }

    /**
     * Maps 0 to "not applied" and 1 to "applied", each with a CSS class but no image; other values
     * keep "--". A null id fails on unboxing.
     */
    public StatusBean getSystemPolicyStatus(Integer statusID) {
        String sourceMethod = "getSystemPolicyStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        StatusBean statusBean = new StatusBean();
        statusBean.setStatusID(statusID);
        statusBean.setStatus("--");
        logger.log(Level.FINEST, "{0} : {1} :: StatusID : {2}", new Object[]{sourceClass, sourceMethod,statusID});
        if (statusID == 0) {
            statusBean.setStatus(I18N.getMsg("blm.not_applied"));
            statusBean.setClassPath("smp-status--draft");
        } else if (statusID == 1) {
            statusBean.setStatus(I18N.getMsg("blm.applied"));
            statusBean.setClassPath("smp-status--publish");
        }
        return statusBean;
    }

    /**
     * Matches an i18n key, ignoring case, against the ConversionStatus keys and the literal
     * partially-encrypted key, and returns the translated label with a status image. Unknown keys
     * give "--" with no image. generateRecoveryKeyAllComputer passes keys from
     * getManagedSystemI18nValue here, so those keys must equal the ConversionStatus keys to match.
     */
    public StatusBean getEncryptionStatusBean(String statusI18nKey) throws Exception {
        String sourceMethod = "getEncryptionStatusBean";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        StatusBean statusBean = new StatusBean();
        logger.log(Level.FINEST, "{0} : {1} :: StatusID : {2}", new Object[]{sourceClass, sourceMethod,statusI18nKey});
        if (statusI18nKey.equalsIgnoreCase(BLMDataDictConstants.ConversionStatus.FULLYDECRYPTED.getConversionStatusI18N())) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/fully-decrypted.png");
        } else if (statusI18nKey.equalsIgnoreCase(BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusI18N())) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/fully-encrypted.png");
        } else if (statusI18nKey.equalsIgnoreCase(BLMDataDictConstants.ConversionStatus.ENCRYPTIONINPROGRESS.getConversionStatusI18N())) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/enc-inprogress.png");
        } else if (statusI18nKey.equalsIgnoreCase(BLMDataDictConstants.ConversionStatus.DECRYPTIONINPROGRESS.getConversionStatusI18N())) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/dec-inprogress.png");
        } else if (statusI18nKey.equalsIgnoreCase(BLMDataDictConstants.ConversionStatus.ENCRYPTIONPAUSED.getConversionStatusI18N())) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/encryption-paused.png");
        } else if (statusI18nKey.equalsIgnoreCase(BLMDataDictConstants.ConversionStatus.DECRYPTIONPAUSED.getConversionStatusI18N())) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/decryption-paused.png");
        } else if (statusI18nKey.equalsIgnoreCase("blm.status.partially_encrypted")) {
            statusBean.setStatus(I18N.getMsg(statusI18nKey));
            statusBean.setImagePath("/images/bitlocker/partially-encrypted.png");
        } else {
            statusBean.setStatus("--");
        }
        return statusBean;
    }

    /**
     * Returns the ConversionStatus message key for an encryption status id, or "--" when none
     * matches. The key is not translated here; callers pass it to I18N.getMsg. A null id fails on
     * equals.
     */
    public String getEncryptionStatus(Integer encryptionStatusId) throws Exception {
        String sourceMethod = "getEncryptionStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: encryptionStatusId : {2}", new Object[]{sourceClass, sourceMethod,encryptionStatusId});
        String encryptionStatusI18N;
        if (encryptionStatusId.equals(BLMDataDictConstants.ConversionStatus.FULLYDECRYPTED.getConversionStatusId())) {
            encryptionStatusI18N = BLMDataDictConstants.ConversionStatus.FULLYDECRYPTED.getConversionStatusI18N();
        } else if (encryptionStatusId.equals(BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId())) {
            encryptionStatusI18N = BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusI18N();
        } else if (encryptionStatusId.equals(BLMDataDictConstants.ConversionStatus.ENCRYPTIONINPROGRESS.getConversionStatusId())) {
            encryptionStatusI18N = BLMDataDictConstants.ConversionStatus.ENCRYPTIONINPROGRESS.getConversionStatusI18N();
        } else if (encryptionStatusId.equals(BLMDataDictConstants.ConversionStatus.DECRYPTIONINPROGRESS.getConversionStatusId())) {
            encryptionStatusI18N = BLMDataDictConstants.ConversionStatus.DECRYPTIONINPROGRESS.getConversionStatusI18N();
        } else if (encryptionStatusId.equals(BLMDataDictConstants.ConversionStatus.ENCRYPTIONPAUSED.getConversionStatusId())) {
            encryptionStatusI18N = BLMDataDictConstants.ConversionStatus.ENCRYPTIONPAUSED.getConversionStatusI18N();
        } else if (encryptionStatusId.equals(BLMDataDictConstants.ConversionStatus.DECRYPTIONPAUSED.getConversionStatusId())) {
            encryptionStatusI18N = BLMDataDictConstants.ConversionStatus.DECRYPTIONPAUSED.getConversionStatusI18N();
        } else {
            encryptionStatusI18N = "--";
        }
        return encryptionStatusI18N;
    }

    /**
     * Unlike getEncryptionStatus, this returns the translated drive-type label, or "--" for an id
     * other than the OS, data and removable drive types.
     */
    public String getDriveType(Integer driveTypeID) throws Exception {
        String sourceMethod = "getDriveType";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: driveTypeID : {2}", new Object[]{sourceClass, sourceMethod,driveTypeID});
        String driveTypeI18N;
        if (driveTypeID.equals(BLMDataDictConstants.DriveType.OS.getDriveTypeId())) {
            driveTypeI18N = I18N.getMsg(BLMDataDictConstants.DriveType.OS.getDriveTypeI18N());
        } else if (driveTypeID.equals(BLMDataDictConstants.DriveType.DATA.getDriveTypeId())) {
            driveTypeI18N = I18N.getMsg(BLMDataDictConstants.DriveType.DATA.getDriveTypeI18N());
        } else if (driveTypeID.equals(BLMDataDictConstants.DriveType.REMOVABLE.getDriveTypeId())) {
            driveTypeI18N = I18N.getMsg(BLMDataDictConstants.DriveType.REMOVABLE.getDriveTypeI18N());
        } else {
            driveTypeI18N = "--";
        }
        return driveTypeI18N;
    }

    /**
     * Protection states reuse the generic enabled, disabled and unknown messages rather than
     * BitLocker-specific ones; unmatched ids give "--".
     */
    public String getProtectionStatus(Integer protectionStatusID) throws Exception {
        String sourceMethod = "getProtectionStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: protectionStatusID : {2}", new Object[]{sourceClass, sourceMethod,protectionStatusID});
        String protectionStatusI18N;
        if (protectionStatusID.equals(BLMDataDictConstants.ProtectionStatus.UNPROTECTED.getProtectionStatusId())) {
            protectionStatusI18N = I18N.getMsg("dc.common.Disabled");
        } else if (protectionStatusID.equals(BLMDataDictConstants.ProtectionStatus.PROTECTED.getProtectionStatusId())) {
            protectionStatusI18N = I18N.getMsg("dc.common.ENABLED");
        } else if (protectionStatusID.equals(BLMDataDictConstants.ProtectionStatus.UNKNOWN.getProtectionStatusId())) {
            protectionStatusI18N = I18N.getMsg("dc.common.UNKNOWN");
        } else {
            protectionStatusI18N = "--";
        }
        return protectionStatusI18N;
    }

    /**
     * Returns the encryption method name from the enum as is, with no translation; an unmatched id
     * gives "--".
     */
    public String getEncryptionMethod(Integer encryptionMethodID) throws Exception {
        String sourceMethod = "getEncryptionMethod";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: encryptionMethodID : {2}", new Object[]{sourceClass, sourceMethod,encryptionMethodID});
        String encryptionMethodName;
        if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.UNKNOWN.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.UNKNOWN.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.NONE.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.NONE.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.AES_128_WITH_DIFFUSER.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.AES_128_WITH_DIFFUSER.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.AES_256_WITH_DIFFUSER.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.AES_256_WITH_DIFFUSER.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.AES_128.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.AES_128.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.AES_256.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.AES_256.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.HARDWARE_ENCRYPTION.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.HARDWARE_ENCRYPTION.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.XTS_AES_128.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.XTS_AES_128.getEncryptionMethodName();
        } else if (encryptionMethodID.equals(BLMDataDictConstants.EncryptionMethod.XTS_AES_256.getEncryptionMethodId())) {
            encryptionMethodName = BLMDataDictConstants.EncryptionMethod.XTS_AES_256.getEncryptionMethodName();

        } else {
            encryptionMethodName = "--";
        }
        return encryptionMethodName;
    }

    /**
     * Returns the translated full, used-space or unknown encryption label for the flag id, or
     * "--".
     */
    public String getEncryptionFlag(Integer encryptionFlagId) throws Exception {
        String sourceMethod = "getEncryptionFlag";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: encryptionFlagId : {2}", new Object[]{sourceClass, sourceMethod,encryptionFlagId});
        String encryptionFlagI18N;
        if (encryptionFlagId.equals(BLMDataDictConstants.EncryptionFlag.FULLENCRYPTION.getEncryptionFlagId())) {
            encryptionFlagI18N = I18N.getMsg(BLMDataDictConstants.EncryptionFlag.FULLENCRYPTION.getEncryptionFlagI18N());
        } else if (encryptionFlagId.equals(BLMDataDictConstants.EncryptionFlag.USEDENCRYPTION.getEncryptionFlagId())) {
            encryptionFlagI18N = I18N.getMsg(BLMDataDictConstants.EncryptionFlag.USEDENCRYPTION.getEncryptionFlagI18N());
        } else if (encryptionFlagId.equals(BLMDataDictConstants.EncryptionFlag.UNKNOWN.getEncryptionFlagId())) {
            encryptionFlagI18N = I18N.getMsg(BLMDataDictConstants.EncryptionFlag.UNKNOWN.getEncryptionFlagI18N());
        } else {
            encryptionFlagI18N = "--";
        }
        return encryptionFlagI18N;
    }

    /**
     * Only the unlocked and locked ids are recognised; any other id gives "--".
     */
    public String getLockStatus(Integer lockStatusId) throws Exception {
        String sourceMethod = "getLockStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: lockStatusID : {2}", new Object[]{sourceClass, sourceMethod,lockStatusId});
        String lockStatusI18N;
        if (lockStatusId.equals(BLMDataDictConstants.LockStatus.UNLOCKED.getLockStatusId())) {
            lockStatusI18N = I18N.getMsg(BLMDataDictConstants.LockStatus.UNLOCKED.getLockStatusI18N());
        } else if (lockStatusId.equals(BLMDataDictConstants.LockStatus.LOCKED.getLockStatusId())) {
            lockStatusI18N = I18N.getMsg(BLMDataDictConstants.LockStatus.LOCKED.getLockStatusI18N());
        } else {
            lockStatusI18N = "--";
        }
        return lockStatusI18N;
    }

    /**
     * Combines the vendor's full name with the short manufacturer text, for example "Foo" and "F"
     * give "Foo ( F )". A null full name returns the short text alone.
     */
    public String getTPMManufacturerName(Object manufacturerFullName, String manufacturerShortName) throws Exception {
        String sourceMethod = "getTPMManufacturerName";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: manufacturerFullName : {2} manufacturerShortName : {3}", new Object[]{sourceClass, sourceMethod,manufacturerFullName, manufacturerShortName});
        String tpmManufacturerName;
        if (manufacturerFullName != null) {
            tpmManufacturerName = manufacturerFullName + " ( " + manufacturerShortName + " )";
        } else {
            tpmManufacturerName = manufacturerShortName;
        }
        return tpmManufacturerName;
    }

    /**
     * Maps each KeyProtectorType id to its translated label, trying the enum values one after
     * another; ids outside the enum give "--".
     */
    public String getKeyProtectorType(Integer kptId) throws Exception {
        String sourceMethod = "getKeyProtectorType";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        logger.log(Level.FINEST, "{0} : {1} :: kptId : {2}", new Object[]{sourceClass, sourceMethod,kptId});
        String kptI18N;
        if (kptId.equals(BLMDataDictConstants.KeyProtectorType.ALLTYPES.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.ALLTYPES.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.TPM.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.TPM.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.EXTERNALKEY.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.EXTERNALKEY.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.NUMERICALPASSWORD.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.NUMERICALPASSWORD.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.TPMANDPIN.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.TPMANDPIN.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.TPMANDSTARTUPKEY.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.TPMANDSTARTUPKEY.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.TPMANDPINANDSTARTUPKEY.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.TPMANDPINANDSTARTUPKEY.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.PUBLICKEY.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.PUBLICKEY.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.PASSPHRASE.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.PASSPHRASE.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.TPMCERTIFICATE.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.TPMCERTIFICATE.getKeyProtectorTypeI18N());
        } else if (kptId.equals(BLMDataDictConstants.KeyProtectorType.SECURITYIDENTIFIER.getKeyProtectorTypeId())) {
            kptI18N = I18N.getMsg(BLMDataDictConstants.KeyProtectorType.SECURITYIDENTIFIER.getKeyProtectorTypeI18N());
        } else {
            kptI18N = "--";
        }
        return kptI18N;
    }

    /**
     * Derives one label for a computer from its drives' lowest and highest status id, the average
     * percentage and the highest rounded percentage, and returns a key from
     * getManagedSystemI18nValue. When every drive has the same id, that id decides: 1 with an
     * average below 100 becomes 4, 2 and 4 become 2, 3 and 5 become 3. For example ids 0 and 1
     * with 0 and 100 percent average 50 with a top of 100 and give the partially encrypted key.
     */
    public String getManagedSystemEncStatus(Integer encMinValue, Integer encMaxValue, double encAvgPercentage, int encMaxPercentage) {
        String i18nValue = null;
        // The ids are compared as Integer objects with equals here; the later == checks against
        // int literals unbox them.
        if (encMinValue.equals(encMaxValue)) {
            if (encMinValue.equals(1) && encAvgPercentage != 100.0) {
                encMaxValue = 4;
            } else if (encMinValue.equals(0)) {
                encMaxValue = 0;
            } else if (encMaxValue == 2 || encMaxValue == 4) {
                encMaxValue = 2;
            } else if (encMaxValue == 3 || encMaxValue == 5) {
                encMaxValue = 3;
            }
            i18nValue = getManagedSystemI18nValue(encMaxValue);

        } else if (encAvgPercentage != 100.0 && encMaxPercentage == 100) {
            i18nValue = getManagedSystemI18nValue(4);

        } else if (encMinValue == 0 && encMaxValue != 1) {
            if (encMaxValue == 2 || encMaxValue == 4) {
                encMaxValue = 2;
            } else if (encMaxValue == 3 || encMaxValue == 5) {
                encMaxValue = 3;
            }
            i18nValue = getManagedSystemI18nValue(encMaxValue);

        } else {
            // Any other mix is labelled by its highest status. Values outside 0 to 3 become
            // partially encrypted in getManagedSystemI18nValue.
            i18nValue = getManagedSystemI18nValue(encMaxValue);
        }
        return i18nValue;
    }

    /**
     * Divides by powers of 1024 and picks the largest unit whose value is strictly above 1,
     * formatted with two decimals. For example 1536 bytes gives k = 1.5, so "1.50 KB", while
     * exactly 1024 bytes gives k = 1.0, which fails the test and prints "1024.00 Byte".
     */
    public String convertByteToHigherDecimalUnits(long sizeInByte) {
        String sizeString = "";
        final double k = sizeInByte / 1024.0, m = sizeInByte / (1024.0 * 1024.0),
                g = sizeInByte / (1024.0 * 1024.0 * 1024.0),
                t = sizeInByte / (1024.0 * 1024.0 * 1024.0 * 1024.0);
        // A DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
        // separator can be a comma on some systems.
        DecimalFormat dec = new DecimalFormat("0.00");
        if (t > 1) {
            sizeString = dec.format(t).concat(" TB");
        } else if (g > 1) {
            sizeString = dec.format(g).concat(" GB");
        } else if (m > 1) {
            sizeString = dec.format(m).concat(" MB");
        } else if (k > 1) {
            sizeString = dec.format(k).concat(" KB");
        } else {
            sizeString = dec.format(sizeInByte).concat(" Byte");
        }
        return sizeString;
    }

    /**
     * Maps the summary status ids 0 to 3 to their message keys; every other value, including 4, 5
     * and negatives, falls to the partially encrypted key. A null argument fails when the switch
     * unboxes it.
     */
    private String getManagedSystemI18nValue(Integer encMaxValue) {
        switch (encMaxValue) {
            case 0 -> {
                return "blm.status.fully_decrypted";
            }
            case 1 -> {
                return "blm.status.fully_encrypted";
            }
            case 2 -> {
                return "blm.status.encryption_inprogress";
            }
            case 3 -> {
                return "blm.status.decryption_inprogress";
            }
            default -> {
                return "blm.status.partially_encrypted";
            }
        }
    }

    /**
     * Moves policies to the trash inside a transaction, logs a success or failure event, and then,
     * after commit, deletes or republishes the collections that used them and regenerates the
     * policy meta JSON. The remarksArgs argument is replaced by the policy names before use, so
     * the caller's value reaches the failure event only if getPolicyNames itself throws. It
     * returns false when a collection's target resource type could not be resolved.
     */
    public boolean trashPolicy(List<Long> policyIDs, String remarksArgs, String loginUser) throws Exception {
        boolean trashStatus = true;
        String sourceMethod = "trashPolicy";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        ArrayList<Long> deleteCollectionIDs = new ArrayList();
        // Holds the target resource type of the last deleted collection processed; -1 stays only
        // when no collection was handled.
        int targetResourceType = -1;
        HashMap<String, List<Long>> domainResourceMap = new HashMap();
        ArrayList<Long> editCollectionIDs = new ArrayList();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String i18n = "blm.event.POLICY_TRASH_SUCCESS";
        int eventId = 16104;
        boolean status;
        SMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        // A true value marks a collection to delete and false one to edit and republish; the split
        // is made before the transaction starts.
        HashMap<Long, Boolean> collectionHashMap = smpPolicyDataProvider.getCollectionAssociatedToPolicy(policyIDs, true);
        for (Map.Entry<Long, Boolean> entry : collectionHashMap.entrySet()) {
            if (entry.getValue()) {
                deleteCollectionIDs.add(entry.getKey());
            } else {
                editCollectionIDs.add(entry.getKey());
            }
        }
        // The transaction covers only reading names and trashing the policies; the collection work
        // after commit runs outside it and is not rolled back on failure.
        TransactionManager transactionManager = SMPTransactionUtil.startTransaction();
        try {
            // The names arrive comma-separated with a trailing comma, which trimTrialingComma
            // removes.
            remarksArgs = trimTrialingComma(SMPPolicyDataProvider.getInstance().getPolicyNames(policyIDs));
            status = smpPolicyDataProvider.trashPolicy(policyIDs);
            SMPTransactionUtil.commitTransaction(transactionManager);
            // The success event is logged only after the commit returns.
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
            logger.log(Level.FINEST, "{0} : {1} :: Policy trashed in DB for PolicyIDs: {2}", new Object[]{sourceClass, sourceMethod, Arrays.toString(new List[]{policyIDs})});
        } catch (DCAPIException sme) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception while forming response {2}", new Object[]{sourceClass, sourceMethod, sme});
            SMPTransactionUtil.rollBackTransaction(transactionManager);
            i18n = "blm.event.POLICY_TRASH_FAILED";
            eventId = 16105;
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
            trashStatus = false;
            // A DCAPIException is rethrown as is after rollback and the failure event, while other
            // exceptions are turned into INTERNAL_ERROR below.
            throw sme;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception while forming response {2}", new Object[]{sourceClass, sourceMethod, ex});
            SMPTransactionUtil.rollBackTransaction(transactionManager);
            i18n = "blm.event.POLICY_TRASH_FAILED";
            eventId = 16105;
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser, null, i18n, remarksArgs, true, customerID);
            trashStatus = false;
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while trashing the policy");// No I18N
        }
        // When the provider reports false, collections are not deleted, but the republishing of
        // edited collections and the meta JSON still run.
        if (status) {
            logger.log(Level.FINEST, "{0} : {1} :: Policy trashed in DB for PolicyIDs: {2}", new Object[]{sourceClass, sourceMethod, Arrays.toString(new List[]{policyIDs})});
            HashMap<String, Object> metaHashMap = null;
            for (Long collnID : deleteCollectionIDs) {
                List<Long> resourceIds = smpPolicyDataProvider.getGroupIDAssociatedToCollection(collnID);
                // The domain-to-resource map is passed in and returned each time, so it collects
                // the domains of all deleted collections.
                domainResourceMap = SMPPolicyDataProvider.getInstance().getDomainNameResourceMap(customerID, resourceIds, domainResourceMap);
                try {
                    // A failed type lookup only sets the return value to false and logs; the
                    // collection is still deleted.
                    targetResourceType = SMPResourceUtil.getInstance().getTargetResourceType(resourceIds);
                } catch (DCAPIException e) {
                    logger.log(Level.SEVERE, "{0} : {1} :: Exception occurred while processing Resources Does Not belong to a Type", new Object[]{sourceClass, sourceMethod});
                    trashStatus = false;
                }
                // Only the first deleted collection's metadata is kept, and it is used for the
                // single generateMetaData call after the loop.
                if (metaHashMap == null) {
                    metaHashMap = smpPolicyDataProvider.getCollectionMetaData(collnID);
                }
                SMPPolicyUtil.getInstance().deleteCollection(collnID, "BitLocker");
            }

            //Generate domain alone meta for deleting collection
            if (deleteCollectionIDs.size() > 0) {
                if (metaHashMap != null) {
                    // Domain metadata is generated once for all deleted collections, with the
                    // accumulated domain map and the last target type.
                    SMPPolicyUtil.getInstance().generateMetaData(metaHashMap, domainResourceMap, customerID, targetResourceType, "BitLocker");
                }
            }
            logger.log(Level.FINEST, "{0} : {1} :: Deleted Collection related to PolicyIDs:  {2}", new Object[]{sourceClass, sourceMethod, Arrays.toString(new List[]{policyIDs})});
        }
        //Edit Collection Need to be Republished
        if (editCollectionIDs.size() > 0) {
            ConfigHandlerCore configHandlerCore = new ConfigHandlerCore();
            // Edited collections get new versions and XML first, then BLM metadata is generated
            // per collection.
            configHandlerCore.updateVersionsAndGenerateXml(editCollectionIDs);
            for (Long colId : editCollectionIDs) {
                BLMConfigHandler.getInstance().generateBLMMetaData(colId, customerID);
            }
            logger.log(Level.FINEST, "{0} : {1} :: Edited Collection related to PolicyID:   {2}", new Object[]{sourceClass, sourceMethod, Arrays.toString(new List[]{policyIDs})});
        }
        // Runs whenever no exception escaped, whatever trashStatus or status say.
        generateBitLockerPolicyMetaJSON(customerID);
        return trashStatus;
    }

    /**
     * Restores the policies for the current customer and always regenerates the policy meta JSON
     * afterwards, even when the restore reports false.
     */
    public boolean restorePolicy(List<Long> policyIDs) throws Exception {
        String sourceMethod = "restorePolicy";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        boolean status = SMPPolicyDataProvider.getInstance().restorePolicy(policyIDs, customerID);
        logger.log(Level.FINEST, "{0} : {1} :: Restored PolicyIDs:   {2}", new Object[]{sourceClass, sourceMethod, Arrays.toString(new List[]{policyIDs})});
        generateBitLockerPolicyMetaJSON(customerID);
        return status;
    }

    /**
     * Deletes the policies for the current customer and, only when that succeeds, removes each
     * policy's JSON file if it exists. Unlike trashPolicy and restorePolicy, it does not
     * regenerate the policy meta JSON.
     */
    public boolean deletePolicy(List<Long> policyIDs) throws Exception {
        String sourceMethod = "deletePolicy";
        logger.log(Level.INFO, "{0} : {1} :: method invoked", new Object[]{sourceClass, sourceMethod});
        ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        boolean status = smpPolicyDataProvider.deletePolicy(policyIDs, customerID);
        logger.log(Level.FINEST, "{0} : {1} :: PolicyIDs deleted:   {2}", new Object[]{sourceClass, sourceMethod, Arrays.toString(new List[]{policyIDs})});
        if (status) {
            for (Long policyID : policyIDs) {
                String policyFileNameComplete = BitLockerPolicyMetaDataHandling.getInstance().getJsonPathForBitLockerPolicy(customerID, policyID);
                logger.log(Level.FINEST, "{0} : {1} :: BitLocker policyID  {2} is deleted", new Object[]{sourceClass, sourceMethod, policyID});
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(policyFileNameComplete)) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(policyFileNameComplete);
                }
            }
        }
        return status;
    }

    /**
     * Returns totalComputerCount and deployedComputerCount for a group, both 0 by default.
     * Category 10 takes the total from getAllComputerCount and counts deployed computers by query,
     * category 2 gets both numbers from one grouped query, and any other category first lists
     * member computers and then counts ResourcePolicy rows for them. The connection and data set
     * are closed in finally. cgCategory is unboxed, so null fails.
     */
    public HashMap getDeploymentCount(Long groupID, Integer cgCategory, Long techId) throws Exception {
        String sourceMethod = "getDeploymentCount";
        logger.log(Level.INFO, "{0} : {1} :: method invoked", new Object[]{sourceClass, sourceMethod});
        ISMPPolicyDataProvider smpPolicyDataProvider = SMPPolicyDataProvider.getInstance();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        HashMap hashMap = new HashMap();
        List groupList = new ArrayList();

        try {

            hashMap.put("totalComputerCount", 0);
            hashMap.put("deployedComputerCount", 0);
            if (cgCategory == 10) {
                isAllMgComputer = true;
            } else if (cgCategory == 2) {
                isDynamicCG = true;
                // A dynamic group whose entry in the non-visible-criteria map is false returns the
                // zero counts without running a query.
                if (!(Boolean) SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(Arrays.asList(groupID)).get(groupID)) {
                    return hashMap;
                }
            }
            SelectQuery selectQuery = null;
            // These filters select published BitLocker policies, STATUS 2 being the value
            // getPolicyStatus labels as published, of this customer and group, applied to managed
            // Windows computers of the same customer.
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), groupID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));
            if (isAllMgComputer) {
                long count = BitLockerDataProvider.getInstance().getAllComputerCount(customerID, techId);
                // ResourcePolicy is joined to Policy on POLICY_ID alone on this path, unlike the
                // dynamic path, which also ties it to the resource.
                Criteria policyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), 0);
                selectQuery = smpPolicyDataProvider.getPolicyCustomGroupAssociationQuery();
                selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Policy", "ResourcePolicy", policyCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ResourcePolicy", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.setCriteria(criteria);
                selectQuery = BitLockerDataProvider.getInstance().getAllBitLockerResourceQuery(selectQuery);
                Column cgIDColumn = new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
                // Counts distinct SecurityManagedResource ids per group; since the criteria fix
                // the group id, at most one grouped row is expected and none leaves the default 0.
                Column countColumn = new Column("SecurityManagedResource", "RESOURCE_ID").distinct().count();
                selectQuery.addSelectColumn(cgIDColumn);
                countColumn.setColumnAlias("count");
                selectQuery.addSelectColumn(countColumn);
                groupList.add(cgIDColumn);
                GroupByClause groupByClause = new GroupByClause(groupList);
                selectQuery.setGroupByClause(groupByClause);
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                // The total comes from getAllComputerCount for the customer and technician, not
                // from this query.
                hashMap.put("totalComputerCount", count);
                while (dataSet.next()) {
                    hashMap.put("deployedComputerCount", dataSet.getValue(2));
                }
            } else if (isDynamicCG) {
                selectQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(groupID, null, customerID);
                Criteria groupJoinCriteria = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), groupID, 0);
                selectQuery.addJoin(new Join("Resource", "FilterToCustomGroupRel", groupJoinCriteria, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterToCustomGroupRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("FilterToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                selectQuery = BitLockerDataProvider.getInstance().getAllBitLockerResourceQuery(selectQuery);
                Criteria policyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), 0);
                policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), 0));
                // ResourcePolicy is LEFT joined on both policy and resource, so computers without
                // the policy are still counted in the total and add nothing to the applied count.
                selectQuery.addJoin(new Join("Policy", "ResourcePolicy", policyCriteria, Join.LEFT_JOIN));
                // The shared filters are combined with the criteria the dynamic group query
                // already holds, so its own membership rules are kept.
                criteria = criteria.and(selectQuery.getCriteria());
                // Users without the All_Managed_Computer role see only computers mapped to their
                // login through UserResourceMapping.
                if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
                    Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
                    selectQuery.addJoin(userMapJoin);
                    criteria = criteria.and(loginCrit);
                }
                selectQuery.setCriteria(criteria);
                Column resourceIdCol = Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID");
                Column totalCountIDCol = Column.getColumn("Resource", "RESOURCE_ID");
                // Total and applied counts are both distinct counts taken in the same grouped
                // query and read from result positions 2 and 3.
                Column totalCountCol = totalCountIDCol.distinct().count();
                selectQuery.addSelectColumn(resourceIdCol);
                totalCountCol.setColumnAlias("TOTAL_COMPUTER_COUNT");
                selectQuery.addSelectColumn(totalCountCol);
                Column appliedPolicyIDCol = Column.getColumn("ResourcePolicy", "RESOURCE_POLICY_ID");
                Column appliedPolicyCountCol = appliedPolicyIDCol.distinct().count();
                appliedPolicyCountCol.setColumnAlias("APPLIED_POLICY_COUNT");
                selectQuery.addSelectColumn(appliedPolicyCountCol);
                groupList.add(resourceIdCol);
                GroupByClause groupByClause = new GroupByClause(groupList);
                selectQuery.setGroupByClause(groupByClause);
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    hashMap.put("totalComputerCount", dataSet.getValue(2));
                    hashMap.put("deployedComputerCount", dataSet.getValue(3));
                }
            } else {
                // getAllMappedCGIds gives the group together with its mapped groups, and both
                // queries below filter on that id array.
                Long[] cgSubCGs = CustomGroupUtil.getAllMappedCGIds(groupID);
                SelectQuery membersQuery = new SelectQueryImpl(Table.getTable("Resource"));
                membersQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                membersQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                membersQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                membersQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                membersQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                membersQuery = BitLockerDataProvider.getInstance().getAllBitLockerResourceQuery(membersQuery);
                Criteria membersQueryCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgSubCGs, 8);
                membersQueryCriteria = membersQueryCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0));
                membersQueryCriteria = membersQueryCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
                membersQueryCriteria = membersQueryCriteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));

                if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
                    Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
                    membersQuery.addJoin(userMapJoin);
                    membersQueryCriteria = membersQueryCriteria.and(loginCrit);
                }
                membersQuery.setCriteria(membersQueryCriteria);
                // Member ids are fetched first so the policy count can be limited to them and the
                // total is the list size.
                DataObject membersDO = DataAccess.get(membersQuery);
                List membersList = DBUtil.getColumnValuesAsList(membersDO.getRows("Resource"), "RESOURCE_ID");
                selectQuery = smpPolicyDataProvider.getPolicyCustomGroupAssociationQuery();
                selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
                Criteria policyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), 0);
                // ResourcePolicy is LEFT joined only for rows whose resource is a member.
                policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("ResourcePolicy", "RESOURCE_ID"), membersList.toArray(), 8));
                selectQuery.addJoin(new Join("Policy", "ResourcePolicy", policyCriteria, Join.LEFT_JOIN));
                criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0);
                criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), cgSubCGs, 8));
                selectQuery.setCriteria(criteria);
                Column appliedPolicyIDCol = Column.getColumn("ResourcePolicy", "POLICY_ID");
                // The count is not distinct, so it counts matching ResourcePolicy rows rather than
                // computers.
                Column appliedPolicyCountCol = appliedPolicyIDCol.count();
                selectQuery.addSelectColumn(appliedPolicyCountCol);
                appliedPolicyCountCol.setColumnAlias("APPLIED_POLICY_COUNT");
                // groupList is still empty on this path, so no grouping column is added.
                GroupByClause groupByClause = new GroupByClause(groupList);
                selectQuery.setGroupByClause(groupByClause);
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    // The total is written only when the count query returns a row; with no row
                    // both keys stay 0 even if members exist.
                    hashMap.put("totalComputerCount", membersList.size());
                    hashMap.put("deployedComputerCount", dataSet.getValue(1));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception...", e);
            throw e;
        } finally {
            try {
                // Closing errors are logged and swallowed so they cannot hide an exception already
                // thrown from the try block.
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
     * Lists custom groups visible to a login, one page at a time. Logins with a non-zero scope are
     * sent to getCustomGroupForScopedUser. Others get static groups of type 1 in categories 1 and
     * 5, plus 2, 10 and 11 for the All_Managed_Computer role, filtered by name, limited by
     * role-based access and sorted. Each result is then marked with whether its targets can be
     * computed.
     */
    public List<CustomGroupBean> getCustomGroupForUser(String searchText, Long loginId, Integer start, Integer limit) throws Exception {
        if (DMUserHandler.getLoginScope(loginId) != 0) {
            return getCustomGroupForScopedUser(searchText, loginId, start, limit);
        }

        String sourceMethod = "getCustomGroupForUser";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        List<CustomGroupBean> cgGroupBeanList = new ArrayList<>();
        List<Long> customGroupIDs = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
        Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0);
        // The double-brace initializer builds an anonymous ArrayList subclass, which can still be
        // extended by the add calls below.
        List<Integer> supportedCGCategory = new ArrayList<Integer>() {
            {
                add(1);
                add(5);
            }
        };
        if (SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            supportedCGCategory.add(2);
            supportedCGCategory.add(10);
            supportedCGCategory.add(11);
        }
        Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), supportedCGCategory.toArray(), 8);
        // An empty or null search text adds no name filter.
        if (searchText != null && !searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchText, 12, false));
        }
        criteria = criteria.and(cri);
        sq.setCriteria(criteria);
        ArrayList<String> smpAdminRoleList = new ArrayList(SMPCoreConstants.SMP_MODULE_ADMINS.values());
        boolean isScopedAdmin = SMPResourceService.getInstance().isUserInRoleList(loginId, smpAdminRoleList);
        boolean isAllScope = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        // Admins with all-computer scope use the two-argument access query; everyone else goes
        // through the variant called with false.
        if (isScopedAdmin && isAllScope) {
            sq = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(sq, loginId);
        } else {
            sq = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(sq, loginId, false);
        }
        sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("Resource", "NAME"));
        sq.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        // CustomGroup.RESOURCE_ID is selected under the alias "CUSTOMGROUP.RESOURCE_ID", and the
        // row lookup below uses the same alias to find a group's category.
        sq.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
        SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
        boolean addonState = securityAddOnFlags.isAddonApplicable("BitLocker");
        SortColumn freeEditionSort = null;
        if (addonState) {

            logger.log(Level.INFO, "BLM Addon is in Active State");
            if (securityAddOnFlags.isSecurityFreeEdition()) {
                // When the add-on applies in the free edition, results are sorted on group
                // category, with the flag false instead of true as in the name sort.
                freeEditionSort = new SortColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), false);
            }
        }

        if (freeEditionSort == null) {
            SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            sq.addSortColumn(sortCol, 0);

        } else {

            sq.addSortColumn(freeEditionSort);

        }
        // Paging is done by the database through the Range, unlike the scoped-user path, which
        // pages in memory.
        sq.setRange(new Range(start, limit));
        DataObject dataObject = BLMSyMUtil.getPersistence().get(sq);

        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                CustomGroupBean group = new CustomGroupBean();
                Long resourceID = (Long) resourceRow.get("RESOURCE_ID");
                group.setResourceID(resourceID);
                group.setName((String) resourceRow.get("NAME"));
                Row cgRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID", "CUSTOMGROUP.RESOURCE_ID"), group.getResourceID(), 0));
                if (cgRow != null) {
                    group.setCgCategory((Integer) cgRow.get("GROUP_CATEGORY"));
                }
                cgGroupBeanList.add(group);
                customGroupIDs.add(resourceID);
            }
        }
        // Group ids are collected in result order so the computability check can run once for all
        // of them.
        return dynamicCgComputableCheck(customGroupIDs, cgGroupBeanList);
    }

    /**
     * Sets each bean's targetComputable from the map returned for the given ids. A group missing
     * from that map gets null, not false.
     */
    public List<CustomGroupBean> dynamicCgComputableCheck(List<Long> customGroupIDs, List<CustomGroupBean> cgGroupBeanList) throws Exception {
        Map nonVisibleCgs = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(customGroupIDs);

        for (CustomGroupBean customGroupBean : cgGroupBeanList) {
            customGroupBean.setTargetComputable((Boolean) nonVisibleCgs.get(customGroupBean.getResourceID()));
        }

        return cgGroupBeanList;
    }

    /**
     * Fetches the groups within a scoped user's technician scope, marks every one as computable,
     * and pages the list in memory. start is 1-based: start 21 and limit 10 over 25 groups gives
     * indices 20 to 25, so 5 groups. subList needs startIndex no larger than endIndex, so start
     * must not exceed the list size plus one. With a null or non-positive limit the whole list is
     * returned.
     */
    public List getCustomGroupForScopedUser(String searchText, Long loginId, Integer start, Integer limit) throws Exception {
        List cgGroupBeanList = new ArrayList<>();
        // A null search text is passed on as an empty string; the second identifier comes from the
        // current auth context rather than from loginId.
        DataObject dataObject = CustomGroupCoreUtil.getInstance().getCustomGroupListDOWithinTechScopeForScopedUser(searchText != null ? searchText : "", 1, loginId, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                Long resourceID = (Long) resourceRow.get("RESOURCE_ID");
                CustomGroupBean group = new CustomGroupBean();
                group.setResourceID(resourceID);
                group.setName((String) resourceRow.get("NAME"));
                Row cgRow = dataObject.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), resourceID, 0));
                group.setCgCategory((Integer) cgRow.get("GROUP_CATEGORY"));
                group.setTargetComputable(true);
                cgGroupBeanList.add(group);
            }
            // The result of subList is a view backed by the full list, not a separate copy.
            if (limit != null && limit > 0) {
                int startIndex = start - 1; // start is 1-based, list index is 0-based
                startIndex = startIndex < 0 ? 0 : startIndex;
                int endIndex = startIndex + limit;
                int size = cgGroupBeanList.size();
                endIndex = endIndex > size ? size : endIndex;
                cgGroupBeanList = cgGroupBeanList.subList(startIndex, endIndex);
            }
        }
        return cgGroupBeanList;
    }

    /**
     * Returns only the resource ids from getResourcesForCustomGroupDO, in query order; a null or
     * empty result gives an empty list.
     */
    public List<Long> getResourceListForCustomGroup(Long customerID, Long loginId, Long groupID, Integer cgCategory, String searchText, Integer start, Integer limit, List<Long> officeIDs) throws DataAccessException {
        String sourceMethod = "getResourceListForCustomGroup";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        List<Long> resourceList = new ArrayList<>();
        DataObject dataObject = getResourcesForCustomGroupDO(customerID, loginId, groupID, cgCategory, searchText, start, limit, officeIDs);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("Resource");
            while (iterator.hasNext()) {
                Row resourceRow = (Row) iterator.next();
                resourceList.add((Long) resourceRow.get("RESOURCE_ID"));
            }
        }
        return resourceList;
    }

    /**
     * Builds a paged query of managed computers in a custom group that have BitLocker installed
     * and available, limited by office, search text, group and login scope. Static groups use
     * membership rows; category 10 joins the group without membership; category 2 starts from the
     * dynamic group query. Any exception is logged and null is returned, so callers must check for
     * null.
     */
    public DataObject getResourcesForCustomGroupDO(Long customerID, Long loginId, Long groupID, Integer cgCategory, String searchText, Integer start, Integer limit, List<Long> officeIDs) throws DataAccessException {
        String sourceMethod = "getResourcesForCustomGroupDO";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        DataObject dataObject = null;
        SelectQuery sq = null;
        Criteria criteria = null;
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;
        try {
            boolean isAdmin = SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if (cgCategory == 10) {
                isAllMgComputer = true;
            } else if (cgCategory == 2) {
                isDynamicCG = true;
            }
            if (!isDynamicCG) {
                sq = new SelectQueryImpl(Table.getTable("Resource"));
                sq.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                // This inner join keeps only computers with a BranchMemberResourceRel row, with or
                // without an office filter.
                sq.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                if (officeIDs != null && !officeIDs.isEmpty()) {
                    criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), officeIDs.toArray(), 8);
                }
                if (!isAllMgComputer) {

                    sq.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                } else {
                    // For the all-computers category, CustomGroup is joined by its id alone, so
                    // every managed computer pairs with that group row.
                    Criteria groupJoinCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, 0);
                    sq.addJoin(new Join("Resource", "CustomGroup", groupJoinCriteria, Join.INNER_JOIN));
                }
            } else {
                sq = SMPResourceUtil.getInstance().getDynamicCustomGroupQuery(groupID, null, customerID, officeIDs);
                Criteria groupJoinCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, 0);
                sq.addJoin(new Join("Resource", "CustomGroup", groupJoinCriteria, Join.INNER_JOIN));
                // The dynamic query's own criteria become the base, and the filters below are
                // added to them.
                criteria = sq.getCriteria();
            }

            // criteria is still null here when no office ids were given on the static or
            // all-computers paths.
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0));
            } else {
                criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0);
            }
            List<Integer> supportedCGCategory = new ArrayList<Integer>() {
                {
                    add(1);
                    add(5);
                }
            };
            if (isAdmin) {
                supportedCGCategory.add(2);
                supportedCGCategory.add(10);
                supportedCGCategory.add(11);
            }
            Criteria cri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), supportedCGCategory.toArray(), 8);
            if (searchText != null && !searchText.equalsIgnoreCase("")) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchText, 12, false));
            }
            // The group id filter is applied only for a positive id, so a null or zero id lists
            // computers across every allowed group.
            if (groupID != null && groupID > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupID, 0));
            }
            criteria = criteria.and(cri);

            if (!isAdmin) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                sq.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }
            Criteria managedCompCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
            criteria = criteria.and(managedCompCriteria);

            sq.setCriteria(criteria);
            // Access control is applied after the criteria are set, followed by the filter for
            // BitLocker installed and available.
            sq = RBCAQueryProvider.getInstance().getRBCGQueryUsingCG(sq, loginId);
            sq = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(sq, true);
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("Resource", "NAME"));
            sq.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));

            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            boolean addonState = securityAddOnFlags.isAddonApplicable("BitLocker");
            SortColumn freeEditionSort = null;
            if (addonState) {

                logger.log(Level.INFO, "BLM Addon is in Active State");
                if (securityAddOnFlags.isSecurityFreeEdition()) {
                    freeEditionSort = new SortColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), false);
                }
            }

            if (freeEditionSort == null) {
                SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
                sq.addSortColumn(sortCol, 0);

            } else {

                sq.addSortColumn(freeEditionSort);

            }
            // Range paging applies after sorting, so the same start and limit give stable pages
            // only while the data does not change.
            sq.setRange(new Range(start, limit));
            dataObject = BLMSyMUtil.getPersistence().get(sq);
        } catch (Exception ex) {
            SMPLogUtil.getInstance().addLog(logger, Level.SEVERE, "{0}::{1}::Exception while fetching the computer list for Cg {2}, Category {3}", new Object[]{sourceClass, sourceMethod, groupID, cgCategory}, ex);
        }
        return dataObject;
    }

    /**
     * Counts a group's managed computers with BitLocker installed and available, limited to the
     * login's computers unless it has the All_Managed_Computer role. Any exception, including a
     * null cgCategory, is logged and 0 is returned. The static path counts only direct members of
     * groupID, without the mapped groups that getDeploymentCount includes.
     */
    public Long getResourceCount(Long customerID, Long loginId, Long groupID, Integer cgCategory) {
        String sourceMethod = "getResourceCount";
        logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
        boolean isAllMgComputer = false;
        boolean isDynamicCG = false;

        long count = 0;
        try {
            if (cgCategory == 10) {
                isAllMgComputer = true;
            } else if (cgCategory == 2) {
                isDynamicCG = true;
            }
            if (isAllMgComputer) {
                // The three-argument count with true is used for the all-computers category.
                count = BitLockerDataProvider.getInstance().getAllComputerCount(customerID, loginId, true);
            } else if (isDynamicCG) {
                SelectQuery selectQuery = SMPResourceUtil.getInstance().getDynamicCGQuery(groupID, null, customerID);
                selectQuery = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(selectQuery, true);
                Criteria criteria = selectQuery.getCriteria();
                if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                    Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                    selectQuery.addJoin(userMapJoin);
                    criteria = criteria.and(loginCrit);
                }
                selectQuery.setCriteria(criteria);
                // DBUtil.getRecordCount counts Resource.RESOURCE_ID over the built query.
                count = DBUtil.getRecordCount(selectQuery, "Resource", "RESOURCE_ID");
            } else {
                Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupID, 0);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(selectQuery, true);
                if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                    Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                    selectQuery.addJoin(userMapJoin);
                    criteria = criteria.and(loginCrit);
                }
                selectQuery.setCriteria(criteria);
                count = DBUtil.getRecordCount(selectQuery, "Resource", "RESOURCE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::Exception ", e);
            count = 0;
        }
        return count;
    }

    /**
     * Returns the text before the last comma, so "A,B," becomes "A,B". An empty builder gives "".
     * A non-empty builder must contain a comma, because lastIndexOf then returns -1 and substring
     * fails.
     */
    public String trimTrialingComma(StringBuilder data) {
        String resultString = "";
        if (data.length() > 0) resultString = data.substring(0, data.lastIndexOf(","));
        return resultString;
    }

    /**
     * Keeps the text before the first comma, or the whole text when there is none; "2.0, 0"
     * becomes "2.0" and an empty builder gives "".
     */
    public String trimTrialingCommaForSpecVersion(StringBuilder data) {
        String resultString = "";
        if (data.length() > 0) {
            int commaIndex = data.indexOf(",");
            resultString = commaIndex >= 0 ? data.substring(0, commaIndex) : data.toString();
        }
        return resultString;
    }

    /**
     * Writes the customer's change-recovery-key data as JSON to blm-change-rec-key.json in the
     * client data directory, then updates per-domain metadata and the master repository with the
     * "blm-change-rec-key" key. The file is written before the version updates so the announced
     * data already exists.
     */
    public void generateChangeRecoveryKeyJSON(Long customerID) throws Exception {
        String sourceMethod = "generateChangeRecoveryKeyJSON";
        logger.log(Level.INFO, "{0} : {1} :: Triggered Change RecoveryKey json file generation", new Object[]{sourceClass, sourceMethod});
        String jsonFilePath = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "blm-change-rec-key.json";
        logger.log(Level.FINEST, "{0} : {1} :: Constructed Change RecoveryKey json file path: {2}", new Object[]{sourceClass, sourceMethod, jsonFilePath});
        DataObject dataObject = BitLockerDataProvider.getInstance().getBitlockerChangeRecoveryKey(customerID);
        logger.log(Level.FINEST, "{0} : {1} :: Fetch Change RecoveryKey data from DB", new Object[]{sourceClass, sourceMethod});
        String dataString = Do2JsonConverter.getJsonString(dataObject);
        ApiFactoryProvider.getFileAccessAPI().writeFile(jsonFilePath, dataString.getBytes());
        updateMetaDataVersionAndGenerateJSON("blm-change-rec-key", customerID);
        logger.log(Level.FINEST, "{0} : {1} :: Change RecoveryKey json update and generate meta data", new Object[]{sourceClass, sourceMethod});
        updateMasterMetaDataVersion("blm-change-rec-key", customerID);
    }

    /**
     * Grants access only when the login manages the computer and the computer is a
     * security-managed resource; any exception during either check counts as not authorised.
     */
    public boolean isAuthorizedResource(Long loginID, Long resourceId) {
        String sourceMethod = "isAuthorizedResource";
        try {
            boolean isComputerManagedByUser = DLPApiFactoryProvider.getDLPMetaDataApi().isUserManagingComputer(loginID, resourceId);
            if (!isComputerManagedByUser) {
                return false;
            }
            return SMPPolicyDataProvider.getInstance().isSecurityManagedResource(resourceId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while performing authorization check on resource", ex);
            return false;
        }
    }

    /**
     * Checks only that the login manages the computer, without the security-managed check of
     * isAuthorizedResource; errors give false and are logged under the name isAuthorizedResource.
     */
    public boolean isAuthorizedBLMResource(Long loginID, Long resourceId) {
        String sourceMethod = "isAuthorizedResource";
        try {
            return DLPApiFactoryProvider.getDLPMetaDataApi().isUserManagingComputer(loginID, resourceId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while performing authorization check on resource", ex);
            return false;
        }
    }

    /**
     * Decides whether a login may act on a policy. Non-BitLocker admins are refused on published
     * policies and on policies tied to any group. Policies without groups are allowed. BitLocker
     * admins with status 0 are refused; full admins, logins outside the module admin roles and
     * all-scope logins are allowed. Otherwise every policy group must be in the login's BitLocker
     * group list: groups {5, 7} with scope {5} leave {7}, so the result is false. Errors give
     * false.
     */
    public boolean validateScope(Long policyID, Long loginID, boolean isBLMAdmin, boolean isAdmin, Integer statusID) {
        String sourceMethod = "validateScope";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            ArrayList<String> smpAdminRoleList = new ArrayList(SMPCoreConstants.SMP_MODULE_ADMINS.values());
            boolean isScopedAdmin = SMPResourceService.getInstance().isUserInRoleList(loginID, smpAdminRoleList);
            boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            // A null status is treated as 0, which the rules below refuse for everyone once the
            // policy has groups.
            if (statusID == null) {
                statusID = 0;
            }
            if (!isBLMAdmin) {
                if (SMPPolicyDataProvider.getInstance().isPolicyPublished(policyID, "BitLocker")) {
                    return false;
                }
            }
            List<Long> customGroupIDs = SMPPolicyDataProvider.getInstance().getCustomGroupIDAssociatedToPolicy(policyID, "BitLocker");
            if (customGroupIDs.isEmpty()) {
                return true;
            }
            if (!isBLMAdmin || statusID == 0) {
                return false;
            }
            if (isAdmin || !isScopedAdmin || isAllScope) {
                return true;
            }

            // The cast requires an ArrayList; any other List type raises ClassCastException, which
            // the catch turns into false.
            ArrayList<Long> scopeResIdList = (ArrayList<Long>) SMPResourceService.getInstance().getLoginIdBasedCGList(loginID, "BitLocker", false);
            // removeAll changes the list returned by the provider in place.
            customGroupIDs.removeAll(scopeResIdList);
            return customGroupIDs.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while performing validate scope", e);
            return false;
        }
    }

    /**
     * Increments a stored recovery-key view counter. When the stored value is one of the two
     * marker strings, the marker is passed on as the type and counting starts from 0; otherwise
     * the value is parsed and incremented, so "4" is written back as "5" with an empty type. A
     * null stored value writes nothing. Parse and other errors are logged and ignored.
     */
    public void meTrackRecoveryKeyViewed(String customerID, Boolean recKeyError) {
        String sourceMethod = "meTrackRecoveryKeyViewed";
        try {
            logger.info(sourceClass + " : " + sourceMethod + ":: invoked");
            Object count = BLMMETrackErrorFileJson.getViewedRecoveryKeyParams(customerID, null, recKeyError);
            if (count != null) {
                String type = "";
                long value = 0;
                if (count.equals("errorIdEmpty") || count.equals("customerIdEmpty")) {
                    type = count.toString();
                } else {
                    value = Long.parseLong(count + "");
                }
                value += 1;
                BLMMETrackErrorFileJson.updateViewedRecKeyParams(null, type, customerID, value + "", recKeyError);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while adding meTrack data", e);
        }
    }

    /**
     * Increments a per-customer, per-action, per-error-code counter. MSP setups record everything
     * under customer -1. Marker strings reset the count to 0 and are passed as the type. The
     * counter is written only when action is an optionally negative integer and error_code is
     * digits, for example "-2" and "17"; "x" is skipped. A missing key in the JSON or a null count
     * ends in the catch and is only logged.
     */
    public void meTrackBLMErrorDetails(JSONObject jsonObject, long customerID) {
        String sourceMethod = "meTrackErrorDetails";
        try {
            String errorID = jsonObject.get("error_code") + "";
            String errorType = jsonObject.get("action") + "";
            String filePath = null;
            String type = "errorIdEmpty";
            long inputValue = 0;

            if (CustomerInfoUtil.getInstance().isMSP()) {
                customerID = -1;
            }
            Object count = BLMMETrackErrorFileJson.getErrorTrackingParams(filePath, customerID + "", errorType, errorID);
            if (count.equals("customerIdEmpty") || count.equals("errorTypeEmpty") || count.equals("errorIdEmpty")) {
                type = count.toString();

            } else {
                inputValue = Long.parseLong(count + "");
            }
            inputValue += 1;
            if (errorType.matches("-?\\d+") && errorID.matches("\\d+")) {

                BLMMETrackErrorFileJson.updateErrorKeyParams(filePath, type, customerID + "", errorType, errorID, inputValue + "");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
    }

    /**
     * Builds a prerequisite bean with its name, count, filter and report view. For
     * "bitlocker_incompatible" value is a list of counts by position: index 0 becomes
     * bitlocker_disabled with filter "0", index 1 wmi_failed with "2", later indices get
     * count-only sub-beans, and null entries are skipped. [3, null, 2] gives total 5. Other
     * categories take value as the Long total and a fixed filter value.
     */
    public BLMPrerequisitesBean fillPrerequisitesData(String category, Object value) {
        BLMPrerequisitesBean blmPrerequisitesBean = new BLMPrerequisitesBean();
        ArrayList<BLMPrerequisitesBean> subCategoryBeans = new ArrayList<>();
        ArrayList<Long> subCategories = null;
        Long totalCount = 0L;

        // This test ignores case but the switch below does not, so "BitLocker_Incompatible" casts
        // value to a list and then hits default with a total of 0.
        if (category.equalsIgnoreCase("bitlocker_incompatible")) {
            subCategories = (ArrayList<Long>) value;
        } else {
            totalCount = (Long) value;
        }
        switch (category) {
            case "bitlocker_incompatible":
                for (int index = 0; index < subCategories.size(); index++) {
                    Long count = subCategories.get(index);
                    if (count != null) {
                        BLMPrerequisitesBean subCategoryBean = new BLMPrerequisitesBean();
                        subCategoryBean.setFilterName("prerequisiteFailureStatus");
                        subCategoryBean.setCount(count);
                        // The parent total is the sum of the non-null sub-counts, whatever their
                        // position.
                        totalCount += count;
                        switch (index) {
                            case 0:
                                subCategoryBean.setName("bitlocker_disabled");
                                subCategoryBean.setFilterValue("0");
                                break;
                            case 1:
                                subCategoryBean.setName("wmi_failed");
                                subCategoryBean.setFilterValue("2");
                                break;
                            default:
                                break;
                        }
                        subCategoryBeans.add(subCategoryBean);
                    }
                }
                break;
            case "bitlocker_disabled":
                blmPrerequisitesBean.setFilterValue("0");
                blmPrerequisitesBean.setFilterName("prerequisiteFailureStatus");
                break;
            case "wmi_failed":
                blmPrerequisitesBean.setFilterValue("2");
                blmPrerequisitesBean.setFilterName("prerequisiteFailureStatus");
                break;
            case "tpm_ownership":
                blmPrerequisitesBean.setFilterValue("3");
                blmPrerequisitesBean.setFilterName("prerequisiteFailureStatus");
                break;
            case "gpo_incompatible":
                blmPrerequisitesBean.setFilterValue("4");
                blmPrerequisitesBean.setFilterName("prerequisiteFailureStatus");
                break;
            case "bitlocker_unavailable":
                blmPrerequisitesBean.setFilterValue("1");
                blmPrerequisitesBean.setFilterName("prerequisiteFailureStatus");
                break;
            default:
                break;
        }
        blmPrerequisitesBean.setName(category);
        blmPrerequisitesBean.setCount(totalCount);
        // Only bios_mode_incompatible uses the BIOS report view; every other category, including
        // unknown ones, uses the incompatibility report view.
        blmPrerequisitesBean.setViewName(category.equalsIgnoreCase("bios_mode_incompatible")?"BIOSModeIncompatibilityReportView":"EncryptionPrerequisitesIncompatibilityReportView");
        blmPrerequisitesBean.setSubCategories(subCategoryBeans);
        return blmPrerequisitesBean;
    }

    /**
     * Accepts exactly eight groups of six digits joined by hyphens, such as "123456" repeated
     * eight times with hyphens between them. Pattern.matches needs the whole string to match, so
     * text after the eighth group fails. Null gives false.
     */
    public Boolean validateRecoveryKey(String key) {
        String sourceMethod = "validateRecoveryKey";
        Boolean result = false;
        try {
            String regex = "^\\d{6}(-\\d{6}){7}";
            if( key != null ){
                result = Pattern.matches(regex, key);
            }
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception occurred ::", ex);
            throw ex;
        }
        return result;
    }

    /**
     * Exports every managed computer's drive recovery keys to CSV files under server.home, one
     * directory per user and customer, after a role check. MSP logins need CA_Write and export
     * each of their customers; others need All_Managed_Computer unless their login id is null or
     * not positive. It returns a location message, a refusal text, or null after an error, and a
     * one-line security log is written in finally, also on early returns.
     */
    public String generateRecoveryKeyAllComputer() throws DataAccessException {
        Connection connection = null;
        DataSet dataSet = null;
        String sourceMethod = "generateRecoveryKeyAllComputer";
        logger.log(Level.INFO, "{0} : Entered into: {1}", new Object[]{sourceClass, sourceMethod});
        String result = null;
        CryptoAPI crypto = ApiFactoryProvider.getCryptoAPI();
        Set<Long> customerIDSet = new HashSet<>();
        Long customerID = null;
        Long userId = null;
        Long techId = null;
        String userName = null;
        String oneLineMethodName = "EXPORT_ALL_REC_KEY_SUCCESS";
        org.json.simple.JSONObject oneLineLoggerObj = new org.json.simple.JSONObject();
        try {
            int count = 0;
            int fileNumber = 0;
            if (CustomerInfoUtil.getInstance().isMSP()) {
                userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                if (!SoMUserHandler.isUserInRole(userId, "CA_Write")) {
                    result = "You are not allowed to do this Operation";
                    return result;
                }
                userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                List<Map<Long, String>> customerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
                if (customerList != null && customerList.size() > 0) {
                    Iterator itr = customerList.iterator();
                    while (itr.hasNext()) {
                        HashMap map = (HashMap) itr.next();
                        // The customer id is read from each map's CUSTOMER_ID entry through its
                        // string form and collected into a set, which drops duplicates.
                        customerID = Long.parseLong(map.get("CUSTOMER_ID") + "");
                        customerIDSet.add(customerID);
                    }
                }
            } else {
                techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if (techId != null && techId > 0 && !SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
                    result = "You are not allowed to do this Operation";
                    return result;
                }
                customerID = CustomerInfoUtil.getInstance().getCustomerId();
                userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                customerIDSet.add(customerID);
            }
            // The protector-type join is limited to KPT_ID 3, the same filter used for drive
            // summaries, so only those keys are exported.
            Criteria joinCriteria = new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"), Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID"), 0);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), 3, 0));
            String uesStatusAlias = "UES_STATUS";
            String uesDerivedQueryName = "uesComponentSubQuery";
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // LEFT joins keep computers without drives, status or keys; their missing values are
            // written as "--".
            selectQuery.addJoin(new Join("ManagedComputer", "BitLockerDrive", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", joinCriteria, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BLMRecoveryKeyDetail", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_STATUS"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "BLD_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "DRIVE_LETTER"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "ENC_STATUS"));

            selectQuery = BitLockerDataProvider.getInstance().getAllBitLockerResourceQuery(selectQuery);
            // The UES_STATUS column is selected only after getAllBitLockerResourceQuery has
            // reshaped the query, and it refers to the derived table name uesComponentSubQuery.
            selectQuery.addSelectColumn(Column.getColumn(uesDerivedQueryName, uesStatusAlias, uesStatusAlias));

            List sortColumns = selectQuery.getSortColumns();
            // A sort on computer name is added only when the reshaped query has none, so rows come
            // out in a fixed order across files.
            if (sortColumns.size() < 1) {
                selectQuery.addSortColumn(new SortColumn("Resource", "NAME", false));
                logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[]{sourceClass, sourceMethod});
            }
            // The same query object is reused for each customer, with the criteria replaced each
            // time.
            for (Long customerId : customerIDSet) {
                Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0));
                selectQuery.setCriteria(criteria);
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                // Files for one run go to
                // server.home/BLMRecKey/<userName>__ID__<userId>/<customerId>, and the directory
                // is created when missing.
                String dirName = System.getProperty("server.home") + File.separator + "BLMRecKey" + File.separator + userName + "__ID__" + userId + File.separator + customerId;
                if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(dirName)) {
                    ApiFactoryProvider.getFileAccessAPI().createDirectory(dirName);
                }
                long currentTime = System.currentTimeMillis();
                // The timestamp is taken once per customer, so every file part of that customer
                // shares one base name and differs only in the number.
                String timeStamp = new SimpleDateFormat("dd_MM_yyyy__HH_mm_ss").format(currentTime);
                String fileName = dirName + File.separator + "BLM" + "_" + timeStamp;
                logger.log(Level.INFO, "{0} ::: BLM File Created and File Path = {1}", new Object[]{sourceClass, fileName});
                StringBuilder columnHeaderString = new StringBuilder();
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder columnStringBuilder = new StringBuilder();
                String data = null;
                // This header is built once per customer and used only for the final part; each
                // full 5000-row part builds its own header.
                columnHeaderString = appendValueTrailingComma(columnHeaderString, I18N.getMsg("dc.common.COMP_NAME"), false);
                columnHeaderString = appendValueTrailingComma(columnHeaderString, I18N.getMsg("blm.addon.status"), false);
                columnHeaderString = appendValueTrailingComma(columnHeaderString, I18N.getMsg("dc.common.DRIVE_NAME"), false);
                columnHeaderString = appendValueTrailingComma(columnHeaderString, "KEY PROTECTOR ID", false); // NO OI18N
                columnHeaderString = appendValueTrailingComma(columnHeaderString, "RECOVERY KEY", false); // NO OI18N
                columnHeaderString = appendValueTrailingComma(columnHeaderString, I18N.getMsg("blm.views.ENCRYPTION_STATUS"), true);
                while (dataSet.next()) {
                    String encStatusString = null;
                    Integer encryptionStatus = null;
                    Boolean encStatus = null;
                    String driveLetter = (String) dataSet.getValue("DRIVE_LETTER");
                    String keyProtector = (String) dataSet.getValue("KEY_PROTECTOR_ID");
                    String recoveryKey = (String) dataSet.getValue("RECOVERY_KEY");
                    encryptionStatus = (Integer) dataSet.getValue("ENCRYPTION_STATUS");
                    // Curly braces are stripped from the key protector id, so "{AB-CD}" is written
                    // as "AB-CD".
                    keyProtector = keyProtector != null ? keyProtector.replaceAll("[{}]*", "") : "--";
                    if (encryptionStatus != null) {
                        // The raw status id goes through getManagedSystemI18nValue and then
                        // getEncryptionStatusBean, so ids outside 0 to 3 are written with the
                        // partially encrypted label.
                        String i18nValue = getManagedSystemI18nValue(encryptionStatus);
                        StatusBean statusBean = getEncryptionStatusBean(i18nValue);
                        encStatusString = statusBean.getStatus();
                    }
                    // The UES status string is parsed as an int; only 1 is written as enabled, and
                    // null or any other value as yet to enable.
                    int componentStatus = dataSet.getValue(uesStatusAlias) != null ? Integer.parseInt((String) dataSet.getValue(uesStatusAlias)) : 0;
                    String bitlockerComponentStatus;
                    if (componentStatus == 1) {
                        bitlockerComponentStatus = com.adventnet.i18n.I18N.getMsg("dc.security_addon.component.enabled");
                    } else {
                        bitlockerComponentStatus = com.adventnet.i18n.I18N.getMsg("dc.security_addon.component.yet_to_enable");
                    }
                    encStatus = (Boolean) dataSet.getValue("ENC_STATUS");
                    // Null, empty or "000000" keys are written as "--". Encrypted keys are
                    // decrypted, and an empty result is also written as "--". Unlike
                    // retrieveRecKey, the decrypted key is not checked with validateRecoveryKey.
                    if (!(recoveryKey == null || recoveryKey.isEmpty() || recoveryKey.equals("000000"))) {
                        if (encStatus) {
                            recoveryKey = crypto.decrypt(recoveryKey, 8);
                            if (recoveryKey.isEmpty()) {
                                recoveryKey = "--";
                            }
                        }
                    }
                    else {
                        recoveryKey = "--";
                    }
                    stringBuilder = appendValueTrailingComma(stringBuilder, (String) dataSet.getValue("NAME"), false);
                    stringBuilder = appendValueTrailingComma(stringBuilder, bitlockerComponentStatus, false);
                    stringBuilder = appendValueTrailingComma(stringBuilder, driveLetter != null ? driveLetter : "--", false);
                    stringBuilder = appendValueTrailingComma(stringBuilder, keyProtector != null ? keyProtector : "--", false);
                    stringBuilder = appendValueTrailingComma(stringBuilder, recoveryKey, false);
                    stringBuilder = appendValueTrailingComma(stringBuilder, encStatusString != null ? encStatusString : "--", true);
                    count++;
                    // Each file holds at most 5000 data rows. At 5000 rows the buffer is written
                    // with a fresh header to file number fileNumber, and a new buffer starts. Example:
                    // 12000 rows give files 1 and 2 with 5000 rows each and file 3 with 2000.
                    if (count == 5000) {
                        columnStringBuilder = appendValueTrailingComma(columnStringBuilder, I18N.getMsg("dc.common.COMP_NAME"), false);
                        columnStringBuilder = appendValueTrailingComma(columnStringBuilder, I18N.getMsg("blm.addon.status"), false);
                        columnStringBuilder = appendValueTrailingComma(columnStringBuilder, I18N.getMsg("dc.common.DRIVE_NAME"), false);
                        columnStringBuilder = appendValueTrailingComma(columnStringBuilder, "KEY PROTECTOR ID", false); // NO OI18N
                        columnStringBuilder = appendValueTrailingComma(columnStringBuilder, "RECOVERY KEY", false); // NO OI18N
                        columnStringBuilder = appendValueTrailingComma(columnStringBuilder, I18N.getMsg("blm.views.ENCRYPTION_STATUS"), true);
                        data = !(stringBuilder.toString().equalsIgnoreCase("")) ? columnStringBuilder.append(stringBuilder).toString() : "";
                        fileNumber++;
                        if ((data != null) && (!data.isEmpty())) {
                            ApiFactoryProvider.getFileAccessAPI().writeFile(fileName + "( " + fileNumber + " ).csv", data.getBytes());
                        }
                        logger.log(Level.INFO, "{0}: New File created : {1}({2}).csv", new Object[]{sourceMethod, fileName, fileNumber});
                        count = 0;
                        data = null;
                        stringBuilder = new StringBuilder();
                        columnStringBuilder = new StringBuilder();
                    }
                }
                // Final write for this customer, using the header built once before the loop. With
                // a row count that is an exact multiple of 5000 the buffer is empty, so no file is
                // written, but fileNumber still advances.
                ++fileNumber;
                data = !(stringBuilder.toString().equalsIgnoreCase("")) ? columnHeaderString.append(stringBuilder).toString() : "";
                if ((data != null) && (!data.isEmpty())) {
                    ApiFactoryProvider.getFileAccessAPI().writeFile(fileName + "( " + fileNumber + " ).csv", data.getBytes());
                }
                // Each customer's data set and connection are closed here, and finally closes them
                // again for the last customer or after an error.
                dataSet.close();
                connection.close();
            }
            // The result only describes the output location and does not report how many files or
            // rows were written.
            result = "Results are located in DesktopCentral_Server_Home /BLMRecKey/ username / customer / BLM_[time]_[Count].csv";
            oneLineLoggerObj.put("EXECUTED_BY", userName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred : ", e);
            oneLineMethodName = "EXPORT_ALL_REC_KEY_FAIL";
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception in closing connection ...", ex);
            }
            // The one-line security log is written in finally, so it records both success and
            // failure runs, with the fail name only after an exception.
            SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
        }
        return result;
    }

    /**
     * Rewrites encrypted recovery keys of the live or audit table as plain text with ENC_STATUS
     * false, in pages of 5000. Rows whose decrypted value fails validateRecoveryKey stay encrypted
     * and are reported to the one-line log and the error counter. Errors are logged and end the
     * run, leaving batches already saved in place.
     */
    public void decryptAllEncKeys(String tableName){
        String sourceMethod = "decryptAllEncKeys";
        Long resourceId = null;
        String recoveryKey = null;
        Long bld2kptid = null;
        Integer batchSize = 5000;
        Integer start = 0;
        String columnName = null;
        Criteria criteria = null;
        logger.log(Level.INFO, "Entered into :: {0} :: With tablename: {1}", new Object[]{sourceMethod,tableName});
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            if( tableName.equalsIgnoreCase("BLMRecoveryKeyDetail") ){
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "BLD2KPT_ID"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "ENC_STATUS"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY"));
                criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "ENC_STATUS"), true, 0);
                selectQuery.setCriteria(criteria);
                columnName = "RECOVERY_KEY_ID";
            }
            if( tableName.equalsIgnoreCase("BLMRecoveryKeyDetailAudit") ){
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetailAudit", "RECOVERY_KEY_AUDIT_ID"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetailAudit", "ENC_STATUS"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetailAudit", "RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetailAudit", "RECOVERY_KEY"));
                criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "ENC_STATUS"), true, 0);
                selectQuery.setCriteria(criteria);
                columnName = "RECOVERY_KEY_AUDIT_ID";
            }
            Integer datavolume = DBUtil.getRecordCount(tableName, columnName, criteria);
            // The batch count is the row count divided by 5000 plus one. For 12000 rows that gives
            // 3 batches; if the first batch decrypts 4990 rows and leaves 10, the next one starts
            // at offset 10.
            Integer batches = (datavolume/batchSize)+1;
            for(int i=0; i<batches; i++){
                int decrypted = 0;
                selectQuery.setRange(new Range(start, batchSize));
                DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
                if(dataObject != null && !dataObject.isEmpty() ){
                    Iterator iterator = dataObject.getRows(tableName);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String encRecoveryKey = (String) row.get("RECOVERY_KEY");
                        String keyProtector = (String) row.get("KEY_PROTECTOR_ID");
                        if(encRecoveryKey != null  && !encRecoveryKey.equalsIgnoreCase("000000") ){
                            recoveryKey = ApiFactoryProvider.getCryptoAPI().decrypt(encRecoveryKey, 8);
                            // A decrypted value is written back only after it passes the
                            // eight-group format check; otherwise the stored encrypted value is
                            // kept.
                            if( getInstance().validateRecoveryKey( recoveryKey ) ){
                                row.set("RECOVERY_KEY", recoveryKey);
                                row.set("ENC_STATUS", false);
                                dataObject.updateRow(row);
                                decrypted++;
                            }
                            else {
                                logger.log(Level.INFO,"{0} : {1} :: Decrypted recovery key is not valid for id: {2}",new Object[]{sourceClass, sourceMethod,keyProtector});
                                if( tableName.equalsIgnoreCase("BLMRecoveryKeyDetailAudit") ){
                                    resourceId = (Long) row.get("RESOURCE_ID");
                                }
                                else {
                                    bld2kptid = (Long) row.get("BLD2KPT_ID");
                                    // The live table's rows carry no RESOURCE_ID, so the resource
                                    // is looked up through BLD2KPT_ID and is -1 when none is
                                    // found.
                                    resourceId = getResourceIDForRecKey(bld2kptid);
                                }
                                oneLineLoggingForFailedRecKey("RECOVERY_KEY_CORRUPTED", keyProtector, encRecoveryKey, resourceId);
                                // Each invalid key adds one to the error counter of the
                                // recovery-key view tracking.
                                getInstance().meTrackRecoveryKeyViewed(null, true);
                            }
                        }
                        else {
                            logger.log(Level.INFO,"{0} : {1} :: Recovery key is null/default for id:  {2}",new Object[]{sourceClass, sourceMethod,keyProtector});
                        }
                    }
                    // The changed rows of each batch are saved in one update, before the offset
                    // for the next batch is computed.
                    BLMSyMUtil.getPersistence().update(dataObject);
                }
                // Decrypted rows drop out of the ENC_STATUS criteria; only the rows left encrypted are skipped.
                start += batchSize - decrypted;
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception occurred ::", e);
        }
    }

    /**
     * Writes one security log entry for a key that failed, with the resource id, the key protector
     * id, the stored encrypted value and the current time. A resource id of -1 is logged as
     * "Unknown"; a null id fails when it is unboxed for the comparison.
     */
    public void oneLineLoggingForFailedRecKey(String oneLineMethodName, String keyProtectorId, String recoverykey, Long resourceId){
        org.json.simple.JSONObject oneLineLoggerObj = new org.json.simple.JSONObject();
        oneLineLoggerObj.put("RESOURCE_ID", resourceId != -1 ? resourceId : "Unknown");
        oneLineLoggerObj.put("KEY_PROTECTOR_ID", keyProtectorId);
        oneLineLoggerObj.put("ENC_RECOVERY_KEY", recoverykey);
        oneLineLoggerObj.put("UPDATED_TIME", LocalDateTime.now());
        SecurityOneLineLogger.log("BitLocker", oneLineMethodName, oneLineLoggerObj, Level.INFO);
    }

    /**
     * Finds the resource that owns a live recovery key through its protector-type and drive rows.
     * It returns -1 when nothing is found or the query fails.
     */
    public Long getResourceIDForRecKey(Long bld2kptId){
        Long resourceID = -1L;
        String sourceMethod = "getResourceIDForRecKey";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
            selectQuery.addJoin(new Join("BLMRecoveryKeyDetail", "BitLockerDriveToProtectorType", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID"), bld2kptId, 0));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Resource");
                resourceID = (Long) row.get("RESOURCE_ID");
            }
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception occurred ::", ex);
        }
        return resourceID;
    }

    /**
     * After a manual restore, marks the "blm_all_rec_key" customer metadata as changed and
     * regenerates it, for all customers on MSP and for the current customer otherwise. It does
     * nothing unless BitLocker is enabled, the setup is DC or MSP, and the properties report a
     * performed restore of type MANUAL_RESTORE, both compared ignoring case. Errors are logged and
     * not rethrown.
     */
    public static void regenerateCustomerMeta(Properties properties){
        String sourceMethod = "regenerateCustomerMeta";
        logger.log(Level.INFO, sourceClass, sourceMethod);
        Long customerID = null;
        try {
            if(CustomerInfoUtil.isBLMEnabled() && ((CustomerInfoUtil.isDC()) || (CustomerInfoUtil.getInstance().isMSP()))){
                if(properties != null && properties.getProperty("Restore.RESTORE_PERFORMED") != null && properties.getProperty("Restore.RESTORE_PERFORMED").equalsIgnoreCase("true")){
                    if(properties.getProperty("Restore.TYPE_OF_RESTORE")!= null && properties.getProperty("Restore.TYPE_OF_RESTORE").equalsIgnoreCase("MANUAL_RESTORE")){
                        logger.log(Level.INFO, "BLM Restore key is true, going to regenerate Customer Meta");
                        if (CustomerInfoUtil.getInstance().isMSP()) {
                            BLMApiFactoryProvider.getBLMMetaDataApi().addOrUpdateCustomerMetaForAllCustomers("blm_all_rec_key");
                            BLMApiFactoryProvider.getBLMMetaDataApi().generateCustomerMetaDataForAllCustomers();
                        } else {
                            customerID = CustomerInfoUtil.getInstance().getCustomerId();
                            BLMApiFactoryProvider.getBLMMetaDataApi().addOrUpdateCustomerMeta("blm_all_rec_key", customerID);
                            BLMApiFactoryProvider.getBLMMetaDataApi().generateCustomerMetaData(customerID);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception occurred ::", e);
        }
    }

    /**
     * Appends the value, where null becomes the text "null", followed by a comma or a newline for
     * the last column of a row. Values are not quoted, so a value that contains a comma fills two
     * CSV columns.
     */
    private StringBuilder appendValueTrailingComma(StringBuilder stringBuilder, Object value, Boolean isNewLine) {
        stringBuilder.append(value);
        stringBuilder.append(isNewLine ? "\n" : ",");
        return stringBuilder;
    }

}
