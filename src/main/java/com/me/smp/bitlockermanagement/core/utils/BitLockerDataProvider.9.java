package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Count methods log any exception and return 0, so an error cannot be told from an empty result.
 * The query helpers change the SelectQuery passed in and return that same object.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

    private static String sourceClass = BitLockerDataProvider.class.getName();
    private static Logger logger = Logger.getLogger("BLMLogger");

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
            selectQuery.addJoin(new Join("SecurityManagedResource", "BLMTPMDetail", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));

            // Computers without a TPM detail row
            criteria = new Criteria(Column.getColumn("BLMTPMDetail", "ID"), null, 0);

            // A null or non-positive customerID counts across all customers. The same rule is
            // applied inside the grouped subquery below.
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
                    criteria = criteria.and(new Criteria(Column.getColumn(derivedQueryName, encMinColAlias), Integer.valueOf(BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId()), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn(derivedQueryName, encMaxColAlias), Integer.valueOf(BLMDataDictConstants.ConversionStatus.FULLYENCRYPTED.getConversionStatusId()), 0));

                    List grpList = new ArrayList();
                    grpList.add(resIdCol);
                    // Grouping by BitLockerDrive.RESOURCE_ID gives one row per computer, so a
                    // computer with several drives is joined and counted once.
                    GroupByClause groupBy = new GroupByClause(grpList);
                    subSelectQuery.setGroupByClause(groupBy);
                    deviceDerivedTable = new DerivedTable(derivedQueryName, subSelectQuery);
                }
                selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            }
            selectQuery.setCriteria(criteria);
            encWithOutTPMCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        // Stays 0 when the query fails, since the exception is only logged.
        return encWithOutTPMCount;
    }

    @Override
    public Long getAllComputerCount(Long customerID, Long techID) {
        // Counts without the BitLocker availability filter.
        return this.getAllComputerCount(customerID, techID, false);
    }

    @Override
    public Long getAllComputerCount(Long customerID, Long techID, boolean onlyBitLockerAvailable) {
        String sourceMethod = "getAllComputerCount";
        long count = 0L;
        Criteria criteria = null;
        try {
            logger.log(Level.INFO, "{0} : {1} :: invoked {2}", new Object[]{sourceClass, sourceMethod, Boolean.valueOf(onlyBitLockerAvailable)});

            SelectQuery totalCountSq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
            totalCountSq.addJoin(new Join("SecurityManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            totalCountSq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            // customerID is applied as given here, with no null or zero check, unlike
            // getWithOutTPMMachineCount.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));

            // Technicians without the All_Managed_Computer role only count computers mapped to
            // their login in UserResourceMapping.
            if (!SoMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                Join userMapJoin = new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                totalCountSq.addJoin(userMapJoin);
                criteria = criteria.and(loginCrit);
            }

            // The filter is part of the join condition, so only computers with a BLMResourceDetail
            // row whose IS_AVAILABLE is true remain.
            if(onlyBitLockerAvailable){
                Criteria blmResourceCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("BLMResourceDetail", "RESOURCE_ID"), 0);
                blmResourceCriteria = blmResourceCriteria.and(new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), Boolean.valueOf(true), 0));
                totalCountSq.addJoin(new Join("ManagedComputer", "BLMResourceDetail", blmResourceCriteria, 2));
            }

            // Runs after the optional availability join and after Computer is joined. Because the
            // helper only adds absent tables, it keeps the IS_AVAILABLE join above and the plain
            // Computer join, so the OS_PLATFORM filter has to come from the criteria below.
            totalCountSq = getAllBitLockerResourceQuery(totalCountSq);

            totalCountSq.setCriteria(criteria);
            count = DBUtil.getRecordActualCount(totalCountSq, "SecurityManagedResource", "RESOURCE_ID");

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception : ", e);
        }
        return count;
    }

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

            // The helper does not look at UserResourceMapping, so running it before the role join
            // below does not change the query. SecurityManagedResource and Computer are already
            // present, so only the BitLocker detail tables and the agent subquery get added.
            totalCountSq = getAllBitLockerResourceQuery(totalCountSq);

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));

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

    @Override
    public DataObject getBitLockerResourceDetails(Long resourceID, Long customerID) throws DataAccessException {
        DataObject dataObject = null;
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
            dataObject = BLMSyMUtil.getPersistence().get(selectQuery);
            return dataObject;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
            throw e;
        }
    }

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

            // Passing false keeps computers whose BLMResourceDetail row has IS_AVAILABLE false,
            // with agent STATUS 1 for the BitLocker add-on. Computer is already joined, so the
            // helper skips its OS_PLATFORM join and that filter comes from the criteria below.
            selectQuery = getBitLockerInstalledAndAvailableQuery(selectQuery,false);

            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));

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

    @Override
    public SelectQuery getBitLockerInstalledAndAvailableQuery(SelectQuery selectQuery,boolean isAvailable) {
        // Adds nothing unless ManagedComputer is already in the query. Each table below is joined
        // only when absent, so if a caller already joined it, that join is kept and the filter
        // this method would attach (IS_AVAILABLE, OS_PLATFORM, STATUS or the BitLocker add-on) is
        // not applied. The filters sit in the join conditions rather than in the query criteria,
        // so a later setCriteria by the caller does not remove them.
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
                criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), Boolean.valueOf(isAvailable), 0)); //To get BitLocker installed computers
                selectQuery.addJoin(new Join("ManagedComputer", "BLMResourceDetail", criteria, 2));
            }
            if (!computerTableCheck) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, 2));
            }
            if (!uesAgentStatusTableCheck) {
                Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("UESAgentStatusToResource", "RESOURCE_ID"), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UESAgentStatusToResource", "STATUS"), Integer.valueOf(1), 0)); //To get UEMS managed BitLocker installed computers
                selectQuery.addJoin(new Join("ManagedComputer", "UESAgentStatusToResource", criteria, 2));
                // The AddOns join belongs to this branch, so it is added only when this method
                // also adds UESAgentStatusToResource.
                Criteria addonCriteria = new Criteria(Column.getColumn("UESAgentStatusToResource", "ADD_ON_ID"), Column.getColumn("AddOns", "ADD_ON_ID"), 0);
                addonCriteria = addonCriteria.and(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "BitLocker", 0)); //To get UEMS managed BitLocker installed computers
                selectQuery.addJoin(new Join("UESAgentStatusToResource", "AddOns", addonCriteria, 2));
            }
        }
        return selectQuery;
    }

    @Override
    public SelectQuery getAllBitLockerResourceQuery(SelectQuery selectQuery) {
        // Same add-if-absent pattern as getBitLockerInstalledAndAvailableQuery. The detail tables
        // are joined on RESOURCE_ID alone, with no IS_AVAILABLE condition, and agent data comes
        // from a derived table holding rows of any STATUS.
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
                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, 2));
            }
            // The derived table is skipped only when both UESAgentStatusToResource and
            // uesComponentSubQuery are already in the query.
            if (!uesAgentStatusTableCheck || !uesComponentSubQueryCheck) {
                String uesStatusAlias = "UES_STATUS";
                String uesRemarksAlias = "UES_REMARKS";
                String uesVersionAlias = "UES_VERSION";
                String uesDerivedQueryName="";
                {
                    uesDerivedQueryName = "uesComponentSubQuery";
                    SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("UESAgentStatusToResource"));
                    subSelectQuery.addJoin(new Join("UESAgentStatusToResource", "AddOns", new String[]{"ADD_ON_ID"}, new String[]{"ADD_ON_ID"}, 2));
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
                    // Callers select the agent fields through uesComponentSubQuery with the
                    // UES_STATUS, UES_REMARKS and UES_VERSION aliases. The subquery keeps only
                    // rows of the BitLocker add-on.
                    DerivedTable uesDerivedTable = new DerivedTable(uesDerivedQueryName, subSelectQuery);
                    selectQuery.addJoin(new Join(Table.getTable("ManagedComputer"), uesDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
                }
            }
        }
        return selectQuery;
    }

}
