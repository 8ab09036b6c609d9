package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecoveryKeyViewBean;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and runs the queries that gather BitLocker drive encryption data,
 * computer counts for dashboard cards, key protector names, and recovery key
 * change records.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

    private static Logger logger = Logger.getLogger("BLMLogger");
    private static String sourceClass = BitLockerDataProvider.class.getName();

    @Override
    public SelectQuery getManagedSystemQuery(SelectQuery selectQuery, Long customerId, boolean isView) {
        String sourceMethod = "getManagedSystemQuery";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        Criteria criteria = null;
        Join join = null;
        try {
            // A customerId of zero or below adds no customer filter to the subqueries. A null
            // customerId still builds an equality criterion.
            if (customerId == null || customerId > 0) {
                criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            }

            // The same join object is added to both subqueries so that the Resource.CUSTOMER_ID
            // criterion can resolve inside each of them.
            join = new Join("BitLockerDrive", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);

            Column resIdCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID");
            // The shared group-by gives each subquery one row per machine.
            List grpList = new ArrayList();
            grpList.add(resIdCol);
            GroupByClause groupBy = new GroupByClause(grpList);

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
                // This sums the sizes of all drives on the machine. For example, drives of 256 and
                // 512 give 768.
                Column driveSizeCountCol = driveSizeCol.summation();

                subSelectQuery.addSelectColumn(driveSizeCountCol);
                driveSizeCountCol.setColumnAlias(diskSizeColAlias);

                //Drive Type
                Column driveTypeCol = Column.getColumn("BitLockerStatus", "DRIVE_TYPE");
                Column driveTypeMinCol = driveTypeCol.minimum();
                subSelectQuery.addSelectColumn(driveTypeMinCol);
                driveTypeMinCol.setColumnAlias(driveTypeColAlias);

                subSelectQuery.setGroupByClause(groupBy);

                DerivedTable deviceDerivedTable = new DerivedTable(derivedQueryName, subSelectQuery);
                // Inner join, so machines with no drive that has a BitLockerStatus row drop out of
                // the outer query.
                selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn(derivedQueryName, diskSizeColAlias, diskSizeColAlias));
                selectQuery.addSelectColumn(Column.getColumn(derivedQueryName, driveTypeColAlias, driveTypeColAlias));
            }

            //Min status will be 0 - Fully Decrypted and 1- Fully Encrypted
            String encMinColAlias = "ENC_MIN_STATUS", encMaxColAlias = "ENC_MAX_STATUS", encPercentageColAlias = "ENC_AVG_STATUS", maxEncPercentageColAlias = "ENC_MAX_PERCENTAGE";
            String encMinMaxQueryName = "EncMinMaxStatusSubQuery";
            // This subquery is built even when isView is false, because the count-card criteria
            // filter on EncMinMaxStatusSubQuery columns by name. The query name and the ENC_*
            // aliases must stay in step with those strings.
            SelectQuery encMinSelectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            encMinSelectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            encMinSelectQuery.addJoin(join);
            if (criteria != null) {
                encMinSelectQuery.setCriteria(criteria);
            }

            // ENC_MIN_STATUS and ENC_MAX_STATUS
            Column encCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
            // Min and max are taken across all drives of one machine. Equal values mean every
            // drive shares that status. For example, drives at 0 and 1 give min 0 and max 1, which
            // is a mixed machine.
            Column encStatusMinCol = encCol.minimum();
            Column encStatusMaxCol = encCol.maximum();
            encMinSelectQuery.addSelectColumn(resIdCol);

            encMinSelectQuery.addSelectColumn(encStatusMinCol);
            encStatusMinCol.setColumnAlias(encMinColAlias);
            encStatusMinCol.setColumnName(encMinColAlias);
            encStatusMinCol.setDataType("INTEGER");

            encMinSelectQuery.addSelectColumn(encStatusMaxCol);
            encStatusMaxCol.setColumnAlias(encMaxColAlias);
            encStatusMaxCol.setColumnName(encMaxColAlias);
            encStatusMaxCol.setDataType("INTEGER");

            //AVERGAE ENC_PERCENTAGE
            Column encPerCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_PERCENTAGE");
            // The average percentage is typed INTEGER. For example, drives at 100 and 50 average
            // 75.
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
            // This join is always added, so when isView is false it only filters rows and adds no
            // columns.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), encMinDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            if (isView) {
                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, encMinColAlias, encMinColAlias));

                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, encMaxColAlias, encMaxColAlias));

                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, encPercentageColAlias, encPercentageColAlias));

                selectQuery.addSelectColumn(Column.getColumn(encMinMaxQueryName, maxEncPercentageColAlias, maxEncPercentageColAlias));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
        }
        return selectQuery;
    }

    @Override
    public Long getComputerForCountCard(Properties countProperties, String cardName) {
        SelectQuery selectQuery = null;
        Criteria criteria = null;
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Long count = 0L,customerId = 0L;
        // An unrecognized card name keeps {-1} for both bounds, and the status criteria are still
        // applied with that value.
        Integer[] min = {-1}, max = {-1};
        int minQueryConstant = QueryConstants.IN, maxQueryConstant = QueryConstants.IN;
        String sourceMethod = "getComputerForCountCard";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        try {
        	// custId must hold a Long, and isMeTracker must be present. A missing or wrongly typed
        	// value throws an unchecked exception that the catch below does not handle.
        	customerId = (Long)countProperties.get("custId");
            selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            selectQuery = getAllBitLockerResourceQuery(selectQuery);
            // Passing false adds only the filtering join. The derived-table columns are used by
            // the criteria below, not selected.
            selectQuery = getManagedSystemQuery(selectQuery, customerId, false);

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL));

            // Unless isMeTracker is set or the technician has the All_Managed_Computer role, the
            // count is limited to resources mapped to techId. techId must be a Long.
            if (!(boolean) countProperties.get("isMeTracker") && !SoMUserHandler.isUserInRole((Long) countProperties.get("techId"), "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), countProperties.get("techId"), QueryConstants.EQUAL);
                selectQuery.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }
            // Card names are compared without regard to case. A null cardName throws before any
            // query runs.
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
                max = new Integer[]{2, 4};
                minQueryConstant = QueryConstants.IN;
                maxQueryConstant = QueryConstants.IN;

            } else if (cardName.equalsIgnoreCase("PartiallyEncrypted")) {
                //Average encryption percentage is not 100
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_AVG_STATUS"), new Integer[]{100}, QueryConstants.NOT_IN));
                //Highest encryption percentage is 100
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_MAX_PERCENTAGE", "ENC_MAX_PERCENTAGE"), 100, QueryConstants.EQUAL));
            }

            // PartiallyEncrypted relies only on the percentage criteria, so the min/max status
            // filter is skipped for it.
            if (!cardName.equalsIgnoreCase("PartiallyEncrypted")) {
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_MIN_STATUS"), min, minQueryConstant));
                criteria = criteria.and(new Criteria(new Column("EncMinMaxStatusSubQuery", "ENC_MAX_STATUS"), max, maxQueryConstant));
            }

            selectQuery.setCriteria(criteria);

            // Distinct count, so a machine reached through several joined rows, such as several
            // UserResourceMapping rows, is counted once.
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID").distinct().count());

            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            // One row is expected. If more appear, the last non-null value wins.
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
            // The DataSet is closed before its connection. The finally block also runs after the
            // return above.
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
        // This line is reached only after a caught query failure, and it returns 0.
        return count;
    }

    @Override
    public ArrayList getBitLockerDriveAvailableKeyProtectorID(Long bldId) throws Exception {
        String sourceMethod = "getBitLockerDriveAvailableKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        String kptName = "";
        HashMap hashMap;
        // The filter is on the joined key-protector table, so a drive with no protectors yields no
        // rows.
        Criteria criteria = new Criteria(Column.getColumn("BLMAvailableKeyProtector", "BLD_ID"), bldId, QueryConstants.EQUAL);
        ArrayList<HashMap> kptNames = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            selectQuery.addJoin(new Join("BitLockerDrive", "BLMAvailableKeyProtector", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "KPT_ID"));
            selectQuery.addSelectColumn(new Column("BLMAvailableKeyProtector", "AVAILABLE_KEY_PROTECTOR_ID"));
            DataObject dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            // An empty result gives an empty list, never null.
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("BLMAvailableKeyProtector");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    hashMap = new HashMap();
                    // KPT_ID must come back as an Integer, otherwise the cast throws. That
                    // exception is logged and rethrown.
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

    @Override
    public void setBitLockerChangeRecoveryKey(BLMRecoveryKeyViewBean bitLockerChangeRecoveryKey) throws Exception {
        String sourceMethod = "setBitLockerChangeRecoveryKey";
        DataObject dataObject = null;
        Criteria criteria = null;
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            
            // Records are keyed by resource, drive and key protector together.
            criteria = new Criteria(Column.getColumn("BLMChangeRecoveryKey", "RESOURCE_ID"), bitLockerChangeRecoveryKey.getResourceId(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("BLMChangeRecoveryKey", "DRIVE_ID"), bitLockerChangeRecoveryKey.getDriveId(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("BLMChangeRecoveryKey", "KEY_PROTECTOR_ID"), bitLockerChangeRecoveryKey.getKptId(), QueryConstants.EQUAL));
            dataObject = BLMSyMUtil.getPersistence().get("BLMChangeRecoveryKey", criteria);
            
            if(dataObject != null && !dataObject.isEmpty()) {
            	// Only the first matching row is updated, and only VIEWED_TIME changes. The stored
            	// DRIVE_LETTER is kept.
            	Row row = dataObject.getRow("BLMChangeRecoveryKey");
                row.set("VIEWED_TIME", bitLockerChangeRecoveryKey.getViewedTime());
                dataObject.updateRow(row);
            } else {
	            // A new record is built only when no row matches all three keys.
	            dataObject = BLMSyMUtil.getPersistence().constructDataObject();
	            Row row = new Row("BLMChangeRecoveryKey");
	            row.set("RESOURCE_ID", bitLockerChangeRecoveryKey.getResourceId());
	            row.set("KEY_PROTECTOR_ID", bitLockerChangeRecoveryKey.getKptId());
	            row.set("DRIVE_ID", bitLockerChangeRecoveryKey.getDriveId());
	            row.set("DRIVE_LETTER", bitLockerChangeRecoveryKey.getDriveLetter());
	            row.set("VIEWED_TIME", bitLockerChangeRecoveryKey.getViewedTime());
	            dataObject.addRow(row);
            }
            // A single update call persists either the changed row or the new row.
            BLMSyMUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }

    @Override
    public DataObject getBitlockerChangeRecoveryKey(Long customerID) throws DataAccessException {
        String sourceMethod = "getBitlockerChangeRecoveryKey";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BLMChangeRecoveryKey"));
            // Only records whose resource belongs to the customer and has a
            // SecurityManagedResource row are returned.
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
                // VIEWED_TIME is divided by 1000 with the remainder dropped, so 90500 becomes 90.
                // A null value throws NullPointerException, which is not caught here.
                time = (long) changeRecKeyRow.get("VIEWED_TIME");
                time = time / 1000;
                changeRecKeyRow.set("VIEWED_TIME", time);
                // This changes only the returned DataObject. Nothing is written back to the
                // database.
                dataObject.updateRow(changeRecKeyRow);
            }

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
        return dataObject;
    }

    @Override
    public String getDriveLetter(Long bldId) throws DataAccessException {
        String sourceMethod = "getBitLockerDriveKeyProtectorID";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
        // An empty string is returned when no drive has this BLD_ID.
        String driveLetter = "";
        Criteria criteria = new Criteria(Column.getColumn("BitLockerDrive", "BLD_ID"), bldId, QueryConstants.EQUAL);
        try {
            DataObject dataObject = BLMSyMUtil.getPersistence().get("BitLockerDrive", criteria);
            if (!dataObject.isEmpty()) {
                // If several rows match, the first value is used.
                driveLetter = (String) dataObject.getFirstValue("BitLockerDrive", "DRIVE_LETTER");
            }
            return driveLetter;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
            throw e;
        }
    }
}
