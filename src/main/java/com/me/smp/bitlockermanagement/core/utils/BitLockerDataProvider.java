package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class BitLockerDataProvider implements IBitLockerDataProvider {

    private static String sourceClass = BitLockerDataProvider.class.getName();
    private static Logger logger = Logger.getLogger("BLMLogger");

    private static BitLockerDataProvider bitLockerDataProvider = null;

    private BitLockerDataProvider() {

    }

    public static IBitLockerDataProvider getInstance() {
        if(bitLockerDataProvider == null) {
            bitLockerDataProvider = new BitLockerDataProvider();
        }
        return bitLockerDataProvider;
    }

    @Override
    public Long addBitlocker(Properties bitLockerPolicyBean, Boolean isModify, Long customerId, boolean isAdmin) throws DataAccessException, DCAPIException {
        String sourceMethod = "addBitlocker";
        Long policyId = 0L, bitLockerPolicyId = 0L;
        DataObject policyDO = null;
        Criteria criteria = null;
        Row bitLockerPolicyRow;
        String baseTable = "Policy";
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            policyDO = DataAccess.constructDataObject();
            long currentTime = System.currentTimeMillis();
            bitLockerPolicyBean.put("modifiedTime", currentTime);
            bitLockerPolicyBean.put("isModify",isModify);
            if(isModify) {
                logger.log(Level.FINEST,"{0} : {1} :: bitlocker policy data update", new Object[]{sourceClass, sourceMethod});
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
                selectQuery.addJoin(new Join(baseTable, "BitLockerMgmtPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addJoin(new Join(baseTable, "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
                selectQuery.addSelectColumn(new Column(null, "*"));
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
                if (!isAdmin) {
                    if (policyRow.get("STATUS").equals(2)) {//if the policy is already Published
                        logger.log(Level.WARNING, "{0} : {1} :: PolicyID:  {2} You don't have access to the selected policy as it is published", new Object[]{sourceClass, sourceMethod, policyRow.get("POLICY_ID")});
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, 401L, "You don't have access to the selected policy", new String[0]);
                    } else if (!policyRow.get("CREATED_BY").equals(bitLockerPolicyBean.get("modifiedUserID"))) {
                        logger.log(Level.WARNING, "{0} : {1} :: PolicyID:  {2} You don't have access to the selected policy", new Object[]{sourceClass, sourceMethod, policyRow.get("POLICY_ID")});
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, 401L, "You don't have access to the selected policy", new String[0]);
                    }
                }
                policyDO.updateRow(setPolicyRow(policyRow, bitLockerPolicyBean));

                bitLockerPolicyRow = policyDO.getRow("BitLockerMgmtPolicy");
                policyDO.updateRow(getBitLockerPolicyRow(bitLockerPolicyBean, bitLockerPolicyRow));
                policyDO = BLMSyMUtil.getPersistence().update(policyDO);

                policyId = (Long) policyDO.getFirstRow(baseTable).get("POLICY_ID");
                logger.log(Level.FINEST,"{0} : {1} :: bitlocker policy data update completed", new Object[]{sourceClass, sourceMethod});
            } else {
                logger.log(Level.FINEST,"{0} : {1} :: create bitlocker policy data", new Object[]{sourceClass, sourceMethod});
                Row policyRow = new Row(baseTable);
                policyDO.addRow(setPolicyRow(policyRow, bitLockerPolicyBean));
                bitLockerPolicyRow = new Row("BitLockerMgmtPolicy");
                bitLockerPolicyBean.put("policyId",policyRow.get("POLICY_ID"));
                policyDO.addRow(getBitLockerPolicyRow(bitLockerPolicyBean, bitLockerPolicyRow));
            }
            if(!isModify) {
                // Policy to Customer Relation mapping
                Row policyToCustomerRelROW = new Row("PolicyToCustomerRel");
                policyToCustomerRelROW.set("CUSTOMER_ID", customerId);
                policyToCustomerRelROW.set("POLICY_ID", bitLockerPolicyRow.get("POLICY_ID"));
                policyDO.addRow(policyToCustomerRelROW);
                policyDO = BLMSyMUtil.getPersistence().add(policyDO);
            }
            logger.log(Level.FINEST, "{0} : {1} :: policy to customer relation mapping", new Object[]{sourceClass, sourceMethod});
            policyId = isModify ? policyId : (Long)policyDO.getRow(baseTable).get("POLICY_ID");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return policyId;
    }

    private Row setPolicyRow(Row policyRow, Properties properties) {
        String sourceMethod = "setPolicyRow";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            policyRow.set("POLICY_NAME", properties.get("policyName"));
            policyRow.set("DESCRIPTION", properties.get("description"));
            policyRow.set("POLICY_TYPE", properties.get("policyType"));
            policyRow.set("MODIFIED_TIME", properties.get("modifiedTime"));
            policyRow.set("MODIFIED_BY", properties.get("modifiedUserID"));
            policyRow.set("STATUS", properties.get("actionType"));
            policyRow.set("PLATFORM_ID", properties.get("platformID"));
            if (properties.get("isModify") != null) {
                if (!(Boolean) properties.get("isModify")) {
                    policyRow.set("CREATED_TIME", properties.get("modifiedTime"));
                    policyRow.set("CREATED_BY", properties.get("createdUserID"));
                } else {
                    policyRow.set("POLICY_VERSION", 1L + Long.parseLong(policyRow.get("POLICY_VERSION") + ""));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return policyRow;
    }

    private Row getBitLockerPolicyRow(Properties bitLockerPolicyBean, Row bitLockerPolicyRow) {
        String sourceMethod = "getBitLockerPolicyRow";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            if(bitLockerPolicyBean.get("isModify") != null && !((Boolean) bitLockerPolicyBean.get("isModify"))) {
                if(bitLockerPolicyBean.get("policyId") != null) {
                    bitLockerPolicyRow.set("POLICY_ID", bitLockerPolicyBean.get("policyId"));
                }
            }
            bitLockerPolicyRow.set("ACTION", bitLockerPolicyBean.get("action"));
            bitLockerPolicyRow.set("DRIVE_TYPE", bitLockerPolicyBean.get("driveTypeID"));
            bitLockerPolicyRow.set("ENCRYPTION_LEVEL", bitLockerPolicyBean.get("encryptionLevel"));
            bitLockerPolicyRow.set("DOMAIN_CONTROLLER_SYNC", bitLockerPolicyBean.get("isDomainControllerSyncEnabled"));
            bitLockerPolicyRow.set("TPM_WITH_PIN", bitLockerPolicyBean.get("isTPMWithPinEnabled"));
            bitLockerPolicyRow.set("MACHINES_WITHOUT_TPM", bitLockerPolicyBean.get("isMachineWithoutTPMEnabled"));
            bitLockerPolicyRow.set("PASSWORD_GRACE_PERIOD", bitLockerPolicyBean.get("passwordGracePeriod"));
            bitLockerPolicyRow.set("REC_KEY_EXPIRY_PERIOD", bitLockerPolicyBean.get("recoveryKeyExpiryPeriod"));
            bitLockerPolicyRow.set("IS_ROTATE_REC_KEY_ENABLED", bitLockerPolicyBean.get("isRotationPeriodEnabled"));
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

    @Override
    public Long updateBitLockerPolicySummary(Properties bitLockerPolicyBean) throws DataAccessException {
        String sourceMethod = "updateDevicePolicySummary";
        Long policyID = 0l;
        try{
            logger.info(sourceClass + " : "+sourceMethod + ":: invoked");
            DataObject data = BLMSyMUtil.getPersistence().get("Policy", new Criteria(Column.getColumn("Policy", "POLICY_ID"), bitLockerPolicyBean.get("policyID"), 0));
            if(!data.isEmpty()){
                Row policyObj = data.getFirstRow("Policy");
                if (bitLockerPolicyBean.get("policyName") != null && !(bitLockerPolicyBean.get("policyName").toString().trim()).isEmpty()) {
                    policyObj.set("POLICY_NAME", bitLockerPolicyBean.get("policyName"));
                }
                policyObj.set("DESCRIPTION", bitLockerPolicyBean.get("description"));
                data.updateRow(policyObj);
                BLMSyMUtil.getPersistence().update(data);
                policyID = (Long) bitLockerPolicyBean.get("policyID");
            }
        }
        catch (DataAccessException e){
            logger.log(java.util.logging.Level.SEVERE, "Exception : ", e);
            throw e;
        }
        return policyID;
    }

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
            if (policyIDs.size() > 0) {
                cr = cr.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyIDs.toArray(), 8));
            }
			cr = cr.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerID, 0));
            selectQuery.setCriteria(cr);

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

    @Override
    public Properties getBitlockerPolicy(Long policyID, Long customerID) {
        String sourceMethod = "getBitlockerPolicy";
        logger.log(java.util.logging.Level.INFO, "{0} : {1} :: invokedfor policyID: {2}", new Object[]{sourceClass,sourceMethod, policyID});
        Properties bitLockerPolicyBean = null;
        List<Integer> selectedDriveType = new ArrayList<>();
        try {
            List<Long> policyIDs = new ArrayList<>();
            policyIDs.add(policyID);
            DataObject policyDO = getBitLockerPolicyDataFromDB(policyIDs,customerID);
            if (!policyDO.isEmpty()) {
                HashMap<Integer, String> bitLockerDrives = getBitlockerDrives();
                bitLockerPolicyBean = new Properties();

                Row policyRow = policyDO.getFirstRow("Policy");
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
                bitLockerPolicyBean.put("createdUser", SMPPolicyDataProvider.getInstance().getAppUserName((Long) policyRow.get("CREATED_BY")));

                bitLockerPolicyBean.put("modifiedUser", SMPPolicyDataProvider.getInstance().getAppUserName((Long) policyRow.get("MODIFIED_BY")));
                bitLockerPolicyBean.put("actionType", policyRow.get("STATUS"));

                policyRow = policyDO.getFirstRow("BitLockerMgmtPolicy");
                bitLockerPolicyBean.put("bitLockerPolicyID",policyRow.get("BITLOCKER_POLICY_ID"));
                bitLockerPolicyBean.put("action",policyRow.get("ACTION"));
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
                    if ((key & driveType) == key) {
                        selectedDriveType.add(key);
                    }
                }
                bitLockerPolicyBean.put("selectedDriveType", selectedDriveType);
            }
        }catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        if(bitLockerPolicyBean == null){ bitLockerPolicyBean = new Properties();}
        return bitLockerPolicyBean;
    }

}
