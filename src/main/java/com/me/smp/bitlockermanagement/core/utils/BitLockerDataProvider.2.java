package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for BitLocker management. The two policy lookups log failures and return null. Every
 * other method logs the failure and rethrows it, so callers must handle it.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

    private static String sourceClass = BitLockerDataProvider.class.getName();
    private static Logger logger = Logger.getLogger("BLMLogger");

    @Override
    public DataObject getPolicyDeployData(Long collectionID, String policyType) {
        String sourceMethod = "getPolicyDeployData";
        String baseTable = "Policy";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject policyDO = null;
        try {

            // Ids below 1 return null without a query. A null id fails on unboxing, is caught and
            // logged, and also yields null.
            if (collectionID < 1) {
                return null;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(baseTable, "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_ID"));
            selectQuery.addSelectColumn(new Column(baseTable, "POLICY_META_FILE"));
            selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));

            // policyDO stays null if the query throws, so callers cannot tell an error from an
            // invalid id.
            policyDO = BLMSyMUtil.getPersistence().get(selectQuery);

        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
        }
        return policyDO;

    }

    @Override
    public DataObject getBLMPolicyDeployData(String policyType, Long groupID) {
        String sourceMethod = "getBLMPolicyDeployData";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject policyDO = null;
        try {

            // Ids below 1 return null without a query. A null id fails on unboxing and is caught
            // here.
            if (groupID < 1) {
                return null;
            }

            // Every join is an inner join. A collection without a CollectionRetry or
            // DCUsersCollectionMapping row, or a policy without a BitLockerMgmtPolicy row, drops
            // out of the result.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupRel"));
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            selectQuery.addJoin(new Join("FilterToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Collection", "CollectionRetry", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Policy", "BitLockerMgmtPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // All columns of these three tables are loaded so callers get complete collection,
            // retry and user-mapping rows.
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

    @Override
    public HashMap<String, Long> getResourceDriveID(Long resourceId) throws QueryConstructionException, SQLException {
        // Log lines from this method carry this label rather than the method's own name.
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
                // The key is DEVICE_ID turned into a string, so a null device ID becomes the key
                // "null". If one resource has two rows with the same device ID, the last BLD_ID
                // read wins.
                driveHash.put(ds.getValue("DEVICE_ID") + "", (Long) ds.getValue("BLD_ID"));
            }
            // The data set is closed here on success. The finally block checks isClosed so it does
            // not close it twice.
            ds.close();

        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            // The exception is rethrown after logging. A failure while closing in the finally
            // block is only logged and does not replace it.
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

    @Override
    public void deleteResourceDriveDetails(Long resourceId, String deviceID) throws Exception {
        // The single device ID is wrapped in a list so both overloads share one audit-then-delete
        // path.
        List deviceIDs = new ArrayList();
        deviceIDs.add(deviceID);
        deleteResourceDriveDetails(resourceId, deviceIDs);
    }

    @Override
    public void deleteResourceDriveDetails(Long resourceId, List deviceIDs) throws Exception {
        String sourceMethod = "deleteResourceDriveDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject = null;
        HashMap hashMap = null;
        try {
            // The audit runs first, and its data object is written before any drive row is
            // deleted. If the audit or the write throws, nothing is deleted and the exception
            // reaches the caller.
            hashMap = (HashMap) auditRecoveryKey(resourceId, deviceIDs);
            if (hashMap != null && !hashMap.isEmpty()) {
                dataObject = (DataObject) hashMap.get("dataObject");

                if (dataObject != null) {
                    BLMSyMUtil.getPersistence().update(dataObject);
                    Criteria criteria = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    // One IN criterion removes the drive rows for every listed device of this
                    // resource in a single delete.
                    criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDrive", "DEVICE_ID"), deviceIDs.toArray(), QueryConstants.IN));
                    BLMSyMUtil.getPersistence().delete(criteria);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    @Override
    public Map auditRecoveryKey(Long resourceId, List deviceIDs) throws Exception {
        String sourceMethod = "auditRecoveryKey";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        long bldId = 0;
        long bld2kptId = 0;
        // One audit data object is shared by all devices and is written later by the caller as a
        // single update.
        DataObject recoveryKryAuditDO = DataAccess.constructDataObject();
        List recoveryKeyIds = new ArrayList();
        Set bld2kptIds = new HashSet();
        RelationalAPI relApi = RelationalAPI.getInstance();
        Map hashMap = new HashMap();
        String driveLetter = "";
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relApi.getConnection();

            for (Object deviceID : deviceIDs) {
                bldId = getBldID(resourceId, deviceID);
                // 3 is the recovery key protector type
                bld2kptId = getBitLockerDriveKeyProtectorID(bldId, 3);
                SelectQuery selectQuery = getRecoveryDetailsWithVolumeId(bldId, bld2kptId);
                ds = relApi.executeQuery(selectQuery, conn);

                // The handler returns a new map on each call, but the same audit data object is
                // passed every time. That way the audit for all devices collects in one object.
                hashMap = BitLockerHandler.getInstance().auditRecoveryAuditDataNew(ds, resourceId, recoveryKryAuditDO);
                // Both casts expect the handler map to hold a List under "list" and a Set under
                // "bld2kptIds". A missing key makes addAll fail.
                recoveryKeyIds.addAll((List) hashMap.get("list"));
                bld2kptIds.addAll((Set) hashMap.get("bld2kptIds"));
            }
            // These puts replace the per-device "list" and "bld2kptIds" from the last handler call
            // with the totals for all devices. Any other keys from that last handler map stay in
            // the result. With an empty device list the result holds only these three entries: an
            // empty data object, list and set.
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

    @Override
    public DataObject getBLStatusForDrive(Long bldID) throws DataAccessException {
        String sourceMethod = "getBLStatusForDrive";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BitLockerStatus"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("BitLockerStatus", "BLD_ID"), bldID, QueryConstants.EQUAL));
            // Left joins keep the status row even when the drive has no available key protectors
            // or auto-unlock rows.
            selectQuery.addJoin(new Join("BitLockerStatus", "BLMAvailableKeyProtector", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("BitLockerStatus", "BLMAutoUnlock", new String[]{"BS_ID"}, new String[]{"BS_ID"}, Join.LEFT_JOIN));

            // A null table with "*" selects every column of all three joined tables.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            return dataObject;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    @Override
    public void deleteExistingDriveKeyProtectorOptions(Long bldID) throws DataAccessException {
        String sourceMethod = "deleteExistingDriveKeyProtectorOptions";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            // This removes every available key protector row for the drive before new options are
            // stored.
            BLMSyMUtil.getPersistence().delete(new Criteria(Column.getColumn("BLMAvailableKeyProtector", "BLD_ID"), bldID, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    @Override
    public Long getBitLockerDriveKeyProtectorID(Long bldId, Integer kptId) throws DataAccessException {
        String sourceMethod = "getBitLockerDriveKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        // This method returns 0 when the drive has no row for this protector type, so callers must
        // treat 0 as "none". If several rows match, only the first value is returned.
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

    @Override
    public List getAllBitLockerDriveKeyProtectorIDs(Long resourceId, Integer kptId) throws DataAccessException {
        String sourceMethod = "getAllBitLockerDriveKeyProtectorIDs";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        List bldKPTIdsList = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        // The KPT_ID filter is on the joined table, so only drives that have a protector of this
        // type contribute ids.
        criteria = criteria.and(new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "KPT_ID"), kptId, QueryConstants.EQUAL));
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            selectQuery.addJoin(new Join("BitLockerDrive", "BitLockerDriveToProtectorType", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID"));
            DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Each matching drive adds one entry per protector row of this type. A resource
                // with no such rows yields an empty list.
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

    @Override
    public void deleteDrivePasswordDetails(Long bldKPTId) throws DataAccessException {
        String sourceMethod = "deleteDrivePasswordDetails";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
            // This deletes every password detail row linked to this drive key protector mapping.
            BLMSyMUtil.getPersistence().delete(new Criteria(Column.getColumn("BLMPasswordDetail", "BLD2KPT_ID"), bldKPTId, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    @Override
    public void deleteBitLockerDriveKeyProtectorID(Long bld2KptId) throws DataAccessException {
        // The single id is wrapped in a list so both overloads delete through the same IN
        // criterion.
        List bld2KptIds = new ArrayList();
        bld2KptIds.add(bld2KptId);
        deleteBitLockerDriveKeyProtectorID(bld2KptIds);
    }

    @Override
    public void deleteBitLockerDriveKeyProtectorID(List bld2KptIds) throws DataAccessException {
        String sourceMethod = "deleteBitLockerDriveKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        // All listed mapping rows are deleted in one call.
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDriveToProtectorType", "BLD2KPT_ID"), bld2KptIds.toArray(), QueryConstants.IN);
        try {
            BLMSyMUtil.getPersistence().delete(criteria);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    @Override
    public Boolean validateRecoveryID(String recoveryID) throws DataAccessException {
        String sourceMethod = "validateRecoveryID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        boolean result = false;
        try {
            DataObject dataObject = BLMSyMUtil.getPersistence().get("BLMRecoveryKeyDetail", new Criteria(Column.getColumn("BLMRecoveryKeyDetail", "KEY_PROTECTOR_ID"), recoveryID, QueryConstants.EQUAL));
            // This returns true only when a row with this key protector ID exists and its
            // RECOVERY_KEY_ID is above 0.
            if (dataObject != null && !dataObject.isEmpty() && ((Long) dataObject.getFirstValue("BLMRecoveryKeyDetail", "RECOVERY_KEY_ID")) > 0) {
                result = true;
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, BitLockerDataProvider.sourceClass +" : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return result;
    }

}
