/*
 * Holds the BitLocker-management add-on's maintenance operations. It toggles the add-on for a
 * customer: it stores a customer parameter, syncs a recovery-key flag and switches the schedulers
 * of two workflows. It also maps roles and modules in authorization tables, regenerates policy
 * JSON and collection XML for each customer, runs bulk database updates on protector types, TPM
 * filter values and policy modify times, and queues or creates background tasks. Instance methods
 * are reached through a lazily created singleton, and the static methods stand alone. The only
 * shared state is the logger and the class-name log prefix. Most public methods log and swallow
 * exceptions and report failure through a false return, while the role-module mapping and UVH
 * lookup wrap and rethrow.
 */
package com.me.smp.bitlockermanagement.core.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.ConfigHandlerCore;
import com.me.dc.server.factory.BLMApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import com.me.smp.bitlockermanagement.core.schedule.BitLockerDecryptAllEncKeyTask;
import com.me.smp.bitlockermanagement.core.schedule.BitlockerMeTrackTask;
import com.me.smp.bitlockermanagement.core.utils.BLMConfigHandler;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPDataProviderUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLMServiceUtil {

    /**
     * Shared by every method here; all log lines go to the "BLMLogger" channel rather than a
     * class-named logger.
     */
    private static Logger logger = Logger.getLogger("BLMLogger");

    /**
     * Prefix used in log messages so entries can be traced back to this class.
     */
    private static String sourceClass = BLMServiceUtil.class.getName();

    private static BLMServiceUtil blmServiceUtil = null;

    /**
     * Creates the instance on first call and returns that same object afterwards; the class keeps
     * no per-instance data, so callers only share behaviour.
     */
    public static BLMServiceUtil getInstance() {
        if (blmServiceUtil == null) {
            blmServiceUtil = new BLMServiceUtil();
        }
        return blmServiceUtil;
    }

    /**
     * Despite its name, this touches no role tables and only resyncs the recovery-key flag through
     * updateChangeRecoveryStatusKey (removeBitLockerRoles does the role deletion). Any failure is
     * logged and swallowed, so callers get no signal.
     */
    public void removeBitlockerRole() {

        String sourceMethod = "removeBitlockerRole";

        try {
            logger.log(Level.INFO, " {0} {1} :: invoked", new Object[]{BLMServiceUtil.sourceClass, sourceMethod});
            updateChangeRecoveryStatusKey();

        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while updating bitlocker module status", ex);
        }
    }

    /**
     * Returns true only if every step completes; any exception is logged and turns into false. The
     * recovery-key flag and the scheduler states are updated even when the customer parameter is
     * skipped. For example, with customerID null and blmStatus false, nothing is written per
     * customer, but both workflows' schedulers are still disabled.
     */
    public boolean updateBitlockerStatus(boolean blmStatus, Long customerID) {
        String sourceMethod = "updateBitlockerStatus";
        try {
            logger.log(Level.INFO, " {0} {1} :: invoked {2}",
                            new Object[]{BLMServiceUtil.sourceClass, sourceMethod, blmStatus});
                   // The test is > -1, so customer ID 0 still gets the parameter written; only
                   // null and negative IDs skip it.
                   if(customerID != null && customerID > -1){
                    CustomerParamsHandler.getInstance().addOrUpdateParameter("BLM_ADDON_ENABLED", blmStatus + "", customerID);
                    // The flag is passed as text, "true" or "false", built by string concatenation
                    // of the boolean.
                    CustomerInfoUtil.setIsBLMEnabledProperty(blmStatus + "");
                }
                updateChangeRecoveryStatusKey();
                changeSchedulerState(blmWorkFlowNames(), blmStatus);
            
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " {0} {1} Exception while updating bitlocker module status  {2}",
                            new Object[]{BLMServiceUtil.sourceClass, sourceMethod, ex.getMessage()});
            return false;
        }
    }

    /**
     * Reads the product property under one key ("...recoverykey") and writes the SyM parameter
     * under a slightly different key ("...recovery_key"), so the two names must be kept as they
     * are for both sides to keep matching.
     */
    private void updateChangeRecoveryStatusKey() {
        String sourceMethod = "updateChangeRecoveryStatusKey";
        String blmProceed = BLMSyMUtil.getBLMProductProperty("blm_ondemand_change_recoverykey");
        logger.log(Level.INFO, " {0} {1} :: invoked {2}",
                        new Object[]{BLMServiceUtil.sourceClass, sourceMethod, blmProceed});
        // The comparison is case-sensitive: only the exact string "true" is kept, and "TRUE",
        // "yes" or an empty value are all written as "false".
        if (blmProceed.equals("") || !blmProceed.equals("true")) {
            blmProceed = "false";
        }
        BLMSyMUtil.updateSyMParameter("blm_ondemand_change_recovery_key", blmProceed);
    }

    /**
     * The workflows whose schedulers updateBitlockerStatus enables or suspends along with the
     * add-on; a new BitLocker workflow needs adding here to follow the add-on state.
     */
    private List<String> blmWorkFlowNames() {
        List<String> workFlowNames = new ArrayList<>();
        workFlowNames.add("BLMTrashCleanupDailyTasks");
        workFlowNames.add("BLMRecKeyCleanupDailyTasks");
        return workFlowNames;
    }

    /**
     * Returns true when the stored BitLocker add-on status differs from the requested one, or when
     * the current customer has no BitLocker add-on entry at all. For example, a request of "true"
     * against a stored status of 0 gives true, and against 1 gives false. Any string other than
     * "true" (ignoring case) is read as false and expects status 0.
     */
    private boolean checkBlmStatus(String blmStatus) throws Exception {
        String sourceMethod = "checkBlmStatus";
        boolean isUpdate = false;
        boolean isContains = false;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        JSONArray jsonArray = AddOnHandler.getInstance().getAddOnsDetails(customerId, true);
        int flag = 0;
        logger.log(Level.INFO, " {0} {1} :: invoked {2}",
                        new Object[]{BLMServiceUtil.sourceClass, sourceMethod, blmStatus});
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            // The add-on name is matched ignoring case, and only the first matching entry is
            // examined because of the break below.
            if (!jsonObject.get("add_on_name").toString().equalsIgnoreCase("BitLocker")) {
                continue;
            }
            isContains = true;
            logger.log(Level.INFO, " {0} {1} :: {2} AddOn Name {3} blm status {4}",
                            new Object[]{BLMServiceUtil.sourceClass, sourceMethod, jsonObject.get("add_on_name"), jsonObject.get("status")});
            // The status is converted to text and parsed, so a non-numeric status throws
            // NumberFormatException out of this method to the caller.
            if (Integer.parseInt(jsonObject.get("status") + "") != (Boolean.parseBoolean(blmStatus) ? 1 : 0)) {
                flag++;
            }
            break;
        }
        // flag can only be 0 or 1 because the loop stops at the first BitLocker entry.
        if (flag == 1 || !isContains) {
            isUpdate = true;
        }
        logger.log(Level.FINEST, " {0} {1} :: {2} update",
                        new Object[]{BLMServiceUtil.sourceClass, sourceMethod, isUpdate});
        return isUpdate;
    }

    /**
     * Makes the DCUserModuleExtn row for the named module exist or not, according to isEnable.
     * When enabling, it adds the row only if it is absent; when disabling, it deletes it only if
     * it is present; every other combination does nothing. An unknown module name, or a module row
     * with no MODULE_ID, is a silent no-op. A DataAccessException is logged and then rethrown to
     * the caller.
     */
    private void addOrRemoveDsUserModuleextn(String moduleName, boolean isEnable) throws Exception {
        DataObject dataObject = null;
        String sourceMethod = "addOrRemoveDsUserModuleextn";
        logger.log(Level.INFO, " {0} : {1} :: invoked", new Object[]{BLMServiceUtil.sourceClass, sourceMethod});
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), moduleName, 0);
            dataObject = BLMSyMUtil.getPersistence().get("DCUserModule", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("DCUserModule");
                if (row.get("MODULE_ID") != null) {
                    Long dcModuleID = (Long) row.get("MODULE_ID");
                    logger.log(Level.FINEST, " {0} {1} :: dcModuleId : {2} : for dcModuleName : {3}",
                                    new Object[]{BLMServiceUtil.sourceClass, sourceMethod, dcModuleID, moduleName});
                    Criteria dcUserModuleExtnCri = new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), dcModuleID, 0);
                    DataObject dcModuleExtenDobj = BLMSyMUtil.getPersistence().get("DCUserModuleExtn", dcUserModuleExtnCri);
                    // Because of the emptiness check, repeated enable calls don't insert a second
                    // extension row for the same module.
                    if (dcModuleExtenDobj.isEmpty()) {
                        if (isEnable) {
                            Row extRow = new Row("DCUserModuleExtn");
                            extRow.set("MODULE_ID", dcModuleID);
                            dcModuleExtenDobj.addRow(extRow);
                            BLMSyMUtil.getPersistence().add(dcModuleExtenDobj);
                        }
                    } else if (!isEnable) {
                        BLMSyMUtil.getPersistence().delete(dcUserModuleExtnCri);
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
            throw e;
        }
    }

    /**
     * Takes the role names that getBLMRoles derives from the default admin role, resolves them to
     * role IDs, and deletes every AaaAuthorizedRole row with those IDs for all accounts, not one
     * user. Errors are logged and swallowed.
     */
    public void removeBitLockerRoles() {
        String sourceMethod = "removeBitLockerRoles";
        try {
            logger.info(sourceClass + " : " + sourceMethod + "::invoked");
            final List<String> blmRoles = getBLMRoles(DMUserHandler.getDefaultAdminRole());
            final List<Long> aaaRoleIDs = SoMUserHandler.getRoleIdsFromRoleName(blmRoles);
            // Skips the delete when no role names resolved, so an IN criteria is never built from
            // an empty array.
            if (!aaaRoleIDs.isEmpty()) {
                Criteria delCrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), aaaRoleIDs.toArray(), QueryConstants.IN);
                final DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
                deleteQuery.setCriteria(delCrit);
                BLMSyMUtil.getPersistence().delete(deleteQuery);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while deleting BitLocker roles from AAAAUTHORIZEDROLES", ex);
        }
    }

    /**
     * Grants the named roles in AaaAuthorizedRole to every account that reaches them through the
     * module's role mapping. Each role/account pair found by the join becomes one
     * AaaAuthorizedRole row. Exceptions, including the guard below, are logged and swallowed, and
     * the finally block always releases the dataset and connection.
     */
    public void mapBitLockerRolesToAuthorizedRole(final List blmRoles, final Long dcModuleId) {
        String sourceMethod = "mapBitLockerRolesToAuthorizedRole";
        final RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        logger.info(sourceClass + " : " + sourceMethod + "::mapBitLockerRolesToAuthorizedRole");
        try {

            // Throws only when both the role list is empty and the module ID is below 1. An empty
            // list with module ID 5 still continues, and so does a valid list with module ID 0. A
            // null dcModuleId fails on unboxing here and lands in the catch block.
            if (1 > blmRoles.size() && dcModuleId < 1) {
                logger.log(Level.SEVERE, " {0} : {1} :: .Role is Empty {2} or moduleId is empty {3}",
                                new Object[]{BLMServiceUtil.sourceClass, sourceMethod, blmRoles.size(), dcModuleId});
                throw new Exception("Role is Empty or moduleId is empty");
            }
            // The check is all-or-nothing: if any one of the roles already has an authorized row,
            // no rows are added for the others either.
            if (!isRoleAlreadyExist(blmRoles)) {
                final SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
                // The join chain runs from role to UM module, UM module to its role relation, the
                // module's extension row (limited to dcModuleId below), the users holding that UM
                // role, and finally their accounts, so only accounts actually mapped to the role
                // through this module are selected.
                query.addJoin(new Join("AaaRole", "UMModule", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("UMModule", "DCUserModuleExtn", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("UMRoleModuleRelation", "UsersRoleMapping", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("UsersRoleMapping", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), blmRoles.toArray(), QueryConstants.IN);
                criteria = criteria.and(new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), dcModuleId, QueryConstants.EQUAL));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
                query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
                // The connection is opened only in this branch, which is why the finally block
                // checks for null before closing.
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);
                final DataObject resultDO = BLMSyMUtil.getPersistence().constructDataObject();
                while (dataSet.next()) {
                    final Row aaaauthorizedRow = new Row("AaaAuthorizedRole");
                    aaaauthorizedRow.set("ROLE_ID", dataSet.getValue("ROLE_ID"));
                    aaaauthorizedRow.set("ACCOUNT_ID", dataSet.getValue("ACCOUNT_ID"));
                    resultDO.addRow(aaaauthorizedRow);
                }
                // Nothing is written when the join returned no pairs.
                if (!resultDO.isEmpty()) {
                    BLMSyMUtil.getPersistence().update(resultDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while mapping BitLockerMgmt roles to AAAAUTHORIZEDROLES", ex);

        } finally {
            // closing connections
            try {
                // The dataset reads through the connection, so it is closed first; a failure while
                // closing is only logged.
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "::" + "Exception in closing connection", ex);
            }
        }
    }

    /**
     * Returns the DCUserModule ID for the module name only when that module also has a
     * DCUserModuleExtn row, and 0 otherwise. The 0 is the same value the guard in
     * mapBitLockerRolesToAuthorizedRole treats as "no module".
     */
    public Long getDcUserExtnId(String moduleName) {
        String sourceMethod = "getDcUserExtnId";
        Long moduleId = 0L;
        try {
            logger.info(sourceClass + " : " + sourceMethod + "::getDcUserExtnId");
            Criteria criteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), moduleName, 0);
            final DataObject dataObject = BLMSyMUtil.getPersistence().get("DCUserModule", criteria);
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getRow("DCUserModule");
                if (row.get("MODULE_ID") != null) {
                    moduleId = ((Long) row.get("MODULE_ID"));
                    logger.log(Level.FINEST, " {0} : {1} :: dcModuleId {2} for dcModuleName :  {3}",
                                    new Object[]{BLMServiceUtil.sourceClass, sourceMethod, moduleId, moduleName});
                    Criteria dcUserModuleExtnCri = new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), moduleId, 0);
                    DataObject dcModuleExtenDobj = BLMSyMUtil.getPersistence().get("DCUserModuleExtn", dcUserModuleExtnCri);
                    if (dcModuleExtenDobj.isEmpty()) {
                        // The module exists but has no extension row, so the ID found above is
                        // dropped and 0 is reported.
                        moduleId = 0L;
                    }
                }

            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while mapping Bitlocker Module to DCUSERMODULEEXTN ", ex);
        }
        return moduleId;
    }

    /**
     * Reports whether any of the given role names already has an AaaAuthorizedRole row. On any
     * exception it logs and returns false, so a failed lookup reads as "not mapped yet" to
     * mapBitLockerRolesToAuthorizedRole.
     */
    public boolean isRoleAlreadyExist(final List roleNames) {
        String sourceMethod = "removeBitLockerRoles";
        try {
            final List<Long> aaaRoleIDs = SoMUserHandler.getRoleIdsFromRoleName(roleNames);
            Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), aaaRoleIDs.toArray(), QueryConstants.IN);
            final DataObject dataObject = BLMSyMUtil.getPersistence().get("AaaAuthorizedRole", criteria);
            return !dataObject.isEmpty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while check BitLocker roles already exist AAAAUTHORIZEDROLES", ex);
        }
        return false;
    }

    /**
     * Maps a built-in role name to the BitLocker roles it carries. "Administrator" or "Summary
     * Server Admin" gives all four roles, "Technician" gives Write and Read, "Guest" gives Read
     * only, and any other name gives an empty list. Passing null throws NullPointerException,
     * since switching on a null String does so.
     */
    public List<String> getBLMRoles(final String role) {
        ArrayList<String> blmRoles = new ArrayList<>();
        switch (role) {
            // There are no break statements until the last case, so each case falls through and
            // higher roles collect every role of the lower ones.
            case "Administrator":
            case "Summary Server Admin":
                blmRoles.add("DataEncryption_Admin");
                blmRoles.add("DataEncryptionRecoveryKey_Admin");
            case "Technician":
                blmRoles.add("DataEncryption_Write");
            case "Guest":
                blmRoles.add("DataEncryption_Read");
                break;
        }
        return blmRoles;
    }
    
        /**
         * For each workflow name, looks up its scheduler names and sets each one's state to
         * dcStatus (true enables, false suspends). An empty scheduler list leaves that workflow
         * untouched, and exceptions propagate to updateBitlockerStatus.
         */
        private void changeSchedulerState(List<String> taskNames, boolean dcStatus) {
        String sourceMethod="changeSchedulerState";
        logger.info(sourceClass + " : " + sourceMethod + "::" +"invoked");
        for (String taskName : taskNames
        ) {
            List schedulerList = BLMApiFactoryProvider.getBLMMetaDataApi().getSchedulerList(taskName);
            logger.log(Level.FINEST, " {0} : {1} :: SuspendScheduler invoked.. taskName->{2}, scheduler list-{3} ",
                            new Object[]{BLMServiceUtil.sourceClass, sourceMethod, taskName, schedulerList});
            for (Object scheduler : schedulerList
            ) {
                // String.valueOf accepts whatever element type the metadata API returns in its raw
                // list.
                String schedulerName = String.valueOf(scheduler);
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(dcStatus, schedulerName);
            }
        }
    }
    /**
     * Runs the per-customer regeneration for every customer ID above 0 and skips null or
     * non-positive IDs. The return value is the result of the last customer processed, so a
     * failure for an earlier customer is only logged. With no valid customers the method returns
     * true.
     */
    public static boolean regeneratePolicyAndCollections() {
        String sourceMethod = "regeneratePolicyAndCollections";

        logger.info(sourceClass + " : " + sourceMethod + " invoked ");

        boolean isUpdate = true;
        List<Long> customerList = SMPDataProviderUtil.getCustomerList();

        for(Long customerID : customerList){
            if(customerID != null && customerID > 0) {
                isUpdate = BLMServiceUtil.regeneratePolicyAndCollections(customerID);
                if (!isUpdate) {
                    logger.log(Level.SEVERE, "{0} : {1} :: Exception while regeneration the file for customerID {2}",
                            new Object[]{BLMServiceUtil.sourceClass, sourceMethod, customerID});
                }
            }
        }
        return isUpdate;
    }
    /**
     * Regenerates the policy JSON for each enabled BitLocker policy of one customer. For the
     * collections tied to those policies, it bumps their versions and regenerates their XML, then
     * rebuilds the BLM metadata for each collection. Last, it rebuilds the customer's policy meta
     * JSON. Returns false for a null or non-positive customer ID or on any exception, which leaves
     * whatever steps already ran in place.
     */
    public static boolean regeneratePolicyAndCollections(Long customerID) {
        String sourceMethod = "regeneratePolicyAndCollections";
        logger.info(sourceClass + " : " + sourceMethod + " invoked " + customerID);
        List<Long> policyIDs = new ArrayList<>();
        boolean isUpdate = false;
        try {
            if(customerID != null && customerID > 0) {
                List<Properties> propertiesList = SMPPolicyDataProvider.getInstance().getAllPolicies(null, "BitLocker", customerID, null, 0, 0);
                logger.log(Level.INFO, "{0} : {1} :: PolicyCount:{2}",
                        new Object[]{BLMServiceUtil.sourceClass, sourceMethod, propertiesList.size()});
                for (Properties policy : propertiesList) {
                    // Boolean.parseBoolean counts only "true" (ignoring case) as enabled; a policy
                    // without a "status" key throws here and fails the whole customer.
                    if (Boolean.parseBoolean(policy.get("status").toString())) {
                        logger.log(Level.INFO, "{0} : {1} :: PolicyId:{2}",
                                new Object[]{BLMServiceUtil.sourceClass, sourceMethod, policy.get("policyID")});
                        Long policyID = Long.parseLong(policy.get("policyID").toString());
                        BitLockerBeanUtil.getInstance().generateBitLockerPolicyJSON(policyID, customerID);
                        policyIDs.add(policyID);
                    }
                }
                // With no enabled policies the collection step is skipped, but the meta JSON below
                // is still regenerated.
                if (!policyIDs.isEmpty()) {
                    ArrayList<Long> collectionIds = new ArrayList<>(SMPPolicyDataProvider.getInstance().getCollectionAssociatedToPolicy(policyIDs, false).keySet());
                    logger.log(Level.INFO, "{0} : {1} :: Collection IDs:{2}",
                            new Object[]{BLMServiceUtil.sourceClass, sourceMethod, collectionIds});
                    ConfigHandlerCore configHandlerCore = new ConfigHandlerCore();
                    // Collection versions and XML are updated before the per-collection BLM
                    // metadata is generated, which keeps the two in step for each collection.
                    configHandlerCore.updateVersionsAndGenerateXml(collectionIds);
                    for (Long colId : collectionIds) {
                        BLMConfigHandler.getInstance().generateBLMMetaData(colId, customerID);
                    }
                }
                BitLockerBeanUtil.getInstance().generateBitLockerPolicyMetaJSON(customerID);
                logger.log(Level.FINEST, "{0} : {1} :: Collection version update and xml file generation", new Object[]{BLMServiceUtil.sourceClass, sourceMethod});
                isUpdate=true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception while regeneratePolicyAndCollections method invokation : {2}", new Object[]{BLMServiceUtil.sourceClass, sourceMethod, e});
            isUpdate = false;
        }
        return isUpdate;
    }

    /**
     * Resets key-protector settings on every BitLockerMgmtPolicy row joined to a Policy row, in
     * two passes split by MACHINES_WITHOUT_TPM. Rows with true get TPM for TPM machines and
     * PASSPHRASE for machines without TPM. Rows with false get TPM and NONE. Returns false if
     * either update throws.
     */
    public static boolean updateProtectors() {
        String sourceMethod = "updateProtectors";
        logger.info(sourceClass + " : " + sourceMethod + " invoked");
        UpdateQuery updateQuery;
        try {
            updateQuery = new UpdateQueryImpl("BitLockerMgmtPolicy");
            updateQuery.addJoin(new Join("BitLockerMgmtPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            updateQuery.setCriteria(new Criteria(Column.getColumn("BitLockerMgmtPolicy", "MACHINES_WITHOUT_TPM"), true, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("KPT_WITH_TPM", BLMDataDictConstants.SupportedKeyProtectorType.TPM.getSupportedKeyProtectorTypeId());
            updateQuery.setUpdateColumn("KPT_WITHOUT_TPM", BLMDataDictConstants.SupportedKeyProtectorType.PASSPHRASE.getSupportedKeyProtectorTypeId());
            BLMSyMUtil.getPersistence().update(updateQuery);

            updateQuery = new UpdateQueryImpl("BitLockerMgmtPolicy");
            updateQuery.addJoin(new Join("BitLockerMgmtPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            updateQuery.setCriteria(new Criteria(Column.getColumn("BitLockerMgmtPolicy", "MACHINES_WITHOUT_TPM"), false, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("KPT_WITH_TPM", BLMDataDictConstants.SupportedKeyProtectorType.TPM.getSupportedKeyProtectorTypeId());
            updateQuery.setUpdateColumn("KPT_WITHOUT_TPM", BLMDataDictConstants.SupportedKeyProtectorType.NONE.getSupportedKeyProtectorTypeId());
            BLMSyMUtil.getPersistence().update(updateQuery);

            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} : {1} :: Exception while updateProtectors method invokation : {2}", new Object[]{BLMServiceUtil.sourceClass, sourceMethod, e});
            return false;
        }
    }

    /**
     * Flips the stored SEARCH_VALUE of criteria columns that belong to the BLMTPMDetail table. A
     * row holding 0 is set to "true" in the first pass, and a row holding 1 is set to "false" in
     * the second. The second pass reuses the same query object with a new value and criteria, and
     * the method returns false on any exception.
     */
    public static boolean updateBLMTPMFilter() {
        try {
            logger.info(sourceClass + " : updateBLMTPMFilter invoked");
            Criteria criteria = new Criteria(Column.getColumn("CRColumns", "TABLE_NAME"), "BLMTPMDetail", QueryConstants.EQUAL);
            UpdateQuery columnUpdateQuery = new UpdateQueryImpl("CriteriaColumnDetails");
            columnUpdateQuery.addJoin(new Join("CriteriaColumnDetails", "CRColumns",
                    new String[]{"COLUMN_ID"},
                    new String[]{"COLUMN_ID"},
                    Join.INNER_JOIN));
            columnUpdateQuery.setUpdateColumn("SEARCH_VALUE", "true");
            columnUpdateQuery.setCriteria(criteria.and(Column.getColumn("CriteriaColumnDetails", "SEARCH_VALUE"), 0, QueryConstants.EQUAL));

            BLMSyMUtil.getPersistence().update(columnUpdateQuery);

            // This runs after the first update: rows just rewritten to "true" no longer equal 1,
            // so they are not caught by this pass.
            columnUpdateQuery.setUpdateColumn("SEARCH_VALUE", "false");
            columnUpdateQuery.setCriteria(criteria.and(Column.getColumn("CriteriaColumnDetails", "SEARCH_VALUE"), 1, QueryConstants.EQUAL));

            BLMSyMUtil.getPersistence().update(columnUpdateQuery);

            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} : Error occurred during updateBLMTPMFilter :: Exception is :: {1}", new Object[]{BLMServiceUtil.sourceClass, e});
            return false;
        }
    }

    /**
     * Adds 1000 to MODIFIED_TIME of every non-deleted BitLocker policy whose STATUS is 2, computed
     * in the database, so each row moves by the same amount and keeps its relative order (5000
     * becomes 6000). Returns false on any exception.
     */
    public static boolean updateBLMPolicyListModifyTime() {
        logger.info(sourceClass + " : updateBLMPolicyListModifyTime invoked");
        UpdateQuery updateQuery = null;
        try {
            updateQuery = new UpdateQueryImpl("Policy");
            Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, QueryConstants.EQUAL));
            updateQuery.setCriteria(criteria);
            // The new value is built as a column expression (MODIFIED_TIME + 1000) rather than a
            // literal, so no row value is read into Java first.
            Column modifyTime = Column.createOperation(Operation.operationType.ADD, Column.getColumn("Policy", "MODIFIED_TIME"), 1000L);
            modifyTime.setType(-5);
            updateQuery.setUpdateColumn("MODIFIED_TIME",modifyTime);
            BLMSyMUtil.getPersistence().update(updateQuery);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} : Exception while updateBLMPolicyListModifyTime method : {1}", new Object[] {sourceClass, e} );
            return false;
        }
    }

    /**
     * Queues BitlockerMeTrackTask on the "bitlockerPool" pool to run asynchronously, carrying the
     * given view name in its task properties.
     */
    public static void invokeBLMReportUsageUpdation(String viewName){
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName","BitlockerMeTrackTask");
        // 600000 ms is 10 minutes, so the task is due ten minutes after the current clock reading.
        taskInfoMap.put("schedulerTime", System.currentTimeMillis()+600000L);
        taskInfoMap.put("poolName","bitlockerPool");
        Properties taskProp = new Properties();
        taskProp.put("taskName", "BitlockerMeTrackTask");
        taskProp.put("ViewName", viewName);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(BitlockerMeTrackTask.class.getCanonicalName(),taskInfoMap,taskProp);
    }

    /**
     * Creates the one-time BitLockerDecryptAllEncKeyTask scheduler due 90 days from now at the
     * current time of day. It returns early when a scheduler by that name already exists, so
     * repeated calls don't recreate it once it is there. Creation failures are logged and
     * swallowed.
     */
    public void createBitLockerDecryptOneTimeTask()
    {
        String sourceMethod = "createBitLockerDecryptOneTimeTask";
        logger.log(Level.INFO, BLMServiceUtil.sourceClass, sourceMethod);
        if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("BitLockerDecryptAllEncKeyTask")) {
            logger.logp(Level.INFO, BLMServiceUtil.sourceClass, sourceMethod, " {0} scheduler  already created", new Object[]{"BitLockerDecryptAllEncKeyTask"});
            return;
        }

        try
        {
            logger.logp(Level.INFO, BLMServiceUtil.sourceClass, sourceMethod, "going to create :: {0} scheduler", new Object[]{"BitLockerDecryptAllEncKeyTask"});
            HashMap<String, Object> schedulerProps = new HashMap<>();
            Calendar calendar = Calendar.getInstance();
            // Only the date is shifted. If this is called at 14:05:00, the task is set for
            // 14:05:00 on the day 90 days later.
            calendar.add(Calendar.DATE, 90);
            // The time comes from a fresh Calendar, not the shifted one; both read the current
            // moment, so the time of day is the same.
            String scheduledTime = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
            String scheduledDate = new SimpleDateFormat("MM-dd-yyyy").format(calendar.getTime());
            logger.logp(Level.INFO, BLMServiceUtil.sourceClass, sourceMethod, "createOneTimeScheduler ::  scheduledDate: {0} and scheduledTime :: {1}", new Object[]{scheduledDate, scheduledTime});
            schedulerProps.put("workEngineId", "BitLockerDecryptAllEncKeyTask");
            schedulerProps.put("workflowName", "BitLockerDecryptAllEncKeyTask");
            schedulerProps.put("schedulerName", "BitLockerDecryptAllEncKeyTask");
            schedulerProps.put("taskName", "BitLockerDecryptAllEncKeyTask");
            schedulerProps.put("className", BitLockerDecryptAllEncKeyTask.class.getName());
            schedulerProps.put("operationType", String.valueOf(10506));
            schedulerProps.put("description", "BitLocker Decrypt All Encrypted Key Task ******* Completion");
            schedulerProps.put("schType", "Once");
            schedulerProps.put("time", scheduledTime);
            schedulerProps.put("date", scheduledDate);
            schedulerProps.put("skip_missed_schedule", "false");
            schedulerProps.put("schedStatus", Boolean.TRUE);
            // The JVM default time zone is used unless CustomerInfoUtil.isSAS() is true, in which
            // case the user's time zone replaces it and is also stored as taskTimeZone.
            String timezone = TimeZone.getDefault().getID();

            if (CustomerInfoUtil.isSAS()) {
                timezone = BLMSyMUtil.getUserTimeZoneID();
                schedulerProps.put("taskTimeZone", timezone);
            }
            schedulerProps.put("timezone", timezone);

            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            logger.logp(Level.INFO, BLMServiceUtil.sourceClass, sourceMethod, "Created BitLockerDecryptAllEncKeyTask scheduler.");
        }
        catch (Exception ex)
        {
            logger.logp(Level.SEVERE, BLMServiceUtil.sourceClass, sourceMethod, "Exception while creating scheduler for BitLockerDecryptAllEncKeyTask::", ex);
        }
    }

    /**
     * Grants the module resolved from pattern "UMModule:UM_MODULE_ID:98" to every role that
     * already relates to the module from pattern "UMModule:UM_MODULE_ID:83". The roles from
     * patterns ":1", ":12" and ":13" are excluded, and so is ":8" for MSP. All new relation rows
     * are added in one DataAccess.add call. Any exception is wrapped and rethrown.
     */
    public static void mapBLMRecKeyRoleModuleMapping() throws Exception{
       logger.log(Level.INFO,"Entering into mapUMRoleModuleMapping()");
       try {
             ArrayList criteriaModule = new ArrayList();
             // IDs are looked up from UVHValues patterns instead of being written in, because the
             // stored IDs are generated values; getUVHValue throws if a pattern cannot be
             // resolved.
             criteriaModule.add((getUVHValue("UMModule:UM_MODULE_ID:83")));
             ArrayList criteriaRole = new ArrayList();
          
          criteriaRole.add(getUVHValue("UMRole:UM_ROLE_ID:1"));
                criteriaRole.add(getUVHValue("UMRole:UM_ROLE_ID:12"));
                criteriaRole.add(getUVHValue("UMRole:UM_ROLE_ID:13"));
           // In MSP setups the role from pattern ":8" is also left out of the new mapping.
           if (CustomerInfoUtil.getInstance().isMSP()) {
                criteriaRole.add(getUVHValue("UMRole:UM_ROLE_ID:8"));  
           }
             SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("UMRoleModuleRelation"));
             selectQuery.addSelectColumn(new Column("UMRoleModuleRelation", "UM_MODULE_ID"));
             selectQuery.addSelectColumn(new Column("UMRoleModuleRelation", "UM_ROLE_ID"));

          Criteria criteria= new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"), criteriaModule.toArray() ,QueryConstants.IN);
             Criteria excludedRoleCriteria = new Criteria (Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), criteriaRole.toArray(),QueryConstants.NOT_IN);                     
             criteria = criteria.and(excludedRoleCriteria);
          selectQuery.setCriteria(criteria); 
          DataObject dobj = DataAccess.get(selectQuery);
          WritableDataObject writeObj = new WritableDataObject();
          Iterator itr = dobj.getRows("UMRoleModuleRelation");
          while (itr.hasNext()) {
                Row umRoleModuleRow = (Row) itr.next();
                if (umRoleModuleRow != null) {
                      Long roleID = (Long) umRoleModuleRow.get("UM_ROLE_ID");
                      Row umRoleRow = new Row("UMRoleModuleRelation");
                      umRoleRow.set("UM_ROLE_ID", roleID);
                      // The target module ID is fetched again for every row, so a large result
                      // means one UVHValues query per role.
                      umRoleRow.set("UM_MODULE_ID", getUVHValue("UMModule:UM_MODULE_ID:98"));
                      writeObj.addRow(umRoleRow);
                   }
             }
             DataAccess.add(writeObj);
             logger.log(Level.INFO,"Successfully UMROLEMODULERELATION is mapped  ");

       } catch (Exception ex) {
          throw new Exception("Exception in UMROLEMODULERELATION", ex);
       }
    }
    
   
   /**
    * Returns the GENVALUES of the UVHValues row whose PATTERN exactly equals the argument, taking
    * the first row if there are several. Any failure, including a missing row, is rethrown as
    * DataAccessException.
    */
   public static Long getUVHValue(String uvhPattern) throws DataAccessException {
       Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhPattern, QueryConstants.EQUAL);
       DataObject dobj = null;
       Long uvhValue = 0L;
       try {
           dobj = DataAccess.get("UVHValues", criteria);
           Row uvhRow = dobj.getFirstRow("UVHValues");
           uvhValue =(Long) uvhRow.get("GENVALUES");
           logger.log(Level.INFO,"UVHPattern:: {0} , UVHVALUE :: {1}",new Object[]{uvhPattern,uvhValue});
           return uvhValue;
       }
       catch (Exception re) {
           throw new DataAccessException("Exception occured while fetching data object", re);
       }
   }

}
