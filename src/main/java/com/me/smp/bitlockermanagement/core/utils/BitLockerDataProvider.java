package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.bitlockermanagement.api.v1.model.BLMKeyProtectorIdBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyDriveBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyKPTBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyResourceBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryKeyViewBean;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.util.UESParamUtil;
import org.json.JSONException;
import org.json.JSONObject;
import java.sql.Connection;
import java.sql.SQLException;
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

import javax.ws.rs.core.Response;

/**
 * Data access for BitLocker management: policies, drives, recovery keys, TPM and prerequisite
 * details, and the counts behind the dashboard and reports.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

    /**
     * Class name put in front of each log line; each method adds its own label, which in a few
     * methods differs from the method's real name.
     */
    private static String sourceClass = BitLockerDataProvider.class.getName();
    /**
     * Most methods log INFO on entry and SEVERE on failure through this one named logger.
     */
    private static Logger logger = Logger.getLogger("BLMLogger");

    /**
     * Stays null until the first getInstance call sets it.
     */
    private static BitLockerDataProvider bitLockerDataProvider = null;

    /**
     * Private, so getInstance is the only way to obtain the shared object.
     */
    private BitLockerDataProvider() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static IBitLockerDataProvider getInstance() {
        if(bitLockerDataProvider == null) {
            bitLockerDataProvider = new BitLockerDataProvider();
        }
        return bitLockerDataProvider;
    }

    /**
     * Creates or updates a BitLocker policy and returns its POLICY_ID. On modify it loads the
     * Policy row joined to its settings and customer mapping, refuses a missing, deleted or
     * foreign policy with RESOURCE_NOT_AVAILABLE, and for non-admins refuses with 401 a published
     * policy or one created by someone else; it then rewrites both rows and saves them. On create
     * it builds the Policy row, the settings row and the customer mapping in one DataObject and
     * adds them together. The caller's Properties is changed: modifiedTime, isModify and, on
     * create, policyId are put into it.
     */
    @Override
    public Long addBitlocker(Properties bitLockerPolicyBean, Boolean isModify, Long customerId, boolean isAdmin) throws DataAccessException, DCAPIException {
        String sourceMethod = "addBitlocker";
        Long policyId = 0L;
        DataObject policyDO = null;
        Criteria criteria = null;
        Row bitLockerPolicyRow;
        String baseTable = "Policy";
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            policyDO = DataAccess.constructDataObject();
            // One timestamp serves as MODIFIED_TIME and, on create, also as CREATED_TIME, so a new
            // policy starts with both equal.
            long currentTime = System.currentTimeMillis();
            bitLockerPolicyBean.put("modifiedTime", currentTime);
            // Stored in the bean so setPolicyRow and getBitLockerPolicyRow can choose between
            // create and modify behaviour without an extra argument.
            bitLockerPolicyBean.put("isModify",isModify);
            if(isModify) {
                logger.log(Level.FINEST,"{0} : {1} :: bitlocker policy data update", new Object[]{sourceClass, sourceMethod});
                // Both child tables are inner-joined, so a policy lacking its BitLocker settings
                // row or its customer mapping is reported as not found.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "BitLockerMgmtPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addJoin(new Join(baseTable, "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addSelectColumn(new Column(null, "*"));
                // All three conditions must hold: a deleted policy, or one owned by another
                // customer, gives an empty result and the RESOURCE_NOT_AVAILABLE error below
                // instead of being updated.
                criteria = new Criteria(new Column(baseTable, "POLICY_ID"), bitLockerPolicyBean.get("policyID"), 0);
                criteria = criteria.and(new Criteria(new Column(baseTable, "IS_DELETED"), false, 0));
                criteria = criteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, 0));
                selectQuery.setCriteria(criteria);
                policyDO = BLMSyMUtil.getPersistence().get(selectQuery);
                if (policyDO == null || policyDO.isEmpty()) {
                    logger.log(Level.WARNING, "{0} : {1} :: Provided policyID fetches no record", new Object[]{sourceClass, sourceMethod});
                    throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "Invalid PolicyID", new String[]{});
                }
                Row policyRow = policyDO.getRow(baseTable);
                // Admins skip both ownership checks. Other users are refused when the stored
                // STATUS is 2, even for their own policy, and otherwise when CREATED_BY differs
                // from the bean's modifiedUserID; both refusals raise 401 before anything is
                // written.
                if (!isAdmin) {
                    if (policyRow.get("STATUS").equals(2)) {//if the policy is already Published
                        logger.log(Level.WARNING, "{0} : {1} :: PolicyID:  {2} You don't have access to the selected policy as it is published", new Object[]{sourceClass, sourceMethod, policyRow.get("POLICY_ID")});
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, 401L, "You don't have access to the selected policy", new String[0]);
                    } else if (!policyRow.get("CREATED_BY").equals(bitLockerPolicyBean.get("modifiedUserID"))) {
                        logger.log(Level.WARNING, "{0} : {1} :: PolicyID:  {2} You don't have access to the selected policy", new Object[]{sourceClass, sourceMethod, policyRow.get("POLICY_ID")});
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, 401L, "You don't have access to the selected policy", new String[0]);
                    }
                }
                // setPolicyRow sees isModify true here, so it overwrites name, description, type,
                // status and platform and raises POLICY_VERSION by one, for example from 3 to 4,
                // while CREATED_TIME and CREATED_BY stay as stored.
                policyDO.updateRow(setPolicyRow(policyRow, bitLockerPolicyBean));

                // The settings row comes from the same joined fetch; with isModify true,
                // getBitLockerPolicyRow keeps its stored POLICY_ID and replaces every setting
                // column.
                bitLockerPolicyRow = policyDO.getRow("BitLockerMgmtPolicy");
                policyDO.updateRow(getBitLockerPolicyRow(bitLockerPolicyBean, bitLockerPolicyRow));
                // One update call saves both changed rows; the id is then read from the DataObject
                // it returns.
                policyDO = BLMSyMUtil.getPersistence().update(policyDO);

                policyId = (Long) policyDO.getFirstRow(baseTable).get("POLICY_ID");
                logger.log(Level.FINEST,"{0} : {1} :: bitlocker policy data update completed", new Object[]{sourceClass, sourceMethod});
            } else {
                logger.log(Level.FINEST,"{0} : {1} :: create bitlocker policy data", new Object[]{sourceClass, sourceMethod});
                // A new Policy row: setPolicyRow stamps CREATED_TIME and CREATED_BY because
                // isModify is false, and does not set POLICY_VERSION.
                Row policyRow = new Row(baseTable);
                policyDO.addRow(setPolicyRow(policyRow, bitLockerPolicyBean));
                bitLockerPolicyRow = new Row("BitLockerMgmtPolicy");
                // The value the new Policy row holds for POLICY_ID at this point is copied into
                // the bean under policyId, so getBitLockerPolicyRow can link the settings row to
                // it before anything is saved.
                bitLockerPolicyBean.put("policyId",policyRow.get("POLICY_ID"));
                policyDO.addRow(getBitLockerPolicyRow(bitLockerPolicyBean, bitLockerPolicyRow));
            }
            // Only a new policy gets a customer mapping; on modify the mapping already exists,
            // because the fetch above required it.
            if(!isModify) {
                // Policy to Customer Relation mapping
                Row policyToCustomerRelROW = new Row("PolicyToCustomerRel");
                policyToCustomerRelROW.set("CUSTOMER_ID", customerId);
                // Taken from the settings row, which got it from the bean, so the Policy, settings
                // and mapping rows all carry the same POLICY_ID inside the one DataObject.
                policyToCustomerRelROW.set("POLICY_ID", bitLockerPolicyRow.get("POLICY_ID"));
                policyDO.addRow(policyToCustomerRelROW);
                // All three new rows are added in one call; the returned DataObject holds the
                // stored values.
                policyDO = BLMSyMUtil.getPersistence().add(policyDO);
            }
            logger.log(Level.FINEST, "{0} : {1} :: policy to customer relation mapping", new Object[]{sourceClass, sourceMethod});
            // On create the id is read again from the returned DataObject so the caller gets the
            // stored POLICY_ID; on modify the id read after the update is kept.
            policyId = isModify ? policyId : (Long)policyDO.getRow(baseTable).get("POLICY_ID");
        } catch (DataAccessException e) {
            // Only persistence errors are caught, logged and rethrown; the DCAPIException raised
            // for a missing policy or refused access passes straight through.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return policyId;
    }

    /**
     * Copies the shared policy columns from the bean keys policyName, description, policyType,
     * modifiedTime, modifiedUserID, actionType and platformID onto the given row and returns that
     * same row. A key missing from the bean gives null from Properties.get, which is passed to set
     * as is. When isModify is absent from the bean, neither the creation stamps nor the version
     * increase happen.
     */
    private Row setPolicyRow(Row policyRow, Properties properties) {
        String sourceMethod = "setPolicyRow";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            policyRow.set("POLICY_NAME", properties.get("policyName"));
            policyRow.set("DESCRIPTION", properties.get("description"));
            policyRow.set("POLICY_TYPE", properties.get("policyType"));
            policyRow.set("MODIFIED_TIME", properties.get("modifiedTime"));
            policyRow.set("MODIFIED_BY", properties.get("modifiedUserID"));
            // The bean's actionType becomes STATUS; addBitlocker later treats a stored STATUS of 2
            // as published and blocks changes by non-admin users.
            policyRow.set("STATUS", properties.get("actionType"));
            policyRow.set("PLATFORM_ID", properties.get("platformID"));
            if (properties.get("isModify") != null) {
                // isModify false marks a new policy: its creation time is the modification time
                // addBitlocker set, and its creator comes from createdUserID.
                if (!(Boolean) properties.get("isModify")) {
                    policyRow.set("CREATED_TIME", properties.get("modifiedTime"));
                    policyRow.set("CREATED_BY", properties.get("createdUserID"));
                } else {
                    // Reads the current version through its text form so any numeric type works; a
                    // stored version of 3 is written back as 4. A row with no stored version turns
                    // into the text null, which cannot be parsed and throws here.
                    policyRow.set("POLICY_VERSION", 1L + Long.parseLong(policyRow.get("POLICY_VERSION") + ""));
                }
            }
        } catch (Exception e) {
            // The method declares no checked exceptions, so only unchecked ones such as a
            // ClassCastException reach this handler; they are logged and rethrown unchanged.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return policyRow;
    }

    /**
     * Fills a BitLockerMgmtPolicy row from the bean's BitLocker keys and returns the same row.
     * POLICY_ID is written only for a new policy whose bean carries policyId, which addBitlocker
     * copies from the new Policy row; on modify the loaded row keeps its existing link.
     */
    private Row getBitLockerPolicyRow(Properties bitLockerPolicyBean, Row bitLockerPolicyRow) {
        String sourceMethod = "getBitLockerPolicyRow";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            // isModify must be a Boolean when present; a value of another type fails the cast.
            if(bitLockerPolicyBean.get("isModify") != null && !((Boolean) bitLockerPolicyBean.get("isModify"))) {
                if(bitLockerPolicyBean.get("policyId") != null) {
                    bitLockerPolicyRow.set("POLICY_ID", bitLockerPolicyBean.get("policyId"));
                }
            }
            bitLockerPolicyRow.set("ACTION", bitLockerPolicyBean.get("action"));
            // driveTypeID is stored as the DRIVE_TYPE bit mask that getBitlockerPolicy later
            // splits into the list of selected drive type ids.
            bitLockerPolicyRow.set("DRIVE_TYPE", bitLockerPolicyBean.get("driveTypeID"));
            bitLockerPolicyRow.set("ENCRYPTION_LEVEL", bitLockerPolicyBean.get("encryptionLevel"));
            bitLockerPolicyRow.set("DOMAIN_CONTROLLER_SYNC", bitLockerPolicyBean.get("isDomainControllerSyncEnabled"));
            bitLockerPolicyRow.set("TPM_WITH_PIN", bitLockerPolicyBean.get("isTPMWithPinEnabled"));
            bitLockerPolicyRow.set("MACHINES_WITHOUT_TPM", bitLockerPolicyBean.get("isMachineWithoutTPMEnabled"));
            bitLockerPolicyRow.set("PASSWORD_GRACE_PERIOD", bitLockerPolicyBean.get("passwordGracePeriod"));
            bitLockerPolicyRow.set("REC_KEY_EXPIRY_PERIOD", bitLockerPolicyBean.get("recoveryKeyExpiryPeriod"));
            bitLockerPolicyRow.set("IS_ROTATE_REC_KEY_ENABLED", bitLockerPolicyBean.get("isRotationPeriodEnabled"));
            // Key protector type for machines with a TPM, and on the next line for machines
            // without one; getAssociatedPolicyCount and getPolicyCountByStatus filter on
            // KPT_WITH_TPM.
            bitLockerPolicyRow.set("KPT_WITH_TPM",bitLockerPolicyBean.get("withTPMkptID"));
            bitLockerPolicyRow.set("KPT_WITHOUT_TPM",bitLockerPolicyBean.get("withoutTPMkptID"));
            bitLockerPolicyRow.set("ENCRYPT_ID_WIN10_AND_ABOVE",bitLockerPolicyBean.get("encryptWin10AndAboveId"));
            bitLockerPolicyRow.set("ENCRYPT_ID_WIN8_1_AND_BELOW",bitLockerPolicyBean.get("encryptWin8_1AndBelowId"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Unable to fetch BitLockerPolicyRow : ", e);
            throw e;
        }
        return bitLockerPolicyRow;
    }

    /**
     * Changes only the name and description of an existing Policy row and returns the bean's
     * policyID, or 0 when no row has that id. The lookup uses POLICY_ID alone, with no customer,
     * type or deletion filter, and the whole DataObject is saved with one update call. Persistence
     * errors are logged and rethrown.
     */
    @Override
    public Long updateBitLockerPolicySummary(Properties bitLockerPolicyBean) throws DataAccessException {
        // The log label differs from the method name; search the logs for
        // updateDevicePolicySummary.
        String sourceMethod = "updateDevicePolicySummary";
        Long policyID = 0l;
        try{
            logger.info(sourceClass + " : "+sourceMethod + ":: invoked");
            DataObject data = BLMSyMUtil.getPersistence().get("Policy", new Criteria(Column.getColumn("Policy", "POLICY_ID"), bitLockerPolicyBean.get("policyID"), 0));
            if(!data.isEmpty()){
                Row policyObj = data.getFirstRow("Policy");
                // The name changes only for a non-blank value, so an empty or missing name in the
                // bean keeps the stored one.
                if (bitLockerPolicyBean.get("policyName") != null && !(bitLockerPolicyBean.get("policyName").toString().trim()).isEmpty()) {
                    policyObj.set("POLICY_NAME", bitLockerPolicyBean.get("policyName"));
                }
                // DESCRIPTION is always written with whatever the bean holds, null included.
                policyObj.set("DESCRIPTION", bitLockerPolicyBean.get("description"));
                data.updateRow(policyObj);
                BLMSyMUtil.getPersistence().update(data);
                // Returns the bean's own id, which must be a Long for this cast.
                policyID = (Long) bitLockerPolicyBean.get("policyID");
            }
        }
        catch (DataAccessException e){
            logger.log(java.util.logging.Level.SEVERE, "Exception : ", e);
            throw e;
        }
        return policyID;
    }

    /**
     * Loads the BitLocker policies of one customer, joining Policy to BitLockerMgmtPolicy and
     * PolicyToCustomerRel with inner joins, so a policy missing either row is left out. Deleted
     * and unpublished policies are not filtered out here. Any error is logged and null is
     * returned.
     */
    @Override
    public DataObject getBitLockerPolicyDataFromDB(List<Long> policyIDs, Long customerID) {
        String sourceMethod = "getBitLockerPolicyDataFromDB";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
            selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
			selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            Criteria cr = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0);
            // An empty list means every BitLocker policy of the customer; a null list fails on
            // size() and, like any error here, makes the method return null.
            if (policyIDs.size() > 0) {
                cr = cr.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDs.toArray(), 8));
            }
			cr = cr.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
            selectQuery.setCriteria(cr);

            // The columns selected here are exactly those getBitlockerPolicy copies into its
            // Properties view.
            selectQuery.addSelectColumn(Column.getColumn("Policy", "*"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "BITLOCKER_POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "ACTION"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "DRIVE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "ENCRYPTION_LEVEL"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "DOMAIN_CONTROLLER_SYNC"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "TPM_WITH_PIN"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "MACHINES_WITHOUT_TPM"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "PASSWORD_GRACE_PERIOD"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "REC_KEY_EXPIRY_PERIOD"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "IS_ROTATE_REC_KEY_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "KPT_WITH_TPM"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "KPT_WITHOUT_TPM"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "ENCRYPT_ID_WIN10_AND_ABOVE"));
            selectQuery.addSelectColumn(Column.getColumn("BitLockerMgmtPolicy", "ENCRYPT_ID_WIN8_1_AND_BELOW"));
            dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return dataObject;
    }

    /**
     * Builds the flat Properties view of one policy, using the same keys addBitlocker reads:
     * Policy columns, display names of creator and modifier, the BitLocker settings, and
     * selectedDriveType, the drive type ids decoded from the DRIVE_TYPE bit mask. The fetch goes
     * through getBitLockerPolicyDataFromDB, so only a policy of the given customer is found.
     * Errors are never thrown to the caller.
     */
    @Override
    public Properties getBitlockerPolicy(Long policyID, Long customerID) {
        String sourceMethod = "getBitlockerPolicy";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invokedfor policyID: {2}", new Object[]{sourceClass,sourceMethod, policyID});
        Properties bitLockerPolicyBean = null;
        // Filled by the mask decoding below and stored in the bean as selectedDriveType.
        List<Integer> selectedDriveType = new ArrayList<>();
        try {
            List<Long> policyIDs = new ArrayList<>();
            policyIDs.add(policyID);
            // A null result from the fetch, after an error there, fails on isEmpty and ends in the
            // catch below.
            DataObject policyDO = getBitLockerPolicyDataFromDB(policyIDs,customerID);
            if (!policyDO.isEmpty()) {
                // Known drive type ids taken from the drive type enum, used to decode the
                // DRIVE_TYPE mask.
                HashMap<Integer, String> bitLockerDrives = getBitlockerDrives();
                bitLockerPolicyBean = new Properties() { // null columns (e.g. no description) are left out: Properties.put throws on null
                    @Override public synchronized Object put(Object key, Object value) { return value == null ? null : super.put(key, value); } };

                Row policyRow = policyDO.getFirstRow("Policy");
                // Fixed values, not read from the database: autorunEnabled is 0 and
                // isMultiConfigurationEnabled false for every policy.
                bitLockerPolicyBean.put("autorunEnabled",0);
                bitLockerPolicyBean.put("isMultiConfigurationEnabled", Boolean.FALSE);
                bitLockerPolicyBean.put("description", policyRow.get("DESCRIPTION"));
                bitLockerPolicyBean.put("policyID", policyRow.get("POLICY_ID"));
                bitLockerPolicyBean.put("policyName", policyRow.get("POLICY_NAME"));
                bitLockerPolicyBean.put("createdTime", policyRow.get("CREATED_TIME"));
                bitLockerPolicyBean.put("modifiedTime", policyRow.get("MODIFIED_TIME"));
                bitLockerPolicyBean.put("policyType", policyRow.get("POLICY_TYPE"));
                bitLockerPolicyBean.put("createdUserID", policyRow.get("CREATED_BY"));
                bitLockerPolicyBean.put("modifiedUserID", policyRow.get("MODIFIED_BY"));
                bitLockerPolicyBean.put("platformID", policyRow.get("PLATFORM_ID"));
                // Creator and modifier ids are turned into display names; both columns must hold
                // Long values for these casts.
                bitLockerPolicyBean.put("createdUser", SMPPolicyDataProvider.getInstance().getAppUserName((Long) policyRow.get("CREATED_BY")));

                bitLockerPolicyBean.put("modifiedUser", SMPPolicyDataProvider.getInstance().getAppUserName((Long) policyRow.get("MODIFIED_BY")));
                bitLockerPolicyBean.put("actionType", policyRow.get("STATUS"));

                // Only the first settings row is read, so the lookup expects a single policy id.
                policyRow = policyDO.getFirstRow("BitLockerMgmtPolicy");
                bitLockerPolicyBean.put("bitLockerPolicyID",policyRow.get("BITLOCKER_POLICY_ID"));
                bitLockerPolicyBean.put("action",policyRow.get("ACTION"));
                // A null DRIVE_TYPE fails when the mask is tested below; the exception is caught
                // and the bean filled so far is returned.
                Integer driveType = (Integer) policyRow.get("DRIVE_TYPE");
                bitLockerPolicyBean.put("driveTypeID",driveType);
                bitLockerPolicyBean.put("encryptionLevel",policyRow.get("ENCRYPTION_LEVEL"));
                bitLockerPolicyBean.put("isDomainControllerSyncEnabled",policyRow.get("DOMAIN_CONTROLLER_SYNC"));
                bitLockerPolicyBean.put("isTPMWithPinEnabled",policyRow.get("TPM_WITH_PIN"));
                bitLockerPolicyBean.put("isMachineWithoutTPMEnabled",policyRow.get("MACHINES_WITHOUT_TPM"));
                bitLockerPolicyBean.put("passwordGracePeriod",policyRow.get("PASSWORD_GRACE_PERIOD"));
                bitLockerPolicyBean.put("recoveryKeyExpiryPeriod",policyRow.get("REC_KEY_EXPIRY_PERIOD"));
                bitLockerPolicyBean.put("isRotationPeriodEnabled",policyRow.get("IS_ROTATE_REC_KEY_ENABLED"));
                bitLockerPolicyBean.put("withTPMkptID",policyRow.get("KPT_WITH_TPM"));
                bitLockerPolicyBean.put("withoutTPMkptID",policyRow.get("KPT_WITHOUT_TPM"));
                bitLockerPolicyBean.put("encryptWin10AndAboveId",policyRow.get("ENCRYPT_ID_WIN10_AND_ABOVE"));
                bitLockerPolicyBean.put("encryptWin8_1AndBelowId",policyRow.get("ENCRYPT_ID_WIN8_1_AND_BELOW"));
                // drive type is a bit mask; collect every known drive whose bits are set
                for (Integer key : bitLockerDrives.keySet()) {
                    // An id is selected when all its bits are in the mask. With a mask of 5 and
                    // known ids 1, 2 and 4: 1 & 5 is 1 and 4 & 5 is 4, so both match, while 2 & 5
                    // is 0 and is skipped. An id of 0 would always match.
                    if ((key & driveType) == key) {
                        selectedDriveType.add(key);
                    }
                }
                // The list order follows the HashMap's key iteration, not the order of the enum.
                bitLockerPolicyBean.put("selectedDriveType", selectedDriveType);
            }
        }catch (Exception e) {
            // Errors are only logged: the caller gets the bean built so far, or an empty one when
            // the policy row was never reached.
            logger.log(java.util.logging.Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        // An unknown or foreign policy id, or an early failure, gives empty Properties instead of
        // null, so callers test for emptiness.
        if(bitLockerPolicyBean == null){ bitLockerPolicyBean = new Properties();}
        return bitLockerPolicyBean;
    }

    /**
     * Finds the policy of the given type that a collection deploys, returning POLICY_ID,
     * POLICY_META_FILE and COLLECTION_ID. Any error is logged and null returned.
     */
    @Override
    public DataObject getPolicyDeployData(Long collectionID, String policyType) {
        String sourceMethod = "getPolicyDeployData";
        String baseTable = "Policy";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject policyDO = null;
        try {

            // Ids below 1 return null at once; a null id fails on unboxing, is caught and also
            // gives null.
            if (collectionID < 1) {
                return null;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            // Path from collection to policy: the collection's config data rows, then their policy
            // links, then Policy, all inner joins.
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(baseTable, "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_ID"));
            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_META_FILE"));
            selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));

            policyDO = BLMSyMUtil.getPersistence().get(selectQuery);

        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
        }
        return policyDO;

    }

    /**
     * Collects, for one custom group, each collection deployed to it through its filter, with the
     * collection's retry and user mapping rows, the policy id and name, the BitLocker settings id
     * and ACTION, and the group's resource id, name and category. Every join is inner, so each of
     * these rows must exist for a collection to appear. Any error is logged and null returned.
     */
    @Override
    public DataObject getBLMPolicyDeployData(String policyType, Long groupID) {
        String sourceMethod = "getBLMPolicyDeployData";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject policyDO = null;
        try {

            // Same guard as getPolicyDeployData: ids below 1, or a null id after the caught
            // unboxing failure, return null.
            if (groupID < 1) {
                return null;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            // The group id is the custom group's RESOURCE_ID, and its Resource row supplies the
            // group NAME.
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            selectQuery.addJoin(new Join("FilterToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            // CollectionRetry and, further down, DCUsersCollectionMapping are inner joins, so a
            // collection missing either row is not returned.
            selectQuery.addJoin(new Join("Collection", "CollectionRetry", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            // The inner join to the settings row keeps only policies that have BitLocker settings
            // and supplies their ACTION.
            selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("Collection", "*"));
            selectQuery.addSelectColumn(new Column("CollectionRetry", "*"));
            selectQuery.addSelectColumn(new Column("DCUsersCollectionMapping", "*"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_NAME"));

            selectQuery.addSelectColumn(new Column("BitLockerMgmtPolicy", "BITLOCKER_POLICY_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerMgmtPolicy", "ACTION"));

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_CATEGORY"));

            policyDO = BLMSyMUtil.getPersistence().get(selectQuery);

        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
        }
        return policyDO;

    }

    /**
     * Maps each drive's DEVICE_ID, as text, to its BLD_ID for one resource, read on a raw
     * connection. Failures are logged and rethrown; the data set and connection are closed in
     * finally either way.
     */
    @Override
    public HashMap<String, Long> getResourceDriveID(Long resourceId) throws QueryConstructionException, SQLException {
        // Log lines of this method carry the label getResourceDriveDetails.
        String sourceMethod = "getResourceDriveDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        HashMap<String, Long> driveHash = new HashMap<>();
        DataSet ds = null;
        Connection con = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BitLockerDrive"));

            sq.setCriteria(new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            sq.addSelectColumn(Column.getColumn("BitLockerDrive", "BLD_ID"));
            sq.addSelectColumn(Column.getColumn("BitLockerDrive", "DEVICE_ID"));

            ds = relAPI.executeQuery(sq, con);
            while (ds.next()) {
                // A null device id becomes the key "null"; if two drives share a device id, the
                // later row's BLD_ID wins.
                driveHash.put(ds.getValue("DEVICE_ID") + "", (Long) ds.getValue("BLD_ID"));
            }
            // Closed early on success; the finally block checks isClosed before closing again.
            ds.close();

        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        } finally {
            try {
                if (ds != null && !ds.isClosed()) {
                    ds.close();
                }
                if (con != null) {
                    con.close();
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + "::  Exception while closing connection  : ", e);
            }
        }
        return driveHash;
    }

    /**
     * Wraps one device id in a list and delegates, so both overloads share the audit-then-delete
     * path.
     */
    @Override
    public void deleteResourceDriveDetails(Long resourceId, String deviceID) throws Exception {
        List deviceIDs = new ArrayList();
        deviceIDs.add(deviceID);
        deleteResourceDriveDetails(resourceId, deviceIDs);
    }

    /**
     * Deletes drives of a resource after saving their recovery key audit data. auditRecoveryKey
     * reads each drive's key rows and returns a map whose dataObject the handler filled; that
     * DataObject is saved first, then every BitLockerDrive row of the resource whose DEVICE_ID is
     * in the list is deleted. The order matters, because the audit data is read from the drive and
     * key rows that the delete removes. When the map or its DataObject is missing nothing is
     * deleted; failures are logged and rethrown.
     */
    @Override
    public void deleteResourceDriveDetails(Long resourceId, List deviceIDs) throws Exception {
        String sourceMethod = "deleteResourceDriveDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject = null;
        HashMap hashMap = null;
        try {
            hashMap = (HashMap) auditRecoveryKey(resourceId, deviceIDs);
            if (hashMap != null && !hashMap.isEmpty()) {
                dataObject = (DataObject) hashMap.get("dataObject");

                if (dataObject != null) {
                    BLMSyMUtil.getPersistence().update(dataObject);
                    Criteria criteria = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    // All listed drives of the resource are removed in one delete call.
                    criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "DEVICE_ID"), deviceIDs.toArray(), QueryConstants.IN));
                    BLMSyMUtil.getPersistence().delete(criteria);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * For each device id of a resource, finds the drive row and its recovery-key protector link,
     * runs getRecoveryDetailsWithVolumeId on one shared connection, and hands the DataSet with a
     * shared DataObject to BitLockerHandler.auditRecoveryAuditDataNew. The key ids in list and the
     * link ids in bld2kptIds from each handler map are gathered over all devices. Failures are
     * logged and rethrown after the data set and connection are closed.
     */
    @Override
    public Map auditRecoveryKey(Long resourceId, List deviceIDs) throws Exception {
        String sourceMethod = "auditRecoveryKey";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        long bldId = 0;
        long bld2kptId = 0;
        // One DataObject is passed to the handler on every pass, so the caller saves the results
        // for all devices together.
        DataObject recoveryKryAuditDO = DataAccess.constructDataObject();
        List recoveryKeyIds = new ArrayList();
        Set bld2kptIds = new HashSet();
        RelationalAPI relApi = RelationalAPI.getInstance();
        Map hashMap = new HashMap();
        Connection conn = null;
        DataSet ds = null;
        try {
            // One connection serves every device's query and is closed in finally.
            conn = relApi.getConnection();

            for (Object deviceID : deviceIDs) {
                // A device with no drive row gives bldId 0, so the protector lookup and the key
                // query then run for id 0.
                bldId = getBldID(resourceId, deviceID);
                // 3 is the recovery key protector type
                bld2kptId = getBitLockerDriveKeyProtectorID(bldId, 3);
                SelectQuery selectQuery = getRecoveryDetailsWithVolumeId(bldId, bld2kptId);
                // Each row carries the volume id, drive letter, device id, instance path, customer
                // and all key columns for that drive and link.
                ds = relApi.executeQuery(selectQuery, conn);

                // The handler returns its own map, which replaces hashMap on each pass; its list
                // and bld2kptIds entries must both be present, since addAll on a missing entry
                // throws.
                hashMap = BitLockerHandler.getInstance().auditRecoveryAuditDataNew(ds, resourceId, recoveryKryAuditDO);
                ds.close();
                recoveryKeyIds.addAll((List) hashMap.get("list"));
                bld2kptIds.addAll((Set) hashMap.get("bld2kptIds"));
            }
            // After the loop the last handler map becomes the result, with its three entries
            // overwritten by the shared DataObject and the totals gathered over all devices. With
            // an empty device list it is the fresh map created above, holding an empty DataObject,
            // list and set.
            hashMap.put("dataObject", recoveryKryAuditDO);
            hashMap.put("list", recoveryKeyIds);
            hashMap.put("bld2kptIds", bld2kptIds);
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex2) {
                logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception while closing connection :", ex2);
            }
        }
        return hashMap;
    }

    /**
     * Returns the status rows of one drive with its available key protectors and auto-unlock rows.
     * Both extra tables are left-joined, so a drive with no protectors or no auto-unlock entry
     * still returns its status row; a drive with no status row gives an empty DataObject.
     * Persistence errors are logged and rethrown.
     */
    @Override
    public DataObject getBLStatusForDrive(Long bldID) throws DataAccessException {
        String sourceMethod = "getBLStatusForDrive";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BitLockerStatus"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("BitLockerStatus", "BLD_ID"), bldID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("BitLockerStatus", "BLMAvailableKeyProtector", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.LEFT_JOIN));
            // Auto-unlock rows hang off the status row's BS_ID, not off the drive id.
            selectQuery.addJoin(new Join("BitLockerStatus", "BLMAutoUnlock", new String[]{"BS_ID"}, new String[]{"BS_ID"}, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            return BLMSyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * Deletes every BLMAvailableKeyProtector row of the drive in one call; a drive with none
     * leaves the table unchanged.
     */
    @Override
    public void deleteExistingDriveKeyProtectorOptions(Long bldID) throws DataAccessException {
        String sourceMethod = "deleteExistingDriveKeyProtectorOptions";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            BLMSyMUtil.getPersistence().delete(new Criteria(Column.getColumn("BLMAvailableKeyProtector", "BLD_ID"), bldID, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * Looks up the BLD2KPT_ID that links one drive to one key protector type and returns 0 when
     * there is no link; with several links the first row's id is returned.
     */
    @Override
    public Long getBitLockerDriveKeyProtectorID(Long bldId, Integer kptId) throws DataAccessException {
        String sourceMethod = "getBitLockerDriveKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        Long bldKPTId = 0L;
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID"), bldId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), kptId, QueryConstants.EQUAL));
        try {
            DataObject dataObject = BLMSyMUtil.getPersistence().get("BitLockerDriveToProtectorType", criteria);
            if (!dataObject.isEmpty()) {
                bldKPTId = (Long) dataObject.getFirstValue("BitLockerDriveToProtectorType", "BLD2KPT_ID");
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return bldKPTId;
    }

    /**
     * Collects the BLD2KPT_ID of every drive of the resource that has a link of the given
     * protector type. The inner join drops drives without such a link, and no match gives an empty
     * list rather than null.
     */
    @Override
    public List getAllBitLockerDriveKeyProtectorIDs(Long resourceId, Integer kptId) throws DataAccessException {
        String sourceMethod = "getAllBitLockerDriveKeyProtectorIDs";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        List bldKPTIdsList = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), kptId, QueryConstants.EQUAL));
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID"));
            DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator bldKptIterator = dataObject.getRows("BitLockerDriveToProtectorType");
                while (bldKptIterator.hasNext()) {
                    Row bldKptRow = (Row) bldKptIterator.next();
                    bldKPTIdsList.add(bldKptRow.get("BLD2KPT_ID"));
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return bldKPTIdsList;
    }

    /**
     * Removes every BLMPasswordDetail row stored under the given drive-protector link.
     */
    @Override
    public void deleteDrivePasswordDetails(Long bldKPTId) throws DataAccessException {
        String sourceMethod = "deleteDrivePasswordDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            BLMSyMUtil.getPersistence().delete(new Criteria(Column.getColumn("BLMPasswordDetail", "BLD2KPT_ID"), bldKPTId, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * Single-id form of the list delete below.
     */
    @Override
    public void deleteBitLockerDriveKeyProtectorID(Long bld2KptId) throws DataAccessException {
        List bld2KptIds = new ArrayList();
        bld2KptIds.add(bld2KptId);
        deleteBitLockerDriveKeyProtectorID(bld2KptIds);
    }

    /**
     * Removes all BitLockerDriveToProtectorType rows whose BLD2KPT_ID is in the list, in one
     * delete call.
     */
    @Override
    public void deleteBitLockerDriveKeyProtectorID(List bld2KptIds) throws DataAccessException {
        String sourceMethod = "deleteBitLockerDriveKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID"), bld2KptIds.toArray(), QueryConstants.IN);
        try {
            BLMSyMUtil.getPersistence().delete(criteria);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * Returns true only when a BLMRecoveryKeyDetail row has this KEY_PROTECTOR_ID and a positive
     * RECOVERY_KEY_ID; with several rows only the first one's id is checked. No customer or
     * resource scope applies.
     */
    @Override
    public Boolean validateRecoveryID(String recoveryID) throws DataAccessException {
        String sourceMethod = "validateRecoveryID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        boolean result = false;
        try {
            DataObject dataObject = BLMSyMUtil.getPersistence().get("BLMRecoveryKeyDetail", new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), recoveryID, QueryConstants.EQUAL));
            if (dataObject != null && !dataObject.isEmpty() && ((Long) dataObject.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID")) > 0) {
                result = true;
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return result;
    }

    /**
     * Checks a recovery key reported as JSON against stored rows and stores it when no row
     * matches. A stored row counts when key protector id, decrypted key, resource and device all
     * match on a link of protector type 3; if it has a positive id the key is valid. Otherwise
     * addRecoveryDetail saves rows built from the same JSON, and the result decides validity.
     * Every exception is logged and rethrown.
     */
    @Override
    public Boolean validateRecoveryData(String inputData, Long customerId) throws Exception{
        String sourceMethod = "validateRecoveryData";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        boolean isValid=false;
        Long recID=0L;
        try {
            // Malformed input raises JSONException, which its own handler below logs and rethrows.
            JSONObject recoveryJson = BLMSyMUtil.convertStringToJSONObject(inputData);

            /*Construct SelectQuery with joins to check whether the recovery is valid or not by using resourceId, key_protector_id, deviceId, recovery key*/

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
            selectQuery.addJoin(new Join("BLMRecoveryKeyDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            selectQuery.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            selectQuery.addJoin(new Join("BitLockerDrive","BitLockerStatus",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));

            // All four values must match together, so a known protector id reported with a
            // different key goes to the insert branch below.
            Criteria protectorId = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), recoveryJson.get("key_protector_id"), 0);
            // The reported recovery_password is decrypted before the comparison, so the stored
            // RECOVERY_KEY must be in the same form that decrypt returns.
            Criteria recoverykey = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY"),ApiFactoryProvider.getCryptoAPI().decrypt((String) recoveryJson.get("recovery_password"), 9),0);
            Criteria resourceId = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"),recoveryJson.get("resource_id"),0);
            Criteria deviceId = new Criteria(Column.getColumn("BitLockerDrive", "DEVICE_ID"),recoveryJson.get("device_id"),0);

            // Only links of protector type 3 count, the type the audit path above also uses for
            // recovery keys.
            Criteria bitlockerType=new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"),3,0);
            Criteria criteria = protectorId.and(recoverykey).and(resourceId).and(deviceId).and(bitlockerType);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));

            /*Check whether the recovery key details are already available in the database; if not, add them*/

            DataObject recoveryDo = BLMSyMUtil.getPersistence().get(selectQuery);
            // A matching row whose RECOVERY_KEY_ID is 0 or less leaves the result false, and since
            // the row exists nothing is inserted.
            if(recoveryDo!=null && !recoveryDo.isEmpty()){
                recID =(Long)recoveryDo.getFirstValue("BLMRecoveryKeyDetail","RECOVERY_KEY_ID");
                if(recID > 0){
                    isValid = true;
                    logger.info(sourceClass+" : "+sourceMethod+":: available "+recoveryJson.get("resource_id"));
                    logger.log(Level.FINEST, "{0} : {1} :: Key details available {2}", new Object[]{sourceClass, sourceMethod,recID});
                }
            }else{
                logger.log(Level.FINEST, "{0} : {1} :: Key details Not available. Insertion needed", new Object[]{sourceClass, sourceMethod});
                // No match: addRecoveryDetail builds and saves rows for the resource, and the
                // result is judged on the DataObject it returns.
                recoveryDo = addRecoveryDetail(recoveryJson,customerId);

                if(recoveryDo != null && !recoveryDo.isEmpty()){
                    String recoveryKey = (String)recoveryJson.get("recovery_password");
                    recoveryKey = ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey,9);
                    // Valid only if the decrypted key is non-blank, passes
                    // BitLockerBeanUtil.validateRecoveryKey, and the first saved row has a
                    // positive id and holds that same key; otherwise false is returned even though
                    // rows may already have been saved.
                    if(!recoveryKey.trim().isEmpty() && BitLockerBeanUtil.getInstance().validateRecoveryKey(recoveryKey)
                            && (Long) recoveryDo.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID") > 0L
                            && recoveryDo.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY").equals(recoveryKey)){
                        isValid = true;
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "Added {0}",new Object[]{recoveryJson.get("resource_id")});
                        logger.log(Level.INFO, "{0} : {1} :: Key details available {2}", new Object[]{sourceClass, sourceMethod,recoveryDo.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID")});
                    }
                }

            }
        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            // Each handler logs with its own tag and rethrows, so callers see the original
            // exception type.
            throw ex;
        }catch (JSONException jsex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: JSON Exception : ",jsex);
            throw jsex;
        }catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception : ", e);
            throw e;
        }
        return isValid;

    }

    /**
     * Builds and saves recovery key rows for the resource named in fields: it looks up the
     * resource's device id to BLD_ID map, lets BitLockerHandler.constructRecoveryKeyDO fill a new
     * DataObject, and saves it with update when it holds rows. Returns the saved DataObject, or
     * the unsaved one when construction left it null or empty. Every exception is logged and
     * rethrown.
     */
    private DataObject addRecoveryDetail(JSONObject fields, Long customerId) throws Exception{
        String sourceMethod = "addRecoveryDetail";
        logger.log(Level.INFO, "{0} :: invoked", new Object[]{sourceMethod});
        DataObject dataObj = DataAccess.constructDataObject();
        HashMap<String, Long> details = null;
        try {
            // resource_id is read as a string and parsed; text that is not a number throws
            // NumberFormatException, which the last handler logs and rethrows.
            long resourceId = Long.parseLong(fields.getString("resource_id"));
            // The device id to BLD_ID map lets the handler attach key rows to existing drive rows.
            details =  getInstance().getResourceDriveID(resourceId);
            dataObj = BitLockerHandler.getInstance().constructRecoveryKeyDO(dataObj,fields,details,resourceId, customerId);
            // Saved only when the handler produced rows; an empty or null result is returned
            // unsaved, which validateRecoveryData treats as invalid.
            if(dataObj != null && !dataObj.isEmpty()){
                dataObj = BLMSyMUtil.getPersistence().update(dataObj);
            }

        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }catch (JSONException jsex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: JSON Exception : ",jsex);
            throw jsex;

        }catch (QueryConstructionException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: QueryConstructionException Exception : ",ex);
            throw ex;
        }
        catch (SQLException sqlex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: SQLException Exception : ",sqlex);
            throw sqlex;
        }catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Exception Exception : ", e);
            throw e;
        }
        return dataObj;
    }



    /**
     * Returns the BLD_ID of the drive identified by resource and device id, or 0 when none exists.
     * The device id is compared as text, so a null device id fails on toString; log lines carry
     * the label addRecoveryDetail.
     */
    private Long getBldID(Long resId,Object deviceId) throws DataAccessException
    {
        String sourceMethod = "addRecoveryDetail";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject;
        Long bldId=0L;
        try{
            Criteria resCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"), resId, 0);
            Criteria devCri = new Criteria(Column.getColumn("BitLockerDrive","DEVICE_ID"),deviceId.toString(),0);
            resCri=resCri.and(devCri);
            dataObject= BLMSyMUtil.getPersistence().get("BitLockerDrive",resCri);
            if(!dataObject.isEmpty())
                bldId=(Long)dataObject.getFirstValue("BitLockerDrive","BLD_ID");

        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
        return bldId;
    }

    /**
     * Builds, without running, a query for the recovery key rows of one drive under one
     * drive-protector link, together with drive letter, device id, instance path, customer and
     * persistent volume id. The link and key joins are inner. Construction errors are logged and
     * rethrown.
     */
    @Override
    public SelectQuery getRecoveryDetailsWithVolumeId(Long bldId,Long bitlockerTypeId){

        SelectQuery query = null;
        String sourceMethod="getRecoveryDetailsWithVolumeId";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            query = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            query.addJoin(new Join("BitLockerDrive","BitLockerDriveToProtectorType", new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            // Left join keeps the keys of a drive that has no status row; PERSISTENT_VOLUME_ID is
            // then null.
            query.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 1));
            query.addJoin(new Join("BitLockerDriveToProtectorType","BLMRecoveryKeyDetail",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            query.addSelectColumn(new Column("BitLockerStatus", "PERSISTENT_VOLUME_ID"));
            query.addSelectColumn(new Column("BitLockerDrive", "DRIVE_LETTER"));
            query.addSelectColumn(new Column("BitLockerDrive", "DEVICE_ID"));
            query.addSelectColumn(new Column("BitLockerDrive", "DEVICE_INSTANCE_PATH"));
            query.addSelectColumn(new Column("BitLockerDrive", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("BLMRecoveryKeyDetail","*"));
            // The second argument is matched against BLMRecoveryKeyDetail.BLD2KPT_ID, so callers
            // pass a link id such as the one getBitLockerDriveKeyProtectorID returns.
            Criteria bldTpd = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"),bitlockerTypeId,0);
            Criteria bldCriteria = new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"),bldId,0);
            query.setCriteria(bldTpd.and(bldCriteria));
            return query;
        }catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
    }

    /**
     * Loads the key rows under the given link that carry the given KEY_PROTECTOR_ID; an empty
     * DataObject means no row matches both.
     */
    @Override
    public DataObject getRecoveryDetails(Long bld2kptId, String protectorId) throws DataAccessException{
        DataObject recoveryDO = null;
        String sourceMethod="getRecoveryDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            Criteria bld2kptCri = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"),bld2kptId,0);
            Criteria protectorCri = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"),protectorId,0);
            bld2kptCri = bld2kptCri.and(protectorCri);
            recoveryDO = BLMSyMUtil.getPersistence().get("BLMRecoveryKeyDetail",bld2kptCri);
        }catch (DataAccessException ex) {
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
        return recoveryDO;
    }

    /**
     * Builds, without running, a query for the key rows with a given key protector id on any drive
     * of the resource, with drive details and the volume id from a left-joined status row. Unlike
     * the other builders it has no try block or logging.
     */
    @Override
    public SelectQuery getRecoveryDetail(Long resourceId,String protectorId)throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
        query.addJoin(new Join("BLMRecoveryKeyDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
        query.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
        query.addJoin(new Join("BitLockerDrive","BitLockerStatus",new String[]{"BLD_ID"},new String[]{"BLD_ID"},1));


        Criteria resCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"), resourceId, 0);
        Criteria protCri = new Criteria(Column.getColumn("BLMRecoveryKeyDetail","KEY_PROTECTOR_ID"),protectorId,0);

        resCri = resCri.and(protCri);
        query.setCriteria(resCri);
        query.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail","*"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_INSTANCE_PATH"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerStatus","PERSISTENT_VOLUME_ID"));
        query.addSelectColumn(Column.getColumn("BitLockerDrive","DRIVE_LETTER"));

        return query;
    }

    /**
     * Builds, without running, a query over recovery key rows of one resource under links of
     * protector type 3, filtered by the given key protector id list. It selects all key columns
     * plus volume id, drive letter, device id, instance path, customer and link id; the status
     * join is left, so keys of drives without status rows stay.
     */
    @Override
    public SelectQuery getUnusedRecoveryDetails(List<String> keyProtectorIds, Long resourceID) throws Exception {
        SelectQuery query = null;
        String sourceMethod="getUnusedRecoveryDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            query = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
            query.addJoin(new Join("BLMRecoveryKeyDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            query.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            query.addJoin(new Join("BitLockerDrive","BitLockerStatus",new String[]{"BLD_ID"},new String[]{"BLD_ID"},1));
            Criteria keyProtectorIdCri = new Criteria(Column.getColumn("BLMRecoveryKeyDetail","KEY_PROTECTOR_ID"),keyProtectorIds.toArray(), 9);
            Criteria ResourceCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"),resourceID,0);
            keyProtectorIdCri = keyProtectorIdCri.and(ResourceCri).and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType","KPT_ID"),3,0));

            query.setCriteria(keyProtectorIdCri);
            query.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail","*"));
            query.addSelectColumn(Column.getColumn("BitLockerStatus","PERSISTENT_VOLUME_ID"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","DRIVE_LETTER"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_ID"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","DEVICE_INSTANCE_PATH"));
            query.addSelectColumn(Column.getColumn("BitLockerDrive","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType","BLD2KPT_ID"));
            return query;
        }catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
    }

    /**
     * Builds, without running, a query over BLMPasswordDetail rows of one resource under links of
     * protector type 8, filtered by the given key protector id list. Only the link table's columns
     * are selected, so callers work with BitLockerDriveToProtectorType rows.
     */
    @Override
    public SelectQuery getUnusedPassPraseDetails(List<String> keyProtectorIds, Long resourceID) throws Exception {
        SelectQuery query = null;
        // Logged under the same label as getUnusedRecoveryDetails.
        String sourceMethod="getUnusedRecoveryDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try{
            query = new SelectQueryImpl(Table.getTable("BLMPasswordDetail"));
            query.addJoin(new Join("BLMPasswordDetail","BitLockerDriveToProtectorType",new String[]{"BLD2KPT_ID"},new String[]{"BLD2KPT_ID"},2));
            query.addJoin(new Join("BitLockerDriveToProtectorType","BitLockerDrive",new String[]{"BLD_ID"},new String[]{"BLD_ID"},2));
            Criteria keyProtectorIdCri = new Criteria(new Column("BLMPasswordDetail","KEY_PROTECTOR_ID"),keyProtectorIds.toArray(), 9);
            Criteria ResourceCri = new Criteria(Column.getColumn("BitLockerDrive","RESOURCE_ID"),resourceID,0);
            keyProtectorIdCri = keyProtectorIdCri.and(ResourceCri).and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType","KPT_ID"),8,0));
            query.setCriteria(keyProtectorIdCri);
            query.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType","*"));

            return query;
        }catch (Exception ex){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",ex);
            throw ex;
        }
    }

    /**
     * Builds the drive type id to name map from the drive type enum, not from the database; two
     * constants with the same id would keep the later name.
     */
    @Override
    public HashMap<Integer, String> getBitlockerDrives()throws Exception{
        String sourceMethod="getBitlockerDrives";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        HashMap<Integer,String> types=new HashMap<Integer, String>();
        try{

            for(BLMDataDictConstants.BitLockerDriveType bldType : BLMDataDictConstants.BitLockerDriveType.values()){
                types.put(bldType.getBitLockerDriveTypeId(),bldType.getBitLockerDriveTypeName());
            }
            return types;
        }catch(Exception e){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",e);
            throw e;
        }
    }

    /**
     * Returns the decrypted key of the row with this RECOVERY_KEY_ID, or null when none exists;
     * the loop keeps the last row, which under a filter on the row's own id is the only match. Log
     * lines carry the label getBitlockerDrives.
     */
    @Override
    public String getRecovery(Long recoveryID) throws DataAccessException{
        DataObject recoveryDO = null;
        String sourceMethod="getBitlockerDrives";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        String recoveryKey = null;
        try{
            Criteria uniqueField = new Criteria(Column.getColumn("BLMRecoveryKeyDetail","RECOVERY_KEY_ID"),recoveryID,0);
            recoveryDO=BLMSyMUtil.getPersistence().get("BLMRecoveryKeyDetail",uniqueField);
            if(!recoveryDO.isEmpty()){
                Iterator bitlockerCache = recoveryDO.getRows("BLMRecoveryKeyDetail");
                while (bitlockerCache.hasNext()) {
                    Row bitData = (Row) bitlockerCache.next();
                    recoveryKey=(String)bitData.get("RECOVERY_KEY");
                    recoveryKey=ApiFactoryProvider.getCryptoAPI().decrypt(recoveryKey,8);
                }
            }

        }catch(DataAccessException e){
            logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod+":: Data Exception : ",e);
            throw e;
        }
        return  recoveryKey;
    }

    /**
     * Builds the SelectQuery that retrieves the BitLocker summary details of a
     * managed resource.
     *
     * @param groupID resource id of the computer whose BitLocker details are required
     * @return SelectQuery built for fetching the BitLocker summary details,
     *         or null when the id is invalid
     */
    @Override
    public SelectQuery getBitLockerSummary(Long groupID) {
        String sourceMethod = "getBitLockerSummary";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        SelectQuery selectQuery = null;
        try {
            // A null id fails on unboxing inside the try; the catch then returns the query, which
            // is still null.
            if (groupID < 1) {
                return null;
            }

            // The Policy join condition is built as a Criteria so the BitLocker type, STATUS 2 and
            // not-deleted tests sit inside the left join: a computer whose only policies fail them
            // still appears, with null policy columns, instead of being dropped.
            Criteria policyCriteria = new Criteria(Column.getColumn("ResourcePolicy",
                    "POLICY_ID"), Column.getColumn("Policy", "POLICY_ID"), 0);
            Criteria policyConfCriteria = new Criteria(new Column("Policy", "POLICY_TYPE"),
                    "BitLocker", 0);
            policyConfCriteria = policyConfCriteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, 0));
            policyConfCriteria = policyConfCriteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0));       // Policy not deleted.
            policyCriteria = policyCriteria.and(policyConfCriteria);

            selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

            // ManagedComputer and SecurityManagedResource are the only inner joins, so nothing is
            // returned for a resource that is not both a managed and a security-managed computer.
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2)); //Inner join
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2)); //Inner join
            selectQuery.addJoin(new Join("Resource", "BLMResourceDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the computer's BitLocker Availability
            selectQuery.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the computer's LastContactTime
            selectQuery.addJoin(new Join("Resource", "BitLockerDrive", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the list of BitLocker supported drives in the computer
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 1)); //left join: To get the Bitlocker encryption status of the BitLocker drive
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 1)); //left join: To get the Bitlocker key protector type for each of the BitLocker supported drive
            // TPM rows are reached through BitLockerDrive.RESOURCE_ID, so a computer with no drive
            // rows gets no TPM columns even when it has a TPM row.
            selectQuery.addJoin(new Join("BitLockerDrive", "BLMTPMDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //left join: To get the TPM details of the computer
            selectQuery.addJoin(new Join("BLMTPMDetail", "BLMTPMVendor", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1)); //left join: To get the TPM vendor details
            selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BLMRecoveryKeyDetail", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, 1)); //left join: To get the Bitlocker recovery keys for the computer key protector
            selectQuery.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, 1)); //Left outer join
            selectQuery.addJoin(new Join("ResourcePolicy", "Policy", policyCriteria, 1)); //Left outer join
            selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[]{"POLICY_ID"},
                    new String[]{"POLICY_ID"}, 1)); //Left outer join
            selectQuery.addJoin(new Join("Resource", "UESAgentStatusToResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //Left outer join
            selectQuery.addJoin(new Join("UESAgentStatusToResource", "AddOns", new String[]{"ADD_ON_ID"}, new String[]{"ADD_ON_ID"}, 1)); //Left outer join
            selectQuery.addJoin(new Join("Resource", "BLMResourceDetailsExt", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); //Left outer join

            // One resource is selected, but the left joins multiply rows: each drive appears once
            // per protector link, per recovery key and per matching policy.
            Criteria criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), groupID, 0);                     	//Condition @ Computer level.
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(new Column("BLMResourceDetail", "BRD_ID"));
            selectQuery.addSelectColumn(new Column("BLMResourceDetail", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("BLMResourceDetail", "IS_AVAILABLE"));
            selectQuery.addSelectColumn(new Column("AgentContact", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "BLD_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "DRIVE_LETTER"));
            selectQuery.addSelectColumn(new Column("BitLockerDrive", "DEVICE_INSTANCE_PATH"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BS_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "IS_AUTOUNLOCK_ENABLED"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_PERCENTAGE"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "DRIVE_SIZE"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BLD_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "LOCK_STATUS"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_STATUS"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_FLAG_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_METHOD"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "VOLUME_TYPE"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "UPDATED_TIME"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "PROTECTION_STATUS"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "ID"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "MANUFACTURER_ID_TXT"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "PHYSICAL_PRESENCE_VERSION_INFO"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "SPEC_VERSION"));
            selectQuery.addSelectColumn(new Column("BLMTPMDetail", "IS_AVAILABLE"));
            selectQuery.addSelectColumn(new Column("BLMTPMVendor", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(new Column("BLMTPMVendor", "MANUFACTURER_NAME"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_NAME"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_TYPE"));
            selectQuery.addSelectColumn(new Column("BitLockerMgmtPolicy", "BITLOCKER_POLICY_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerMgmtPolicy", "ACTION"));
            selectQuery.addSelectColumn(new Column("BitLockerDriveToProtectorType", "*"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "BLD2KPT_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"));
            selectQuery.addSelectColumn(new Column("BLMRecoveryKeyDetail", "RECOVERY_KEY"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("UESAgentStatusToResource", "STATUS_ID"));
            selectQuery.addSelectColumn(new Column("UESAgentStatusToResource", "STATUS"));
            selectQuery.addSelectColumn(new Column("UESAgentStatusToResource", "ADD_ON_ID"));
            selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
            selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
            selectQuery.addSelectColumn(new Column("BLMResourceDetailsExt", "*"));


            List sortColumns = new ArrayList();
            sortColumns.add(new SortColumn(Column.getColumn("BitLockerDrive", "DRIVE_LETTER"), true));            //Sorted by drive letter, ascending.
            selectQuery.addSortColumns(sortColumns);
        } catch (Exception e) {
            // Errors are only logged; the caller gets the query as built so far, or null if it was
            // never created.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return selectQuery;
    }

    /**
     * Builds a lookup map of the available encryption status for the
     * BitLocker-managed computers visible to the logged in user.
     *
     * @return HashMap of encryption status id vs its status
     */
    @Override
    public HashMap getEncryptionStatus() {
        String sourceMethod = "getEncryptionStatus";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        // Stays empty when no row is found or on any error.
        HashMap returnMap = new HashMap();
        SelectQuery selectQuery = null;
        DataObject dobj = null;
        try {
            // Customer and login come from CustomerInfoUtil and the auth API rather than from
            // arguments.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery = new SelectQueryImpl(Table.getTable("BitLockerStatus"));
            selectQuery.addJoin(new Join("BitLockerStatus", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);

            // Technicians without the All_Managed_Computer role see only computers mapped to their
            // login; the inner join to UserResourceMapping drops the rest.
            if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                Join userResJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                selectQuery.addJoin(userResJoin);
                custCrit = custCrit.and(loginCrit);
            }

            selectQuery.setCriteria(custCrit);
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BS_ID"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_STATUS"));
            dobj = BLMSyMUtil.getPersistence().get(selectQuery);

            if (!dobj.isEmpty()) {
                Iterator<Row> rowItr = dobj.getRows("BitLockerStatus");
                while (rowItr.hasNext()) {
                    Row encryptionRow = rowItr.next();
                    // Keyed by status id, so drives sharing a status collapse into one entry: the
                    // map shows which statuses occur, not how often.
                    returnMap.put(encryptionRow.get("ENCRYPTION_STATUS"),
                            BitLockerBeanUtil.getInstance().getEncryptionStatus((Integer) encryptionRow.get("ENCRYPTION_STATUS")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return returnMap;
    }

    /**
     * Builds a lookup map of the available BitLocker key protector (authentication) methods.
     *
     * @return HashMap of key protector id vs its type
     */
    @Override
    public HashMap getAuthenticationMethods() {
        String sourceMethod = "getAuthenticationMethods";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        HashMap returnMap = new HashMap();
        SelectQuery selectQuery = null;
        DataObject dobj = null;
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery = new SelectQueryImpl(Table.getTable("BLMAvailableKeyProtector"));
            selectQuery.addJoin(new Join("BLMAvailableKeyProtector", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
            // Only drives whose status row has VOLUME_TYPE 0 are considered, with a further KPT_ID
            // condition against 3.
            custCrit = custCrit.and(new Criteria(Column.getColumn("BitLockerStatus", "VOLUME_TYPE"), 0, 0));
            custCrit = custCrit.and(new Criteria(Column.getColumn("BLMAvailableKeyProtector", "KPT_ID"), 3, 1));

            // Same technician scoping as getEncryptionStatus.
            if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                Join userResJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                selectQuery.addJoin(userResJoin);
                custCrit = custCrit.and(loginCrit);
            }

            selectQuery.setCriteria(custCrit);
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "AVAILABLE_KEY_PROTECTOR_ID"));
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "KPT_ID"));
            dobj = BLMSyMUtil.getPersistence().get(selectQuery);

            if (!dobj.isEmpty()) {
                Iterator<Row> rowItr = dobj.getRows("BLMAvailableKeyProtector");
                while (rowItr.hasNext()) {
                    Row kpRow = rowItr.next();
                    // Keyed by protector type id, so a type present on many drives gives one
                    // entry, labelled by BitLockerBeanUtil.
                    returnMap.put(kpRow.get("KPT_ID"),
                            BitLockerBeanUtil.getInstance().getKeyProtectorType((Integer) kpRow.get("KPT_ID")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return returnMap;
    }

    /**
     * Builds a lookup map of the available BitLocker encryption methods.
     *
     * @return HashMap of encryption method id vs its method
     */
    @Override
    public HashMap getEncryptionMethod() {
        String sourceMethod = "getEncryptionMethod";
        logger.log(Level.INFO, "{0} : {1} :: invoked",
                new Object[]{sourceClass, sourceMethod});
        HashMap returnMap = new HashMap();
        SelectQuery selectQuery = null;
        DataObject dobj = null;
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery = new SelectQueryImpl(Table.getTable("BitLockerStatus"));
            selectQuery.addJoin(new Join("BitLockerStatus", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            selectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);

            // Same technician scoping as the other lookup maps.
            if (!SoMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                Join userResJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
                selectQuery.addJoin(userResJoin);
                custCrit = custCrit.and(loginCrit);
            }

            selectQuery.setCriteria(custCrit);
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "ENCRYPTION_METHOD"));
            selectQuery.addSelectColumn(new Column("BitLockerStatus", "BS_ID"));
            dobj = BLMSyMUtil.getPersistence().get(selectQuery);

            if (!dobj.isEmpty()) {
                Iterator<Row> rowItr = dobj.getRows("BitLockerStatus");
                while (rowItr.hasNext()) {
                    Row encryptionRow = rowItr.next();
                    // Keyed by encryption method id; drives sharing a method collapse into one
                    // entry.
                    returnMap.put(encryptionRow.get("ENCRYPTION_METHOD"),
                            BitLockerBeanUtil.getInstance().getEncryptionMethod((Integer) encryptionRow.get("ENCRYPTION_METHOD")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return returnMap;
    }

	
	/**
	 * Returns flat BLMKeyProtectorIdBean entries for the current customer's recovery keys whose
	 * KEY_PROTECTOR_ID meets the kptId condition: first live keys with audit false, then, when
	 * includeAudit is true, archived keys from BLMRecoveryKeyDetailAudit with audit true. Each
	 * entry gets a resource status of managed, unmanaged or removed. The two queries use separate
	 * connections, both closed in finally; failures are logged and rethrown.
	 */
	@Override
	public List getKeyProtectorIds(String kptId, final Boolean includeAudit) throws Exception {
		final String sourceMethod = "getKeyProtectorIds";		
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
		final List keyProtectorIds = new ArrayList();
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		Connection auditConnection = null;
		DataSet auditDataSet = null;
		SelectQuery selectQuery = null;
		Criteria criteria = null;
	    // Read outside the try, so a failure here reaches the caller without the SEVERE log.
	    Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
	    Long techId = 0L;
	    

		try {
			techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetail"));
			selectQuery.addJoin(new Join("BLMRecoveryKeyDetail", "BitLockerDriveToProtectorType", new String[] { "BLD2KPT_ID" }, new String[] { "BLD2KPT_ID" }, 2));		
			selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BitLockerDrive", new String[] { "BLD_ID" }, new String[] { "BLD_ID" }, 2));	
			
			
			// Status, Resource, ManagedComputer and SecurityManagedResource are left joins, so
			// keys of removed or unmanaged computers are still listed, with null columns from the
			// missing tables.
			selectQuery.addJoin(new Join("BitLockerDrive",  "BitLockerStatus", new String[] { "BLD_ID" }, new String[] { "BLD_ID" }, 1));
			
			selectQuery.addJoin(new Join("BitLockerDrive",  "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			selectQuery.addJoin(new Join("Resource",  "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

			// Live keys are scoped by the drive's CUSTOMER_ID; the audit query below uses the
			// audit row's own CUSTOMER_ID.
			criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), kptId, 12, false);
			criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "CUSTOMER_ID"), customerID, 0));
			
			if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
		           // This inner join hangs off a left-joined Resource, so for restricted
		           // technicians keys whose Resource row is gone cannot match a mapping and are
		           // dropped.
		           Join userMapJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);	
		           Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
		                
		        /* Limit to resources mapped to the technician */           
		           selectQuery.addJoin(userMapJoin);
		           criteria = criteria.and(loginCrit);                    
		    }
		 
			
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DEVICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "PERSISTENT_VOLUME_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DRIVE_LETTER"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"));			
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "CREATED_TIME"));	
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "MODIFIED_TIME"));		
			selectQuery.setCriteria(criteria);
			
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			BLMKeyProtectorIdBean blmKeyProtectorIdBean;
			while (dataSet.next()) {
				blmKeyProtectorIdBean = new BLMKeyProtectorIdBean();
				blmKeyProtectorIdBean.setId((Long) dataSet.getValue("RECOVERY_KEY_ID"));
				blmKeyProtectorIdBean.setResourceId((Long) dataSet.getValue("RESOURCE_ID"));
				// Values are turned into text by concatenation, so a null name becomes the text
				// null.
				blmKeyProtectorIdBean.setKey(dataSet.getValue("KEY_PROTECTOR_ID")+"");
				blmKeyProtectorIdBean.setName(dataSet.getValue("NAME")+"");
				blmKeyProtectorIdBean.setFriendlyName(dataSet.getValue("FRIENDLY_NAME") != null ? dataSet.getValue("FRIENDLY_NAME")+"" : "");
				
				// No ManagedComputer row means the computer was removed; a managed status counts
				// as managed only when a SecurityManagedResource row exists as well, otherwise
				// unmanaged.
				if (dataSet.getValue("MANAGED_STATUS") != null) {
					if ((Integer) dataSet.getValue("MANAGED_STATUS") == BLMConstants.MANAGED_COMPUTER) {
						blmKeyProtectorIdBean.setResourceStatus(dataSet.getValue("SECURITY_MNGD_RESOURCE_ID") != null ? BLMConstants.MANAGED_COMPUTER : BLMConstants.UNMANAGED_COMPUTER);
					} else {
						blmKeyProtectorIdBean.setResourceStatus(BLMConstants.UNMANAGED_COMPUTER);
					}
				} else {
					blmKeyProtectorIdBean.setResourceStatus(BLMConstants.REMOVED_COMPUTER);
				}	
							
				// Concatenation turns a null volume id into the text null, hence the second test:
				// both empty and null volume ids are shown as {--}.
				blmKeyProtectorIdBean.setVolumeId((dataSet.getValue("PERSISTENT_VOLUME_ID")+"").equals("")
						|| (dataSet.getValue("PERSISTENT_VOLUME_ID")+"").equalsIgnoreCase("null") ? "{--}"
								: dataSet.getValue("PERSISTENT_VOLUME_ID")+"");
				blmKeyProtectorIdBean.setDriveName(dataSet.getValue("DRIVE_LETTER")+"");
				
				blmKeyProtectorIdBean.setCreatedTime((Long) dataSet.getValue("CREATED_TIME"));
				blmKeyProtectorIdBean.setModifiedTime((Long) dataSet.getValue("MODIFIED_TIME"));	
				blmKeyProtectorIdBean.setDriveId((String) dataSet.getValue("DEVICE_ID"));		
				blmKeyProtectorIdBean.setAudit(false);
				keyProtectorIds.add(blmKeyProtectorIdBean);
			}
			dataSet.close();	
				
		    // Audit keys are appended after all live keys, with audit true so callers can tell the
		    // two apart.
		    if(includeAudit) {
		    	selectQuery = new SelectQueryImpl(Table.getTable("BLMRecoveryKeyDetailAudit"));
				// Audit rows carry their own resource, drive id, drive letter and volume id, so no
				// drive tables are joined.
				selectQuery.addJoin(new Join("BLMRecoveryKeyDetailAudit",  "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				selectQuery.addJoin(new Join("Resource",  "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				criteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"), kptId, 12, false);
				criteria = criteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "CUSTOMER_ID"), customerID, 0));
				
				if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer")) {
			           Join userMapJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);	
			           Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
			       /* Limit to resources mapped to the technician */           
			           selectQuery.addJoin(userMapJoin);
			           criteria = criteria.and(loginCrit);                    
			    }
				selectQuery.setCriteria(criteria);
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "RESOURCE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));
				selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "RECOVERY_KEY_AUDIT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"));			
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "CREATED_TIME"));	
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "MODIFIED_TIME"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "PERSISTENT_VOLUME_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_LETTER"));
				
				// A second connection is opened while the first is still held; both are closed in
				// finally.
				auditConnection = relationalAPI.getConnection();
				auditDataSet = relationalAPI.executeQuery(selectQuery, auditConnection);
		
				while (auditDataSet.next()) {
					blmKeyProtectorIdBean = new BLMKeyProtectorIdBean();
					blmKeyProtectorIdBean.setId((Long) auditDataSet.getValue("RECOVERY_KEY_AUDIT_ID"));
					blmKeyProtectorIdBean.setResourceId((Long) auditDataSet.getValue("RESOURCE_ID"));
					blmKeyProtectorIdBean.setKey(auditDataSet.getValue("KEY_PROTECTOR_ID")+"");
					blmKeyProtectorIdBean.setName(auditDataSet.getValue("NAME")+"");
					blmKeyProtectorIdBean.setFriendlyName(auditDataSet.getValue("FRIENDLY_NAME") != null ? auditDataSet.getValue("FRIENDLY_NAME")+"" : "");
					
					if (auditDataSet.getValue("MANAGED_STATUS") != null) {
						if ((Integer) auditDataSet.getValue("MANAGED_STATUS") == BLMConstants.MANAGED_COMPUTER) {
							blmKeyProtectorIdBean.setResourceStatus(auditDataSet.getValue("SECURITY_MNGD_RESOURCE_ID") != null ? BLMConstants.MANAGED_COMPUTER : BLMConstants.UNMANAGED_COMPUTER);
						} else {
							blmKeyProtectorIdBean.setResourceStatus(BLMConstants.UNMANAGED_COMPUTER);
						}
					} else {
						blmKeyProtectorIdBean.setResourceStatus(BLMConstants.REMOVED_COMPUTER);
					}	
								
					blmKeyProtectorIdBean.setVolumeId((auditDataSet.getValue("PERSISTENT_VOLUME_ID")+"").equals("")
							|| (auditDataSet.getValue("PERSISTENT_VOLUME_ID")+"").equalsIgnoreCase("null") ? "{--}"
									: auditDataSet.getValue("PERSISTENT_VOLUME_ID")+"");
					
					
					blmKeyProtectorIdBean.setCreatedTime((Long) auditDataSet.getValue("CREATED_TIME"));
					blmKeyProtectorIdBean.setModifiedTime((Long) auditDataSet.getValue("MODIFIED_TIME"));
					blmKeyProtectorIdBean.setDriveId((String) auditDataSet.getValue("DRIVE_ID"));
					blmKeyProtectorIdBean.setDriveName((String) auditDataSet.getValue("DRIVE_LETTER"));
					blmKeyProtectorIdBean.setAudit(true);
					keyProtectorIds.add(blmKeyProtectorIdBean);
				}
				auditDataSet.close();	
		    }
				
	
		} catch (Exception e) {
			logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod +":: Exception...", e);
			// Logged and rethrown; the finally block still closes both data sets and both
			// connections.
			throw e;
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (auditDataSet != null) {
					auditDataSet.close();
				}
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}	
				if (auditConnection != null && !auditConnection.isClosed()) {
					auditConnection.close();
				}			
			} catch (Exception ex) {
				logger.log(Level.SEVERE, sourceClass+" : "+sourceMethod +":: Exception in closing connection...", ex);
			}
		}
		return keyProtectorIds;
	}

	/**
	 * Builds a tree of resources, their drives and each drive's recovery keys for the current
	 * customer, one page at a time. One query joins Resource to its drives (inner) and to managed,
	 * security, status, link and key rows (left), plus audit keys by resource when includeAudit is
	 * true, with filters added only for values given. The DataObject is then walked per resource
	 * and drive; drives without listed keys and resources without listed drives are left out.
	 * Failures are logged and rethrown.
	 */
	@Override
	public List<BLMRecKeyResourceBean> getKeyProtectorIds(Long resourceId, String resourceName, Long bldId, String driveName, Long kptId, String key, Integer start, Integer limit, Boolean includeAudit) throws Exception
	{
		String sourceMethod = "getAllKeyProtectorIds ";
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]
			{
				sourceClass, sourceMethod
			});
		List<BLMRecKeyResourceBean> blmRecKeyResourceBeanList = new ArrayList<>();
		List<BLMRecKeyDriveBean> blmRecKeyDriveBeanList = new ArrayList<>();
		List<BLMRecKeyKPTBean> blmRecKeyKPTBeanList = new ArrayList<>();

		SelectQuery selectQuery = null;
		Criteria criteria = null;
		// Read outside the try, so a failure here reaches the caller without the SEVERE log.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		Long techId = 0L;
		try
		{
			techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "BitLockerDrive", new String[]
				{
					"RESOURCE_ID"
			}, new String[]
				{
					"RESOURCE_ID"
			}, 2));//To get all the Drives actually present in the client
			selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]
				{
					"RESOURCE_ID"
				},
				new String[]
				{
					"RESOURCE_ID"
				}, 2));//To get the managed status and friendly name
			selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]
				{
					"RESOURCE_ID"
				},
				new String[]
				{
					"RESOURCE_ID"
				}, 1));//Security managed entry of the resource, if any
			selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]
				{
					"BLD_ID"
				},
				new String[]
				{
					"BLD_ID"
				}, 1));//BitLocker status of the drive
			selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", new String[]
				{
					"BLD_ID"
			}, new String[]
				{
					"BLD_ID"
			}, 1));//To get the drive to protector map
			selectQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BLMRecoveryKeyDetail", new String[]
				{
					"BLD2KPT_ID"
			}, new String[]
				{
					"BLD2KPT_ID"
			}, 1));//To get the recovery keys for the particular drive and protector
			if (includeAudit)//AUDIT Table
			{
				// The audit table is joined by resource only, so each resource pairs with all its
				// audit keys; the walk below ties audit keys to drives by DRIVE_ID.
				selectQuery.addJoin(new Join("Resource", "BLMRecoveryKeyDetailAudit", new String[]
					{
						"RESOURCE_ID"
					},
					new String[]
					{
						"RESOURCE_ID"
					}, 1));//To get the audited recovery keys of the resource

			}
			criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			// Every filter argument must be non-null: 0 or an empty string means no filter, while
			// a null fails on unboxing or isEmpty.
			if (resourceId > 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
			}
			if (!resourceName.isEmpty())
			{
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), resourceName, 12, false));
			}
			if (bldId > 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"), bldId, 0));
			}
			if (!driveName.isEmpty())
			{
				criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "DRIVE_LETTER"), driveName, 12, false));
			}
			// kptId filters on RECOVERY_KEY_ID, the key row's own id, not on a protector type.
			if (kptId > 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID"), kptId, 0));
			}
			if (!key.isEmpty())
			{
				if (includeAudit)
				{
					// With audit included, a row passes when either the live or the audit
					// KEY_PROTECTOR_ID matches the key.
					criteria = criteria.and((new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), key, 12, false))
							.or(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"), key, 12, false)));
				}
				else
				{
					criteria = criteria.and((new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), key, 12, false)));
				}
			}
			if (!SoMUserHandler.isUserInRole(techId, "All_Managed_Computer"))
			{
				Join userMapJoin = new Join("Resource", "UserResourceMapping", new String[]
				{
					"RESOURCE_ID"
				},
				new String[]
				{
					"RESOURCE_ID"
				}, 2);
				Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techId, 0);
				selectQuery.addJoin(userMapJoin);
				criteria = criteria.and(loginCrit);
			}
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "RESOURCE.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME", "RESOURCE.NAME"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "RESOURCE.DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID", "MANAGEDCOMPUTER.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS", "MANAGEDCOMPUTER.MANAGED_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FRIENDLY_NAME", "MANAGEDCOMPUTER.FRIENDLY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "RESOURCE_ID", "SECURITYMANAGEDRESOURCE.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID", "SECURITYMANAGEDRESOURCE.SECURITY_MNGD_RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "BLD_ID", "BITLOCKERDRIVE.BLD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "RESOURCE_ID", "BITLOCKERDRIVE.RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DEVICE_ID", "BITLOCKERDRIVE.DEVICE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDrive", "DRIVE_LETTER", "BITLOCKERDRIVE.DRIVE_LETTER"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "BS_ID", "BITLOCKERSTATUS.BS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "BLD_ID", "BITLOCKERSTATUS.BLD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerStatus", "PERSISTENT_VOLUME_ID", "BITLOCKERSTATUS.PERSISTENT_VOLUME_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID", "BITLOCKERDRIVETOPROTECTORTYPE.BLD2KPT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID", "BITLOCKERDRIVETOPROTECTORTYPE.BLD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID", "BITLOCKERDRIVETOPROTECTORTYPE.KPT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID", "BLMRECOVERYKEYDETAIL.RECOVERY_KEY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID", "BLMRECOVERYKEYDETAIL.BLD2KPT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID", "BLMRECOVERYKEYDETAIL.KEY_PROTECTOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "CREATED_TIME", "BLMRECOVERYKEYDETAIL.CREATED_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetail", "MODIFIED_TIME", "BLMRECOVERYKEYDETAIL.MODIFIED_TIME"));
			if (includeAudit)
			{
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "RECOVERY_KEY_AUDIT_ID", "BLMRECOVERYKEYDETAILAUDIT.RECOVERY_KEY_AUDIT_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_ID", "BLMRECOVERYKEYDETAILAUDIT.DRIVE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID", "BLMRECOVERYKEYDETAILAUDIT.KEY_PROTECTOR_ID"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "CREATED_TIME", "BLMRECOVERYKEYDETAILAUDIT.CREATED_TIME"));
				selectQuery.addSelectColumn(Column.getColumn("BLMRecoveryKeyDetailAudit", "MODIFIED_TIME", "BLMRECOVERYKEYDETAILAUDIT.MODIFIED_TIME"));
			}
			selectQuery.setCriteria(criteria);
			// Rows are ordered by resource NAME before the start and limit range is applied.
			final SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			selectQuery.addSortColumn(sortCol, 0);
			selectQuery.setRange(new Range(start, limit));
			DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty())
			{
				// The DataObject holds the joined rows split by table; the walk takes each
				// Resource row and finds its children by filtering the other tables' rows on the
				// shared ids.
				Iterator resourceItr = dataObject.getRows("Resource");
				while (resourceItr.hasNext())
				{
					BLMRecKeyResourceBean blmRecKeyResourceBean = new BLMRecKeyResourceBean();
					Row resourceRow = (Row) resourceItr.next();
					blmRecKeyResourceBean.setResourceID((Long) resourceRow.get("RESOURCE_ID"));
					blmRecKeyResourceBean.setResourceName((String) resourceRow.get("NAME"));
					blmRecKeyResourceBean.setDomainName((String) resourceRow.get("DOMAIN_NETBIOS_NAME"));
					Row managedComputer = dataObject.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), 0));
					if (managedComputer != null)
					{
						blmRecKeyResourceBean.setFriendlyName((String) managedComputer.get("FRIENDLY_NAME"));
						// Same status rule as the flat search: managed needs MANAGED_COMPUTER plus
						// a SecurityManagedResource row, otherwise unmanaged; no ManagedComputer
						// row means removed.
						if ((Integer) managedComputer.get("MANAGED_STATUS") == BLMConstants.MANAGED_COMPUTER)
						{
							Row securityManagedRow = dataObject.getRow("SecurityManagedResource", new Criteria(Column.getColumn("SecurityManagedResource", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), 0));
							blmRecKeyResourceBean.setResourceStatus(securityManagedRow != null ? BLMConstants.MANAGED_COMPUTER : BLMConstants.UNMANAGED_COMPUTER);
						}
						else
						{
							blmRecKeyResourceBean.setResourceStatus(BLMConstants.UNMANAGED_COMPUTER);
						}
					}
					else
					{
						blmRecKeyResourceBean.setFriendlyName("");
						blmRecKeyResourceBean.setResourceStatus(BLMConstants.REMOVED_COMPUTER);
					}
					Iterator bitLockerDriveItr = dataObject.getRows("BitLockerDrive", new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), blmRecKeyResourceBean.getResourceID(), 0));
					blmRecKeyDriveBeanList = new ArrayList<>();
					while (bitLockerDriveItr.hasNext())
					{
						BLMRecKeyDriveBean blmRecKeyDriveBean = new BLMRecKeyDriveBean();
						Row blmDriveRow = (Row) bitLockerDriveItr.next();
						blmRecKeyDriveBean.setBldID((Long) blmDriveRow.get("BLD_ID"));
						blmRecKeyDriveBean.setDriveID((String) blmDriveRow.get("DEVICE_ID"));
						blmRecKeyDriveBean.setDriveName((String) blmDriveRow.get("DRIVE_LETTER"));
						Iterator bitLockerStatusItr = dataObject.getRows("BitLockerStatus", new Criteria(Column.getColumn("BitLockerStatus", "BLD_ID"), blmRecKeyDriveBean.getBldID(), 0));
						// No status row gives {--}; otherwise the last status row's volume id is
						// used, with null or empty also shown as {--}.
						if (!bitLockerStatusItr.hasNext())
						{
							blmRecKeyDriveBean.setVolumeID("{--}");
						}
						while (bitLockerStatusItr.hasNext())
						{
							Row bitLockerStatusRow = (Row) bitLockerStatusItr.next();
							blmRecKeyDriveBean.setVolumeID((String) bitLockerStatusRow.get("PERSISTENT_VOLUME_ID"));
							blmRecKeyDriveBean.setVolumeID(blmRecKeyDriveBean.getVolumeID() == null || blmRecKeyDriveBean.getVolumeID().isEmpty() ? "{--}" : blmRecKeyDriveBean.getVolumeID());
						}
						blmRecKeyKPTBeanList = new ArrayList<>();
						Criteria bld2KptCriteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD_ID"), blmRecKeyDriveBean.getBldID(), 0);
						bld2KptCriteria = bld2KptCriteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), 3, 0));//Now Filtering for numerical password selected for given bldId on given resource
						// Only the first recovery-password link of the drive is read.
						Row bld2kptRow = dataObject.getRow("BitLockerDriveToProtectorType", bld2KptCriteria);
						if (bld2kptRow != null)
						{
							Object bld2kptID = bld2kptRow.get("BLD2KPT_ID");
							Criteria blmRecKeyCriteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "BLD2KPT_ID"), bld2kptID, 0);
							// The key is matched again in memory: with audit included, the query
							// can admit rows through an audit match alone, and this keeps live
							// keys that do not match themselves out of the list.
							if (!key.isEmpty())
							{
								blmRecKeyCriteria = blmRecKeyCriteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), key, 12, false));
							}
							Iterator blmRecKeyItr = dataObject.getRows("BLMRecoveryKeyDetail", blmRecKeyCriteria);
							while (blmRecKeyItr.hasNext())
							{
								BLMRecKeyKPTBean blmRecKeyKPTBean = new BLMRecKeyKPTBean();
								Row blmRecKeyRow = (Row) blmRecKeyItr.next();
								blmRecKeyKPTBean.setKptID((Long) blmRecKeyRow.get("RECOVERY_KEY_ID"));
								blmRecKeyKPTBean.setKey((String) blmRecKeyRow.get("KEY_PROTECTOR_ID"));
								blmRecKeyKPTBean.setCreatedTime((Long) blmRecKeyRow.get("CREATED_TIME"));
								blmRecKeyKPTBean.setModifiedTime((Long) blmRecKeyRow.get("MODIFIED_TIME"));
								blmRecKeyKPTBean.setAudit(false);
								blmRecKeyKPTBeanList.add(blmRecKeyKPTBean);
							}
						}
						if (includeAudit)
						{
							// Audit keys are tied to a drive when their DRIVE_ID equals its
							// DEVICE_ID, so audit keys of drives no longer in BitLockerDrive are
							// not listed.
							Criteria blmAuditRecKeyCriteria = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "DRIVE_ID"), blmRecKeyDriveBean.getDriveID(), 0);
							if (!key.isEmpty())
							{
								blmAuditRecKeyCriteria = blmAuditRecKeyCriteria.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "KEY_PROTECTOR_ID"), key, 12, false));
							}
							Iterator blmAuditRecKeyItr = dataObject.getRows("BLMRecoveryKeyDetailAudit", blmAuditRecKeyCriteria);
							while (blmAuditRecKeyItr.hasNext())
							{
								BLMRecKeyKPTBean blmRecKeyKPTBean = new BLMRecKeyKPTBean();
								Row blmRecKeyRow = (Row) blmAuditRecKeyItr.next();
								blmRecKeyKPTBean.setKptID((Long) blmRecKeyRow.get("RECOVERY_KEY_AUDIT_ID"));
								blmRecKeyKPTBean.setKey((String) blmRecKeyRow.get("KEY_PROTECTOR_ID"));
								blmRecKeyKPTBean.setCreatedTime((Long) blmRecKeyRow.get("CREATED_TIME"));
								blmRecKeyKPTBean.setModifiedTime((Long) blmRecKeyRow.get("MODIFIED_TIME"));
								blmRecKeyKPTBean.setAudit(true);
								blmRecKeyKPTBeanList.add(blmRecKeyKPTBean);
							}
						}
						blmRecKeyDriveBean.setKeyprotectorList(blmRecKeyKPTBeanList);
						// A drive with no listed keys is dropped, and below a resource with no
						// remaining drives, so every returned resource holds at least one key.
						if (!blmRecKeyKPTBeanList.isEmpty())
						{
							blmRecKeyDriveBeanList.add(blmRecKeyDriveBean);
						}
					}
					blmRecKeyResourceBean.setDriveList(blmRecKeyDriveBeanList);
					if (!blmRecKeyDriveBeanList.isEmpty())
					{
						blmRecKeyResourceBeanList.add(blmRecKeyResourceBean);
					}
				}
			}
			return blmRecKeyResourceBeanList;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception...", e);
			throw e;
		}
	}

    /**
     * Adds per-computer drive aggregates to the caller's query as grouped derived tables joined to
     * Resource.RESOURCE_ID, so the caller's query must contain Resource. EncMinMaxStatusSubQuery,
     * always joined, gives min and max ENCRYPTION_STATUS and average and max ENCRYPTION_PERCENTAGE
     * over the computer's drives that have status rows; its columns are selected only when isView.
     * With isView, DiskSizeAndTypeSubQuery also adds summed DRIVE_SIZE and the smallest
     * DRIVE_TYPE.
     */
    @Override
    public SelectQuery getManagedSystemQuery(SelectQuery selectQuery, Long customerId, boolean isView) {
        String sourceMethod = "getManagedSystemQuery";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        Criteria criteria = null;
        Join join = null;
        try {
            // Added when the id is null or positive: a null id adds a CUSTOMER_ID condition with a
            // null value, while 0 or a negative id adds none, so drives of every customer are
            // aggregated.
            if (customerId == null || customerId > 0) {
                criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            }

            // The same Resource join and grouping on BitLockerDrive.RESOURCE_ID serve both
            // subqueries, giving one row per computer in each.
            join = new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);

            Column resIdCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID");
            List grpList = new ArrayList();
            grpList.add(resIdCol);
            GroupByClause groupBy = new GroupByClause(grpList);

            // Only the view needs disk size and drive type; count callers pass false and skip this
            // subquery.
            if (isView) {
                //Total disk size and drive type per machine, taken from its drives.
                String diskSizeColAlias = "TOTAL_DISK_SIZE", driveTypeColAlias = "DRIVE_TYPE";
                String derivedQueryName = "DiskSizeAndTypeSubQuery";
                SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
                subSelectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
                subSelectQuery.addJoin(join);
                if (criteria != null) {
                    subSelectQuery.setCriteria(criteria);
                }

                subSelectQuery.addSelectColumn(resIdCol);

                //Disk Size
                Column driveSizeCol = Column.getColumn("BitLockerStatus", "DRIVE_SIZE");
                // Sums DRIVE_SIZE over the computer's drives that have a status row; the inner
                // join drops drives without one.
                Column driveSizeSumCol = driveSizeCol.summation();

                subSelectQuery.addSelectColumn(driveSizeSumCol);
                driveSizeSumCol.setColumnAlias(diskSizeColAlias);

                //Drive Type
                Column driveTypeCol = Column.getColumn("BitLockerStatus", "DRIVE_TYPE");
                // The smallest DRIVE_TYPE among the computer's drives becomes its single drive
                // type.
                Column driveTypeMinCol = driveTypeCol.minimum();
                subSelectQuery.addSelectColumn(driveTypeMinCol);
                driveTypeMinCol.setColumnAlias(driveTypeColAlias);

                subSelectQuery.setGroupByClause(groupBy);

                DerivedTable deviceDerivedTable = new DerivedTable(derivedQueryName, subSelectQuery);
                // Inner join, so with isView a computer without any drive status row disappears
                // from the caller's query.
                selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn(derivedQueryName, diskSizeColAlias, diskSizeColAlias));
                selectQuery.addSelectColumn(Column.getColumn(derivedQueryName, driveTypeColAlias, driveTypeColAlias));
            }

            //Min status will be 0 - Fully Decrypted and 1- Fully Encrypted
            String encMinColAlias = "ENC_MIN_STATUS", encMaxColAlias = "ENC_MAX_STATUS", encPercentageColAlias = "ENC_AVG_STATUS", maxEncPercentageColAlias = "ENC_MAX_PERCENTAGE";
            String encMinMaxQueryName = "EncMinMaxStatusSubQuery";
            SelectQuery encMinSelectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            encMinSelectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            encMinSelectQuery.addJoin(join);
            if (criteria != null) {
                encMinSelectQuery.setCriteria(criteria);
            }

            // ENC_MIN_STATUS and ENC_MAX_STATUS
            Column encCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
            // Over the computer's drives: statuses 1 and 1 give min 1 and max 1, all encrypted,
            // while 0 and 1 give min 0 and max 1, a mix.
            Column encStatusMinCol = encCol.minimum();
            Column encStatusMaxCol = encCol.maximum();
            encMinSelectQuery.addSelectColumn(resIdCol);

            encMinSelectQuery.addSelectColumn(encStatusMinCol);
            encStatusMinCol.setColumnAlias(encMinColAlias);
            // The column name is set to the alias so outer criteria, such as those in
            // getComputerForCountCard, can address it as ENC_MIN_STATUS.
            encStatusMinCol.setColumnName(encMinColAlias);
            encStatusMinCol.setDataType("INTEGER");

            encMinSelectQuery.addSelectColumn(encStatusMaxCol);
            encStatusMaxCol.setColumnAlias(encMaxColAlias);
            encStatusMaxCol.setColumnName(encMaxColAlias);
            encStatusMaxCol.setDataType("INTEGER");

            //AVERGAE ENC_PERCENTAGE
            Column encPerCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_PERCENTAGE");
            // Average encryption percentage over the drives; two drives at 100 and 50 give 75.
            Column encPercentageAvgCol = encPerCol.average();
            encMinSelectQuery.addSelectColumn(encPercentageAvgCol);
            encPercentageAvgCol.setColumnAlias(encPercentageColAlias);
            encPercentageAvgCol.setDataType("INTEGER");
            encPercentageAvgCol.setColumnName(encPercentageColAlias);

            //MAX ENC_PERCENTAGE
            Column encPercentageMaxCol = encPerCol.maximum();
            encMinSelectQuery.addSelectColumn(encPercentageMaxCol);
            encPercentageMaxCol.setColumnAlias(maxEncPercentageColAlias);
            encPercentageMaxCol.setDataType("INTEGER");
            encPercentageMaxCol.setColumnName(maxEncPercentageColAlias);

            encMinSelectQuery.setGroupByClause(groupBy);

            DerivedTable encMinDerivedTable = new DerivedTable(encMinMaxQueryName, encMinSelectQuery);
            // Joined with an inner join even when its columns are not selected, so count callers
            // can filter on the aggregates by name.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), encMinDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            if (isView) {
                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, encMinColAlias, encMinColAlias));

                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, encMaxColAlias, encMaxColAlias));

                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, encPercentageColAlias, encPercentageColAlias));

                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, maxEncPercentageColAlias, maxEncPercentageColAlias));
            }

        } catch (Exception e) {
            // Errors are logged; the caller's query is returned with whatever joins were added
            // before the failure.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
        }
        return selectQuery;
    }

    /**
     * Counts distinct managed Windows computers of one customer whose drive aggregates fall in the
     * bucket of the given card. It starts from Resource with inner joins to ManagedComputer,
     * SecurityManagedResource and Computer, adds the BitLocker resource joins and the
     * EncMinMaxStatusSubQuery aggregates, then sets the filters and runs the count on a raw
     * connection. Returns 0 on query errors.
     */
    @Override
    public Long getComputerForCountCard(Properties countProperties, String cardName) {
        SelectQuery selectQuery = null;
        Criteria criteria = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Long count = 0L,customerId = 0L;
        // Both default to -1, so an unrecognised card name adds filters that match only aggregates
        // equal to -1.
        Integer[] min = {-1}, max = {-1};
        int minQueryConstant = QueryConstants.IN, maxQueryConstant = QueryConstants.IN;
        String sourceMethod = "getComputerForCountCard";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
        	// custId must be a Long and isMeTracker a boolean; techId is read only when
        	// isMeTracker is false. A missing isMeTracker fails with an exception that the handler
        	// below does not catch.
        	customerId = (Long)countProperties.get("custId");
            selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            // The BitLocker resource joins come first, then the per-computer encryption aggregates
            // that the criteria below filter on.
            selectQuery = getAllBitLockerResourceQuery(selectQuery);
            selectQuery = getManagedSystemQuery(selectQuery, customerId, false);

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, QueryConstants.EQUAL);
            // Managed status, RESOURCE_TYPE 1, customer and Windows platform are all required.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, QueryConstants.EQUAL));

            // The technician filter is skipped for isMeTracker callers and for users holding
            // All_Managed_Computer.
            if (!(boolean) countProperties.get("isMeTracker") && !SoMUserHandler.isUserInRole((Long) countProperties.get("techId"), "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), countProperties.get("techId"), QueryConstants.EQUAL);
                selectQuery.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }
            // FullyEncrypted needs every drive at status 1, min and max both 1; FullyDecrypted
            // needs every drive at 0.
            if (cardName.equalsIgnoreCase("FullyEncrypted")) {
                //min & max 1 - Fully Encrypted
                min = max = new Integer[]{1};

            } else if (cardName.equalsIgnoreCase("FullyDecrypted")) {
                //min & max 0 - Fully Decrypted
                min = max = new Integer[]{0};

            } else if (cardName.equalsIgnoreCase("EncryptionInprogress")) {
                //For Encryption in Progress -  Both Encryption & Decryption in Progress will be considered
                //2 - FullyEncryptedUsedDiskSpace
                //4 - EncryptionInProgress
                min = new Integer[]{0, 2, 4};
                // In progress means min in 0, 2 or 4 and max in 2 or 4. Drives at 0 and 4 give min
                // 0 and max 4 and count; drives at 1 and 1, or 0 and 0, do not, since their max is
                // neither 2 nor 4.
                max = new Integer[]{2, 4};
                minQueryConstant = QueryConstants.IN;
                maxQueryConstant = QueryConstants.IN;

            } else if (cardName.equalsIgnoreCase("PartiallyEncrypted")) {
                //Average encryption percentage is not 100
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_AVG_STATUS"), new Integer[]{100}, QueryConstants.NOT_IN));
                //Highest encryption percentage is 100
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_MAX_PERCENTAGE", "ENC_MAX_PERCENTAGE"), 100, QueryConstants.EQUAL));
            }

            // PartiallyEncrypted uses the percentage aggregates instead: average not 100 and
            // highest 100. Drives at 100 and 40 average 70 with a max of 100 and count; a single
            // drive at 100 averages 100, and drives all at 40 have a max of 40, so neither counts.
            // Other cards filter on the status min and max here.
            if (!cardName.equalsIgnoreCase("PartiallyEncrypted")) {
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_MIN_STATUS"), min, minQueryConstant));
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_MAX_STATUS"), max, maxQueryConstant));
            }

            selectQuery.setCriteria(criteria);

            // Counts distinct computers, so a computer repeated by the joins is counted once.
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").distinct().count());

            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            // The count is the first column of the last row read; a null value leaves 0.
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    count = Long.parseLong(value.toString());
                }
            }
            return count;

        } catch (QueryConstructionException | SQLException ex) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Unable to fetch Computer Count for the Card " + cardName, ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Unable to fetch Encrypted Computer Count to machine:", ex);
            }
        }
        return count;
    }

    /**
     * Lists the key protectors available on one drive as maps holding id, the KPT_ID, and name,
     * its label from BitLockerBeanUtil; each row gives one map, so repeated types stay repeated,
     * and KPT_ID must be non-null for the int cast. A drive with none gives an empty list; errors
     * are logged and rethrown.
     */
    @Override
    public ArrayList getBitLockerDriveAvailableKeyProtectorID(Long bldId) throws Exception {
        String sourceMethod = "getBitLockerDriveAvailableKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        HashMap hashMap;
        Criteria criteria = new Criteria(Column.getColumn("BLMAvailableKeyProtector", "BLD_ID"), bldId, QueryConstants.EQUAL);
        ArrayList<HashMap> kptNames = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            selectQuery.addJoin(new Join("BitLockerDrive", "BLMAvailableKeyProtector", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "KPT_ID"));
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "AVAILABLE_KEY_PROTECTOR_ID"));
            DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("BLMAvailableKeyProtector");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    hashMap = new HashMap();
                    int id = (int) row.get("KPT_ID");
                    String name = BitLockerBeanUtil.getInstance().getKeyProtectorType(id);
                    hashMap.put("id", id);
                    hashMap.put("name", name);
            		kptNames.add(hashMap);
                }
            }
            return kptNames;
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * Records when a changed recovery key was viewed, one row per resource, drive and key
     * protector id. An existing row gets the new VIEWED_TIME, and only the first one if several
     * match; otherwise a new row including the drive letter is added. The single update call at
     * the end saves either case. Failures are logged and rethrown.
     */
    @Override
    public void setBitLockerChangeRecoveryKey(BLMRecoveryKeyViewBean bitLockerChangeRecoveryKey) throws Exception {
        String sourceMethod = "setBitLockerChangeRecoveryKey";
        DataObject dataObject = null;
        Criteria criteria = null;
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            
            criteria = new Criteria(Column.getColumn("BLMChangeRecoveryKey", "RESOURCE_ID"), bitLockerChangeRecoveryKey.getResourceId(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("BLMChangeRecoveryKey", "DRIVE_ID"), bitLockerChangeRecoveryKey.getDriveId(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("BLMChangeRecoveryKey", "KEY_PROTECTOR_ID"), bitLockerChangeRecoveryKey.getKptId(), QueryConstants.EQUAL));
            dataObject = BLMSyMUtil.getPersistence().get("BLMChangeRecoveryKey", criteria);
            
            if(dataObject != null && !dataObject.isEmpty()) {
            	Row row = dataObject.getRow("BLMChangeRecoveryKey");
                row.set("VIEWED_TIME", bitLockerChangeRecoveryKey.getViewedTime());
                dataObject.updateRow(row);
            } else {
	            dataObject = BLMSyMUtil.getPersistence().constructDataObject();
	            Row row = new Row("BLMChangeRecoveryKey");
	            row.set("RESOURCE_ID", bitLockerChangeRecoveryKey.getResourceId());
	            row.set("KEY_PROTECTOR_ID", bitLockerChangeRecoveryKey.getKptId());
	            row.set("DRIVE_ID", bitLockerChangeRecoveryKey.getDriveId());
	            row.set("DRIVE_LETTER", bitLockerChangeRecoveryKey.getDriveLetter());
	            row.set("VIEWED_TIME", bitLockerChangeRecoveryKey.getViewedTime());
	            dataObject.addRow(row);
            }
            BLMSyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    /**
     * Returns the view records of resources that belong to the customer and are still
     * security-managed, using inner joins. VIEWED_TIME is divided by 1000 in the returned
     * DataObject, so 5500 becomes 5; the change is only in memory, and saving this DataObject back
     * would store the divided values. A null VIEWED_TIME fails on unboxing.
     */
    @Override
    public DataObject getBitlockerChangeRecoveryKey(Long customerID) throws DataAccessException {
        String sourceMethod = "getBitlockerChangeRecoveryKey";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BLMChangeRecoveryKey"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("BLMChangeRecoveryKey", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("BLMChangeRecoveryKey", "CHANGE_REC_KEY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BLMChangeRecoveryKey", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BLMChangeRecoveryKey", "DRIVE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BLMChangeRecoveryKey", "DRIVE_LETTER"));
            selectQuery.addSelectColumn(Column.getColumn("BLMChangeRecoveryKey", "KEY_PROTECTOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BLMChangeRecoveryKey", "VIEWED_TIME"));
            dataObject = BLMSyMUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("BLMChangeRecoveryKey");
            long time = 0;
            while (iterator.hasNext()) {
                Row changeRecKeyRow = (Row) iterator.next();
                time = (long) changeRecKeyRow.get("VIEWED_TIME");
                time = time / 1000;
                changeRecKeyRow.set("VIEWED_TIME", time);
                dataObject.updateRow(changeRecKeyRow);
            }

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return dataObject;
    }

    /**
     * Returns the drive letter of a BLD_ID, or an empty string when the drive is unknown; log
     * lines carry the label getBitLockerDriveKeyProtectorID.
     */
    @Override
    public String getDriveLetter(Long bldId) throws DataAccessException {
        String sourceMethod = "getBitLockerDriveKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        String driveLetter = "";
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"), bldId, QueryConstants.EQUAL);
        try {
            DataObject dataObject = BLMSyMUtil.getPersistence().get("BitLockerDrive", criteria);
            if (!dataObject.isEmpty()) {
                driveLetter = (String) dataObject.getFirstValue("BitLockerDrive", "DRIVE_LETTER");
            }
            return driveLetter;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

	/**
	 * Delegates with tpmDetails set to 0.
	 */
	@Override
	public Long getAssociatedPolicyCount(Long blmPolicyType, Long customerID) {
		return getAssociatedPolicyCount(blmPolicyType, customerID, 0L);
	}
	
	/**
	 * Counts distinct published, non-deleted BitLocker policies that are attached to at least one
	 * configuration, optionally limited to a customer, an ACTION and a TPM key protector kind.
	 * DBUtil.getRecordCount runs the query; any error is logged and 0 returned.
	 */
	@Override
	public Long getAssociatedPolicyCount(Long blmPolicyType, Long customerID, Long tpmDetails) {
		final String sourceMethod = "getAssociatedPolicyCount";
		Criteria selectCriteria = null;
		Long associatedPolicyCount = 0L;
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
			// The inner join to CFGDataToPolicy keeps only policies attached to at least one
			// configuration.
			selectQuery.addJoin(new Join("Policy", "CFGDataToPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectCriteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0);
			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "STATUS"), 2, 0));
			// A null or non-positive customer id skips both the mapping join and the customer
			// filter, counting across customers.
			if (customerID != null && customerID > 0L) {
				selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectCriteria = selectCriteria.and(new Criteria(new Column("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
			}

			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "BitLocker", 0));

			if (blmPolicyType != null) {
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "ACTION"), blmPolicyType, 0));
			}
			
			// A TPM filter is added only when tpmDetails equals the TPM-and-PIN id or the
			// TPM-and-enhanced-PIN id; any other value leaves KPT_WITH_TPM unfiltered.
			if(tpmDetails == BLMDataDictConstants.SupportedKeyProtectorType.TPMANDPIN.getSupportedKeyProtectorTypeId()){
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDPIN.getSupportedKeyProtectorTypeId(), 0));
			}
			else if(tpmDetails == BLMDataDictConstants.SupportedKeyProtectorType.TPMANDENHANCEDPIN.getSupportedKeyProtectorTypeId()){
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDENHANCEDPIN.getSupportedKeyProtectorTypeId(), 0));
			}
			
			selectQuery.setCriteria(selectCriteria);
			// Counts distinct POLICY_IDs, so a policy attached to several configurations counts
			// once.
			selectQuery.addSelectColumn(Column.getColumn("Policy", "POLICY_ID").distinct().count());
			associatedPolicyCount = (long) DBUtil.getRecordCount(selectQuery);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
		}
		return associatedPolicyCount;
	}
	
	
	
	/**
	 * Runs one aggregate over published, non-deleted BitLocker policies, optionally per customer
	 * and ACTION, and returns a map with one entry keyed by the metric name. The listed meTrackKey
	 * values either add one settings condition to the policy count or replace the aggregate with
	 * the min or max of a period column. Errors are logged, never thrown.
	 */
	@Override
	public HashMap<String, Integer> getPolicyCountByStatus(Long blmPolicyType, Long customerID, String meTrackKey) {
		final String sourceMethod = "getPolicyCountByStatus";
		DataSet ds = null;
		Connection con = null;
		HashMap<String, Integer> policyCountStatusMap = new HashMap<>();
		Criteria selectCriteria = null;
		// Default key, used when meTrackKey is null or not one of the listed cases; the result is
		// then the plain count of matching policies.
		String statusType = "enc_published_policy";
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));
			selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
			selectCriteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, 0);
			if (customerID != null && customerID > 0L) {
				selectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 2));
				selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
			}

			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "STATUS"), 2, 0));
			selectCriteria = selectCriteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), "BitLocker", 0));

			if (blmPolicyType != null) {
				selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "ACTION"), blmPolicyType, 0));
			}
			Column targetColumn = new Column("Policy", "POLICY_ID");
			Column aggregateColumn = targetColumn.distinct().count();
			if(meTrackKey != null) {
				switch (meTrackKey) {
				case "enc_published_policy":
					statusType = meTrackKey;
					break;
				case "used_space":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "ENCRYPTION_LEVEL"), BLMConstants.USED_SPACE, 0));
					break;
				case "os_only":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "DRIVE_TYPE"), BLMConstants.ONLY_OS, 0));
					break;
				case "passphrase":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "MACHINES_WITHOUT_TPM"), true, 0));
					break;
				case "rotate_rec_key":
					statusType = meTrackKey;
					// rotate_rec_key counts policies whose IS_ROTATE_REC_KEY_ENABLED is false.
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "IS_ROTATE_REC_KEY_ENABLED"), false, 0));
					break;
				case "DC_sync":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "DOMAIN_CONTROLLER_SYNC"), true, 0));
					break;						
				case "tpm_and_pin_policy":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDPIN.getSupportedKeyProtectorTypeId(), 0));
					break;						
				case "tpm_and_enhanced_pin_policy":
					statusType = meTrackKey;
					selectCriteria = selectCriteria.and(new Criteria(new Column("BitLockerMgmtPolicy", "KPT_WITH_TPM"), BLMDataDictConstants.SupportedKeyProtectorType.TPMANDENHANCEDPIN.getSupportedKeyProtectorTypeId(), 0));
					break;
				case "min_grace_period":
					statusType = meTrackKey;
					// The period columns are typed INTEGER before aggregating; distinct does not
					// change a minimum or maximum.
					targetColumn= new Column("BitLockerMgmtPolicy", "PASSWORD_GRACE_PERIOD");
					targetColumn.setDataType("INTEGER");
					aggregateColumn= targetColumn.distinct().minimum();
					break;
				case "max_grace_period":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "PASSWORD_GRACE_PERIOD");
					targetColumn.setDataType("INTEGER");
					aggregateColumn= targetColumn.distinct().maximum();
					break;
				case "rec_key_min_interval":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "REC_KEY_EXPIRY_PERIOD");
					targetColumn.setDataType("INTEGER");
					aggregateColumn= targetColumn.distinct().minimum();
					break;
				case "rec_key_max_interval":
					statusType = meTrackKey;
					targetColumn= new Column("BitLockerMgmtPolicy", "REC_KEY_EXPIRY_PERIOD");
					targetColumn.setDataType("INTEGER");
					aggregateColumn= targetColumn.distinct().maximum();
					break;
				default:
					break;
				}
			}
			
			selectQuery.setCriteria(selectCriteria);
			selectQuery.addSelectColumn(aggregateColumn);
			ds = relAPI.executeQuery(selectQuery,con);				
			// The entry is put before reading, so no rows or a null aggregate still report 0; an
			// error before this point leaves the map empty.
			policyCountStatusMap.put(statusType, 0);
			while (ds.next()) {
				Object policyCount = ds.getValue(1);	
				if (policyCount != null) {
					policyCountStatusMap.put(statusType, (Integer)policyCount);
				}					
			}
			ds.close();
		} catch (Exception exp) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
		} finally {
			try {
				// Connection and data set are closed here even after the close above; errors while
				// closing are only logged.
				if (con != null) {
					con.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception exp) {
				logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
			}
		}
		return policyCountStatusMap;
	}
	
	
	
	/**
	 * Counts managed, security-managed computers whose smallest drive DRIVE_TYPE, taken over
	 * drives with a status row, equals the VM device type id, optionally per customer. With
	 * isEncrypt it also requires min and max ENCRYPTION_STATUS to equal the fully-encrypted id.
	 * The per-computer values come from a grouped derived table joined on RESOURCE_ID; errors are
	 * logged and 0 returned.
	 */
	@Override
	public Integer getVMMachineCount(Long customerID, boolean isEncrypt) {
		final String sourceMethod = "getVMMachineCount";
		Criteria selectCriteria = null;
		int totalVMCount = 0;
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			// Customer filter only for a positive id; otherwise computers of all customers are
			// counted.
			if (customerID != null && customerID > 0L) {
				selectCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			}
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());

			//Join using derived table
			Column resIdCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID");
			Criteria deviceDerivedCri = null;
			if (customerID != null && customerID > 0L) {
				deviceDerivedCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
			}				
			
			String driveTypeColAlias = "DRIVE_TYPE", encMinColAlias = "ENC_MIN_STATUS", encMaxColAlias = "ENC_MAX_STATUS",derivedQueryName = "deriveTypeSubQuery";
			SelectQuery dervQry = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
			// Inner join to BitLockerStatus, so only drives with a status row feed the
			// per-computer minimums and maximums.
			dervQry.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
			dervQry.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			if (deviceDerivedCri != null) {
				dervQry.setCriteria(deviceDerivedCri);
			}
			dervQry.addSelectColumn(resIdCol);
			Column driveTypeCol = Column.getColumn("BitLockerStatus", "DRIVE_TYPE");
			Column driveTypeMinCol = driveTypeCol.minimum();
			dervQry.addSelectColumn(driveTypeMinCol);
			driveTypeMinCol.setColumnAlias(driveTypeColAlias);
			if (isEncrypt) {
				Column encCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
				Column encStatusMinCol = encCol.minimum();	
				Column encStatusMaxCol = encCol.maximum();	
				dervQry.addSelectColumn(encStatusMinCol);					
				encStatusMinCol.setColumnAlias(encMinColAlias);
				dervQry.addSelectColumn(encStatusMaxCol);					
				encStatusMaxCol.setColumnAlias(encMaxColAlias);
				// The criteria chain starts here when no customer filter exists.
				if(selectCriteria == null) {
					selectCriteria = new Criteria(Column.getColumn(derivedQueryName, encMinColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0);						
				}
				else {
					selectCriteria = selectCriteria.and(new Criteria(Column.getColumn(derivedQueryName, encMinColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0));
				}									
				// Min and max both equal to the fully-encrypted id means every drive with a status
				// row is fully encrypted.
				selectCriteria =selectCriteria.and(new Criteria(Column.getColumn(derivedQueryName, encMaxColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0));
			}
			List grpList = new ArrayList();
			grpList.add(resIdCol);
			GroupByClause groupBy = new GroupByClause(grpList);
			dervQry.setGroupByClause(groupBy);
			DerivedTable deviceDerivedTable = new DerivedTable(derivedQueryName, dervQry);
			selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			if(selectCriteria == null) {
				selectCriteria = new Criteria(Column.getColumn(derivedQueryName, driveTypeColAlias), BLMDataDictConstants.BitLockerDeviceType.VM.getBitLockerDeviceTypeId(), 0);
			}				
			else {			
				selectCriteria = selectCriteria.and(new Criteria(Column.getColumn(derivedQueryName, driveTypeColAlias), BLMDataDictConstants.BitLockerDeviceType.VM.getBitLockerDeviceTypeId(), 0));
			}

			selectQuery.setCriteria(selectCriteria);
			// DBUtil.getRecordCount runs the query; any error is logged and the count stays 0.
			totalVMCount = DBUtil.getRecordCount(selectQuery);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", exp);
		}
		return totalVMCount;
	}
	
	/**
	 * Returns true when a BLMTPMDetail row exists for the resource and the resource is a managed,
	 * security-managed computer; the row's IS_AVAILABLE value is not consulted. Persistence errors
	 * are logged and rethrown; log lines carry the label getBitLockerDriveKeyProtectorID.
	 */
	@Override
	public boolean getTPMAvailable(Long groupID) throws DataAccessException {
		String sourceMethod = "getBitLockerDriveKeyProtectorID";
		logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
		boolean isTPMAvailable = false;
		SelectQuery sQuery = null;
		Criteria resourceCrit = null;
		try {
			sQuery = new SelectQueryImpl(Table.getTable("BLMTPMDetail"));		
			sQuery.addJoin(new Join("BLMTPMDetail", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			sQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			sQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			resourceCrit = new Criteria(Column.getColumn("BLMTPMDetail", "RESOURCE_ID"), groupID, 0);
			sQuery.setCriteria(resourceCrit);
			sQuery.addSelectColumn(Column.getColumn("BLMTPMDetail", "ID"));		
			DataObject dataObj = BLMSyMUtil.getPersistence().get(sQuery);
			if (!dataObj.isEmpty()) {
				isTPMAvailable = true;
			}
			return isTPMAvailable;
		}
		catch (DataAccessException e) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
		
			throw e;
		}
	}

    /**
     * Counts managed, security-managed computers that have no BLMTPMDetail row and whose drives
     * with status rows are all fully encrypted, optionally per customer. The encryption test uses
     * a grouped derived table of min and max ENCRYPTION_STATUS per computer; errors are logged and
     * 0 returned.
     */
    @Override
    public Integer getWithOutTPMMachineCount(Long customerID) {
        String sourceMethod = "getWithOutTPMMachineCount";
        Criteria criteria = null;
        int encWithOutTPMCount = 0;
        Criteria derivedCriteria;
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // Left join, so computers with no TPM row survive the join and can be picked out by
            // the null test on ID.
            selectQuery.addJoin(new Join("SecurityManagedResource", "BLMTPMDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));

            // Computers without a TPM detail row
            criteria = new Criteria(Column.getColumn("BLMTPMDetail", "ID"), null, 0);

            if ((customerID != null) && (customerID > 0)) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            }
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").count());
            {
                Column resIdCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID");
                derivedCriteria = null;
                if ((customerID != null) && (customerID > 0)) {
                    derivedCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                }
                String encMinColAlias = "ENC_MIN_STATUS";
                String encMaxColAlias = "ENC_MAX_STATUS";
                String derivedQueryName;
                DerivedTable deviceDerivedTable;
                {
                    derivedQueryName = "deriveTypeSubQuery";
                    SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
                    subSelectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
                    subSelectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    {
                        if (derivedCriteria != null) {
                            subSelectQuery.setCriteria(derivedCriteria);
                        }
                    }
                    subSelectQuery.addSelectColumn(resIdCol);
                    Column encCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
                    Column encStatusMinCol = encCol.minimum();
                    Column encStatusMaxCol = encCol.maximum();
                    subSelectQuery.addSelectColumn(encStatusMinCol);
                    encStatusMinCol.setColumnAlias(encMinColAlias);
                    subSelectQuery.addSelectColumn(encStatusMaxCol);
                    encStatusMaxCol.setColumnAlias(encMaxColAlias);
                    // Only computers whose drives are all fully encrypted
                    criteria = criteria.and(new Criteria(Column.getColumn(derivedQueryName, encMinColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0));
                    // Together with the minimum test, every drive with a status row must be fully
                    // encrypted.
                    criteria = criteria.and(new Criteria(Column.getColumn(derivedQueryName, encMaxColAlias), BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId(), 0));

                    List grpList = new ArrayList();
                    grpList.add(resIdCol);
                    GroupByClause groupBy = new GroupByClause(grpList);
                    subSelectQuery.setGroupByClause(groupBy);
                    deviceDerivedTable = new DerivedTable(derivedQueryName, subSelectQuery);
                }
                // Inner join to the per-computer aggregate, so computers without any drive status
                // row are not counted.
                selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            }
            selectQuery.setCriteria(criteria);
            encWithOutTPMCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return encWithOutTPMCount;
    }

    /**
     * Delegates with onlyBitLockerAvailable false, counting every managed Windows computer in
     * scope.
     */
    @Override
    public Long getAllComputerCount(Long customerID, Long techID) {
        return this.getAllComputerCount(customerID, techID, false);
    }

    /**
     * Counts managed Windows computers of the customer that are security-managed and visible to
     * the technician, optionally only those whose BLMResourceDetail row has IS_AVAILABLE true.
     * DBUtil.getRecordActualCount counts distinct SecurityManagedResource RESOURCE_IDs, so
     * repeated rows count once; errors are logged and 0 returned.
     */
    @Override
    public Long getAllComputerCount(Long customerID, Long techID, boolean onlyBitLockerAvailable) {
        String sourceMethod = "getAllComputerCount";
        long count = 0L;
        Criteria criteria = null;
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked {2}", new Object[]{sourceClass, sourceMethod, onlyBitLockerAvailable});

            SelectQuery totalCountSq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            totalCountSq.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));

            if (!SoMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                totalCountSq.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }

            // Added before getAllBitLockerResourceQuery runs: that helper skips tables already
            // present, so BLMResourceDetail stays an inner join with IS_AVAILABLE true instead of
            // becoming the helper's left join.
            if(onlyBitLockerAvailable){
                Criteria blmResourceCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("BLMResourceDetail", "RESOURCE_ID"), 0);
                blmResourceCriteria = blmResourceCriteria.and(new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), true, 0));
                totalCountSq.addJoin(new Join("ManagedComputer", "BLMResourceDetail", blmResourceCriteria, 2));
            }

            totalCountSq = getAllBitLockerResourceQuery(totalCountSq);

            totalCountSq.setCriteria(criteria);
            count = DBUtil.getRecordActualCount(totalCountSq, "SecurityManagedResource", "RESOURCE_ID");

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return count;
    }

    /**
     * Counts managed Windows computers of the customer, visible to the technician, that have at
     * least one ResourcePolicy row whose POLICY_ID has BitLocker settings; policy status and
     * deletion are not checked. Each computer counts once; errors are logged and 0 returned.
     */
    @Override
    public Long getComputerCountWithPolicy(Long customerID, Long techID) {
        String sourceMethod = "getComputerCountWithPolicy";
        long count = 0L;
        Criteria criteria = null;
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});

            SelectQuery totalCountSq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            totalCountSq.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("Resource", "ResourcePolicy", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ResourcePolicy", "BitLockerMgmtPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

            totalCountSq = getAllBitLockerResourceQuery(totalCountSq);

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));

            if (!SoMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                totalCountSq.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }

            totalCountSq.setCriteria(criteria);
            count = DBUtil.getRecordActualCount(totalCountSq, "SecurityManagedResource", "RESOURCE_ID");

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return count;
    }

    /**
     * Returns the customer's resource row with its BitLocker detail and extension rows
     * left-joined; a resource of another customer gives an empty DataObject. Errors are logged and
     * rethrown.
     */
    @Override
    public DataObject getBitLockerResourceDetails(Long resourceID, Long customerID) throws DataAccessException {
        String sourceMethod = "getBitLockerResourceDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "BLMResourceDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("Resource", "BLMResourceDetailsExt", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BLMResourceDetail", "*"));
            selectQuery.addSelectColumn(Column.getColumn("BLMResourceDetailsExt", "*"));
            return BLMSyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
            throw e;
        }
    }

    /**
     * Counts managed Windows computers of the customer, visible to the technician, that have the
     * BitLocker add-on at STATUS 1 but a BLMResourceDetail row with IS_AVAILABLE false; computers
     * with no detail row are not counted. Errors are logged and 0 returned.
     */
    @Override
    public Long getBitLockerUnAvailableComputerCount(Long customerID, Long techID) {
        long count = 0L;
        Criteria criteria = null;
        String sourceMethod = "getBitLockerUnAvailableComputerCount";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {


            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            selectQuery.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            // Computer is already joined, so the helper adds only the security, detail and add-on
            // joins, with IS_AVAILABLE false.
            selectQuery = getBitLockerInstalledAndAvailableQuery(selectQuery,false);

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));

            if (!SoMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                selectQuery.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }
            selectQuery.setCriteria(criteria);
            count = DBUtil.getRecordActualCount(selectQuery, "SecurityManagedResource", "RESOURCE_ID");

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
        }
        return count;
    }

    /**
     * Adds, only when the query already contains ManagedComputer, the joins it lacks:
     * SecurityManagedResource, BLMResourceDetail with IS_AVAILABLE equal to isAvailable, Windows
     * Computer, and the add-on status row at STATUS 1 for the add-on named BitLocker. All are
     * inner joins, so each one narrows the rows. A query without ManagedComputer is returned
     * unchanged.
     */
    @Override
    public SelectQuery getBitLockerInstalledAndAvailableQuery(SelectQuery selectQuery,boolean isAvailable) {
        // Each check looks at the tables already in the query; a table already present keeps its
        // own join and does not get the conditions below.
        boolean managedResourceTableCheck = selectQuery.getTableList().contains(new Table("ManagedComputer"));
        boolean securityManagedResourceTableCheck = selectQuery.getTableList().contains(new Table("SecurityManagedResource"));
        boolean uesAgentStatusTableCheck = selectQuery.getTableList().contains(new Table("UESAgentStatusToResource"));
        boolean blmResourceDetailTableCheck = selectQuery.getTableList().contains(new Table("BLMResourceDetail"));
        boolean computerTableCheck = selectQuery.getTableList().contains(new Table("Computer"));
        if (managedResourceTableCheck) {
            if (!securityManagedResourceTableCheck) {
                selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            }
            if (!blmResourceDetailTableCheck) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("BLMResourceDetail", "RESOURCE_ID"), 0);
                // isAvailable chooses which computers this inner join keeps: true for BitLocker
                // available, false for unavailable.
                criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), isAvailable, 0)); //To get BitLocker installed computers
                selectQuery.addJoin(new Join("ManagedComputer", "BLMResourceDetail", criteria, 2));
            }
            if (!computerTableCheck) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, 2));
            }
            if (!uesAgentStatusTableCheck) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("UESAgentStatusToResource", "RESOURCE_ID"), 0);
                // Inner joins to the add-on status row at STATUS 1 and to the add-on named
                // BitLocker, so computers without that add-on row are dropped.
                criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "STATUS"), 1, 0)); //To get UEMS managed BitLocker installed computers
                selectQuery.addJoin(new Join("ManagedComputer", "UESAgentStatusToResource", criteria, 2));
                Criteria addonCriteria = new Criteria(Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID"), Column.getColumn("AddOns", "ADD_ON_ID"), 0);
                addonCriteria = addonCriteria.and(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "BitLocker", 0)); //To get UEMS managed BitLocker installed computers
                selectQuery.addJoin(new Join("UESAgentStatusToResource", "AddOns", addonCriteria, 2));
            }
        }
        return selectQuery;
    }

    /**
     * Adds, only when the query contains ManagedComputer, the BitLocker resource joins it lacks:
     * SecurityManagedResource (inner), BLMResourceDetail and BLMResourceDetailsExt (left), Windows
     * Computer (inner), and a left-joined derived table uesComponentSubQuery with the BitLocker
     * add-on's state per resource. A query without ManagedComputer is returned unchanged.
     */
    @Override
    public SelectQuery getAllBitLockerResourceQuery(SelectQuery selectQuery) {
        boolean managedResourceTableCheck = selectQuery.getTableList().contains(new Table("ManagedComputer"));
        boolean securityManagedResourceTableCheck = selectQuery.getTableList().contains(new Table("SecurityManagedResource"));
        boolean uesAgentStatusTableCheck = selectQuery.getTableList().contains(new Table("UESAgentStatusToResource"));
        boolean blmResourceDetailTableCheck = selectQuery.getTableList().contains(new Table("BLMResourceDetail"));
        boolean blmResourceDetailsExtTableCheck = selectQuery.getTableList().contains(new Table("BLMResourceDetailsExt"));
        boolean computerTableCheck = selectQuery.getTableList().contains(new Table("Computer"));
        boolean uesComponentSubQueryCheck = selectQuery.getDerivedTables().contains("uesComponentSubQuery");

        if (managedResourceTableCheck) {
            if (!securityManagedResourceTableCheck) {
                selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            }
            if (!blmResourceDetailTableCheck) {
                selectQuery.addJoin(new Join("ManagedComputer", "BLMResourceDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            }
            if (!blmResourceDetailsExtTableCheck) {
                selectQuery.addJoin(new Join("ManagedComputer", "BLMResourceDetailsExt", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            }
            if (!computerTableCheck) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, 2));
            }
            // The derived table is added unless both the add-on status table and the derived table
            // are already in the query.
            if (!uesAgentStatusTableCheck || !uesComponentSubQueryCheck) {
                String uesStatusAlias = "UES_STATUS";
                String uesRemarksAlias = "UES_REMARKS";
                String uesVersionAlias = "UES_VERSION";
                String uesDerivedQueryName="";
                {
                    uesDerivedQueryName = "uesComponentSubQuery";
                    SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("UESAgentStatusToResource"));
                    subSelectQuery.addJoin(new Join("UESAgentStatusToResource", "AddOns", new String[]{"ADD_ON_ID"}, new String[]{"ADD_ON_ID"}, 2));
                    // Only rows of the add-on named BitLocker feed the subquery, which exposes
                    // STATUS, REMARKS and AGENT_VERSION as UES_STATUS, UES_REMARKS and
                    // UES_VERSION.
                    Criteria addonCriteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "BitLocker", 0); //To get UEMS managed BitLocker installed computers
                    subSelectQuery.setCriteria(addonCriteria);
                    Column resIdCol = Column.getColumn("UESAgentStatusToResource", "RESOURCE_ID");
                    subSelectQuery.addSelectColumn(resIdCol);
                    Column uesStatusCol = new Column("UESAgentStatusToResource", "STATUS");
                    subSelectQuery.addSelectColumn(uesStatusCol);
                    uesStatusCol.setColumnAlias(uesStatusAlias);
                    Column uesRemarksCol = new Column("UESAgentStatusToResource", "REMARKS");
                    subSelectQuery.addSelectColumn(uesRemarksCol);
                    uesRemarksCol.setColumnAlias(uesRemarksAlias);
                    Column uesVersionCol = new Column("UESAgentStatusToResource", "AGENT_VERSION");
                    subSelectQuery.addSelectColumn(uesVersionCol);
                    uesVersionCol.setColumnAlias(uesVersionAlias);
                    DerivedTable uesDerivedTable = new DerivedTable(uesDerivedQueryName, subSelectQuery);
                    // Left join, so computers without the add-on row keep null add-on columns
                    // instead of being dropped.
                    selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), uesDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
                }
            }
        }
        return selectQuery;
    }

    /**
     * Counts computers in scope whose PREREQUISITE_STATUS matches the requested status, on top of
     * getPrerequisitesQuery and setScopeCriteria. DBUtil.getRecordActualCount counts distinct
     * Resource RESOURCE_IDs; errors are logged and 0 returned.
     */
    @Override
    public Long getPrerequisitesFailedComputersCount(Long customerId, Long loginID, Integer prerequisiteStatus) {
        String sourceMethod = "getPrerequisitesFailedComputersCount";
        logger.logp(Level.INFO, sourceClass, sourceMethod, "invoked");
        long count = 0;
        Criteria criteria = null;
        try {

            SelectQuery selectQuery = getPrerequisitesQuery();

            // A null status fails on unboxing, is caught, and 0 is returned.
            switch (prerequisiteStatus) {
                case BLMConstants.STATUS_UNKNOWN:
                    // Unknown also takes computers with a null PREREQUISITE_STATUS, which includes
                    // those without an extension row, since that join is a left join.
                    criteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), BLMConstants.STATUS_UNKNOWN, 0).or(new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), null, 0));
                    break;
                case BLMConstants.COMPATIBLE:
                    criteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), BLMConstants.COMPATIBLE, 0);
                    break;
                case BLMConstants.INCOMPATIBLE:
                    criteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), BLMConstants.INCOMPATIBLE, 0);
                    break;
                default:
                    // Any other value adds no status filter, so every computer in scope is
                    // counted.
                    break;
            }
            selectQuery.setCriteria(criteria);
            // Windows platform, scope, customer and role-based limits are added after the status
            // filter.
            selectQuery = setScopeCriteria(selectQuery, customerId, loginID);
            count = DBUtil.getRecordActualCount(selectQuery, "Resource", "RESOURCE_ID");

        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Unable to fetch the Count", ex);
        }

        return count;
    }

    /**
     * Counts compatible computers in scope that have no BitLocker policy assigned. A grouped
     * derived table lists each resource with a BitLocker ResourcePolicy row, and computers are
     * kept only when that table has no match. Errors are logged and 0 returned.
     */
    @Override
    public Long getComputersAvailableForEncryptionCount(Long customerId, Long loginID) {

        String sourceMethod = "getComputersAvailableForEncryptionCount";
        logger.logp(Level.INFO, sourceClass, sourceMethod, "invoked");
        long count = 0;
        try {
            SelectQuery selectQuery = getPrerequisitesQuery();
            Criteria criteria = new Criteria(new Column("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), BLMConstants.COMPATIBLE, 0);

            String derivedQueryName = "PolicyCountSubQuery";

            SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
            subSelectQuery.addJoin(new Join("ResourcePolicy", "Policy",
                    new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, 2));
            // Any ResourcePolicy row whose policy is of type BitLocker counts, whatever the
            // policy's status or deletion flag.
            Criteria policyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0);
            subSelectQuery.setCriteria(policyCriteria);

            Column resIdCol = Column.getColumn("ResourcePolicy", "RESOURCE_ID");
            subSelectQuery.addSelectColumn(resIdCol);

            List grpList = new ArrayList<>();
            grpList.add(resIdCol);

            GroupByClause groupBy = new GroupByClause(grpList);
            // Grouping by resource gives one row per computer, so the left join does not multiply
            // computers that have several BitLocker policies.
            subSelectQuery.setGroupByClause(groupBy);

            DerivedTable deviceDerivedTable = new DerivedTable(derivedQueryName, subSelectQuery);

            // Left join to the BitLocker policy subquery; rows without a match have no BitLocker policy yet
            selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));

            criteria = criteria.and(new Criteria(Column.getColumn(derivedQueryName, "RESOURCE_ID"), null, 0));

            selectQuery.setCriteria(criteria);
            selectQuery = setScopeCriteria(selectQuery, customerId, loginID);
            count = DBUtil.getRecordActualCount(selectQuery, "Resource", "RESOURCE_ID");

        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Unable to fetch the Count", ex);
        }
        return count;
    }

    /**
     * Base query for prerequisite figures: inner joins to Resource, Computer and
     * SecurityManagedResource and a left join to BLMResourceDetailsExt, with no columns or
     * criteria; callers add those and then call setScopeCriteria.
     */
    @Override
    public SelectQuery getPrerequisitesQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource",
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "Computer",
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "SecurityManagedResource",
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "BLMResourceDetailsExt",
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
        return query;
    }

    /**
     * ANDs the Windows platform filter, SoMCoreUtil's scope criteria and, for a positive customer
     * id, the customer filter onto any criteria already set. For a positive login id it then hands
     * the query to RBCAQueryProvider.getRBCAQueryUsingCG and returns what that gives. The query
     * must already contain Computer and Resource.
     */
    @Override
    public SelectQuery setScopeCriteria(SelectQuery selectQuery, Long customerId, Long loginID) {
        Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0);
        criteria = criteria.and(SoMCoreUtil.getInstance().getScopeCriteria());
        if (customerId != null && customerId > 0L) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        Criteria baseCriteria = selectQuery.getCriteria();
        if (baseCriteria != null) {
            baseCriteria = baseCriteria.and(criteria);
        } else {
            baseCriteria = criteria;
        }
        selectQuery.setCriteria(baseCriteria);
        if (loginID != null && loginID > 0) {
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
        }
        return selectQuery;
    }

    /**
     * Counts incompatible computers in scope and how many show each failure cause, using CASE sums
     * over BLMResourceDetailsExt: BitLocker unavailable, disabled, WMI failure, TPM issue, GPO
     * mismatch and BIOS issue. Each non-null sum becomes one BLMPrerequisitesBean via
     * fillPrerequisitesData. Errors are logged and the wrapper returned as filled so far.
     */
    @Override
    public BLMPrerequisitesWrapperBean getPrerequisiteDetails(Long customerId, Long loginID) {

        String sourceMethod = "getPrerequisiteDetails";
        BLMPrerequisitesWrapperBean blmPrerequisitesWrapperBean = new BLMPrerequisitesWrapperBean();
        ArrayList<BLMPrerequisitesBean> blmPrerequisitesBeans = new ArrayList<>();
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Criteria criteria = null;
        logger.logp(Level.INFO, sourceClass, sourceMethod, "invoked");
        try {
            SelectQuery query = getPrerequisitesQuery();

            // Only computers whose PREREQUISITE_STATUS is INCOMPATIBLE are aggregated.
            criteria = new Criteria(new Column("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), BLMConstants.INCOMPATIBLE, 0);

            // COUNT on the status column counts the matching rows, all of which carry a non-null
            // status.
            Column countColumn = new Column("BLMResourceDetailsExt", "PREREQUISITE_STATUS").count();
            countColumn.setColumnAlias("total_Count");
            CaseExpression blmUnavailableExp = new CaseExpression("blm_Unavailable");

            // OS_SUPPORT equal to BLM_UNAVAILABLE or to 0 both count as unavailable.
            Criteria blmUnavailableCrit = new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), BLMConstants.BLM_UNAVAILABLE, 0).or(new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), 0, 0));
            blmUnavailableExp.addWhen(blmUnavailableCrit, 1);
            Column blm_UnavailableCol = blmUnavailableExp.summation();
            blm_UnavailableCol.setColumnAlias("blm_Unavailable_Sum");

            CaseExpression blmDisabledExp = new CaseExpression("blm_Disabled");
            blmDisabledExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), BLMConstants.BLM_DISABLED, 0), 1);
            Column blm_DisabledCol = blmDisabledExp.summation();
            blm_DisabledCol.setColumnAlias("blm_Disabled_Sum");

            CaseExpression wmiFailureExp = new CaseExpression("wmi_Failure");
            wmiFailureExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), BLMConstants.WMI_FAILURE, 0), 1);
            Column wmiFailureCol = wmiFailureExp.summation();
            wmiFailureCol.setColumnAlias("wmi_Failure_Sum");

            CaseExpression tpmOwnExp = new CaseExpression("tpm_Issue");
            tpmOwnExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "TPM_STATUS"), BLMConstants.TPM_INCOMPATIBLE, 0), 1);
            Column tpm_OwnershipCol = tpmOwnExp.summation();
            tpm_OwnershipCol.setColumnAlias("tpm_Issue_Sum");

            CaseExpression gpoMismatchExp = new CaseExpression("gpo_Mismatch");
            gpoMismatchExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "GPO_SUPPORT"), BLMConstants.GPO_INCOMPATIBLE, 0), 1);
            Column gpoMismatchCol = gpoMismatchExp.summation();
            gpoMismatchCol.setColumnAlias("gpo_Mismatch_Sum");

            CaseExpression biosIssueExp = new CaseExpression("bios_Issue");
            // Built in call order as (TPM available or TPM incompatible) and a BIOS_TYPE condition
            // against UEFI_BIOS_MODE. A computer with an incompatible TPM can add 1 to both the
            // TPM and BIOS sums, so the causes can total more than the machine count.
            Criteria biosCriteria = new Criteria(new Column("BLMResourceDetailsExt", "TPM_STATUS"), BLMConstants.TPM_AVAILABLE, 0).or(new Criteria(new Column("BLMResourceDetailsExt", "TPM_STATUS"), BLMConstants.TPM_INCOMPATIBLE, 0)).and(new Criteria(new Column("BLMResourceDetailsExt", "BIOS_TYPE"), BLMConstants.UEFI_BIOS_MODE, 1));
            biosIssueExp.addWhen(biosCriteria, 1);
            Column biosIssueCol = biosIssueExp.summation();
            biosIssueCol.setColumnAlias("bios_Issue_Sum");

            query.setCriteria(criteria);
            query = setScopeCriteria(query, customerId, loginID);
            query.addSelectColumn(countColumn);
            query.addSelectColumn(tpm_OwnershipCol);
            query.addSelectColumn(blm_UnavailableCol);
            query.addSelectColumn(blm_DisabledCol);
            query.addSelectColumn(wmiFailureCol);
            query.addSelectColumn(gpoMismatchCol);
            query.addSelectColumn(biosIssueCol);

            RelationalAPI.getInstance().getSelectSQL(query);

            conn = relApi.getConnection();
            ds = relApi.executeQuery(query, conn);
            // The query is an ungrouped aggregate, so one row comes back; with no incompatible
            // computers COUNT gives 0 and each SUM gives null, so the total is 0 and no cause
            // entries are added.
            if (ds.next()) {

                blmPrerequisitesWrapperBean.setTotalPrerequisitesFailedMachineCount(ds.getValue("total_Count") != null ? Long.parseLong(ds.getValue("total_Count").toString()) : 0L);

                if (ds.getValue("total_Count") != null) {

                    // Entries are added in this fixed order: disabled, WMI failure, TPM ownership,
                    // BIOS mode, GPO, unavailable.
                    if (ds.getValue("blm_Disabled_Sum") != null) {
                        blmPrerequisitesBeans.add(BitLockerBeanUtil.getInstance().fillPrerequisitesData("bitlocker_disabled", Long.parseLong(ds.getValue("blm_Disabled_Sum").toString())));
                    }
                    if (ds.getValue("wmi_Failure_Sum") != null) {
                        blmPrerequisitesBeans.add(BitLockerBeanUtil.getInstance().fillPrerequisitesData("wmi_failed", Long.parseLong(ds.getValue("wmi_Failure_Sum").toString())));
                    }
                    if (ds.getValue("tpm_Issue_Sum") != null) {
                        blmPrerequisitesBeans.add(BitLockerBeanUtil.getInstance().fillPrerequisitesData("tpm_ownership", Long.parseLong(ds.getValue("tpm_Issue_Sum").toString())));
                    }
                    if (ds.getValue("bios_Issue_Sum") != null) {
                        blmPrerequisitesBeans.add(BitLockerBeanUtil.getInstance().fillPrerequisitesData("bios_mode_incompatible", Long.parseLong(ds.getValue("bios_Issue_Sum").toString())));
                    }
                    if (ds.getValue("gpo_Mismatch_Sum") != null) {
                        blmPrerequisitesBeans.add(BitLockerBeanUtil.getInstance().fillPrerequisitesData("gpo_incompatible", Long.parseLong(ds.getValue("gpo_Mismatch_Sum").toString())));
                    }
                    if (ds.getValue("blm_Unavailable_Sum") != null) {
                        blmPrerequisitesBeans.add(BitLockerBeanUtil.getInstance().fillPrerequisitesData("bitlocker_unavailable", Long.parseLong(ds.getValue("blm_Unavailable_Sum").toString())));
                    }
                }
            }
            ds.close();
            // The cause list is set only on success; after an error the wrapper is returned
            // without it.
            blmPrerequisitesWrapperBean.setBlmPrerequisitesBeans(blmPrerequisitesBeans);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception", e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Exception", e);
            }
        }
        return blmPrerequisitesWrapperBean;
    }

    /**
     * Stamps RESOURCE_REMOVED_TIME and CREATED_TIME with the current time on recovery key rows and
     * their audit copies, either for one resource or, when resourceID is null, for rows whose
     * computer has no ManagedComputer row. A non-null customerID adds a customer filter. Errors
     * are only logged.
     */
    @Override
    public void updateResRemovedTimeForRecKey(Long customerID, Long resourceID) {
        String sourceMethod = "UpdateResRemovedTimeForRecKey";
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});
            Criteria recKeyAuditCrit = null;
            Criteria recKeydetailCrit = null;

            Long resRemovedTime  = System.currentTimeMillis();

            // Audit rows are left-joined to ManagedComputer, so a null ManagedComputer RESOURCE_ID
            // marks rows whose computer is no longer managed.
            UpdateQuery recKeyAuditQuery = new UpdateQueryImpl("BLMRecoveryKeyDetailAudit");
            recKeyAuditQuery.addJoin(new Join("BLMRecoveryKeyDetailAudit", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            recKeyAuditQuery.setUpdateColumn("RESOURCE_REMOVED_TIME", resRemovedTime);

            UpdateQuery recKeyDetailQuery = new UpdateQueryImpl("BLMRecoveryKeyDetail");
            recKeyDetailQuery.addJoin(new Join("BLMRecoveryKeyDetail", "BitLockerDriveToProtectorType", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, 2));
            recKeyDetailQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            recKeyDetailQuery.addJoin(new Join("BitLockerDrive", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            recKeyDetailQuery.setUpdateColumn("RESOURCE_REMOVED_TIME", resRemovedTime);

            if (resRemovedTime > 0L) {
                // CREATED_TIME is overwritten with the same removal time in both tables.
                recKeyAuditQuery.setUpdateColumn("CREATED_TIME", resRemovedTime);
                recKeyDetailQuery.setUpdateColumn("CREATED_TIME", resRemovedTime);
            }

            // With a resource id, audit rows match by their own RESOURCE_ID and key rows by their
            // drive's.
            if (resourceID != null) {
                recKeyAuditCrit = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "RESOURCE_ID"), resourceID, 0);
                recKeydetailCrit = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceID, 0);
            } else {
                // Without a resource, target the rows whose computer is no longer managed
                recKeyAuditCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0);
                recKeydetailCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0);
            }

            // The customer filter uses the audit row's CUSTOMER_ID and the drive's CUSTOMER_ID
            // respectively.
            if (customerID != null) {
                recKeyAuditCrit = recKeyAuditCrit.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "CUSTOMER_ID"), customerID, 0));
                recKeydetailCrit = recKeydetailCrit.and(new Criteria(Column.getColumn("BitLockerDrive", "CUSTOMER_ID"), customerID, 0));
            }

            if (recKeydetailCrit == null) {
                throw new Exception(" Both resourceID and customerId are null");
            }

            recKeyAuditQuery.setCriteria(recKeyAuditCrit);
            recKeyDetailQuery.setCriteria(recKeydetailCrit);
            // Two separate updates: if the second fails, the first stays applied and the failure
            // is only logged.
            DataAccess.update(recKeyAuditQuery);
            DataAccess.update(recKeyDetailQuery);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider : UpdateResRemovedTimeForRecKey :: Exception while forming response", e);
        }
    }

    /**
     * Returns JSON text with Enabled and Disabled counts of customers for the
     * RETAIN_RECOVERYKEY_ENABLED setting. For a null or negative id it counts UESParams rows with
     * the setting false across all customers; for one customer Disabled is 1 when its setting
     * reads false, else 0. Errors are logged and null returned.
     */
    @Override
    public String getRecKeyRetentionCount(Long customerID) {

        String sourceMethod = "getRecKeyRetentionCount";
        String response = null;

        // Starts with the single id, so for one customer the total is 1; for all customers the
        // list is replaced by the ids from the database.
        List<Long> customerIds = new ArrayList<>();
        int trueCount = 0;
        int falseCount = 0;
        customerIds.add(customerID);

        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});

            if (customerID == null || customerID < 0L) {
                customerIds = Arrays.asList(CustomerInfoUtil.getInstance().getCustomerIdsFromDB());
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UESParams"));
            // PARAM_NAME is matched against the RETAIN_RECOVERYKEY_ENABLED pattern, and only rows
            // whose value is the text false are kept.
            Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), "RETAIN_RECOVERYKEY_ENABLED%", 2);
            criteria = criteria.and(new Criteria(Column.getColumn("UESParams", "PARAM_VALUE"), "false", 0));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("UESParams", "PARAM_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("UESParams", "PARAM_VALUE"));

            // For one customer only that customer's parameter counts.
            falseCount = customerID == null || customerID < 0L ? DBUtil.getRecordCount(selectQuery) : ("false".equals(UESParamUtil.getUESParameterFromDBWithCusID("RETAIN_RECOVERYKEY_ENABLED", customerID)) ? 1 : 0);
            // Enabled is the customer count minus Disabled, so a customer with no parameter row
            // counts as enabled. Five customers with two false rows give Enabled 3 and Disabled 2;
            // one customer whose setting is false gives Enabled 0 and Disabled 1.
            trueCount = customerIds.size() - falseCount;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Enabled", trueCount);
            jsonObject.put("Disabled", falseCount);

            response = jsonObject.toString();


        } catch (Exception e) {
            logger.log(Level.SEVERE, "com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider : getRecKeyRetentionCount :: Exception while forming response", e);
        }
        return response;
    }
}
