/*
 * Builds a per-customer BitLocker summary for CustomerBitLockerReportView: one row per customer
 * with counts of managed Windows computers, of those with BitLocker available, and of fully
 * encrypted, fully decrypted and partially encrypted ones. setCriteria left-joins CustomerInfo to
 * a derived table from getBitLockerResourceQuery, which groups computers by customer. That query
 * relies on getManagedSystemQuery to attach per-computer aggregates of drive status, and on
 * getColumnBasedOnBitLockerEncStatus to add count columns that read those aggregates. The column
 * aliases are the shared contract between these methods, so renaming one means renaming it
 * everywhere it appears.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomerBitLockerReportAction extends DCViewRetrieverAction{

    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = CustomerBitLockerReportAction.class.getName();

    public void setCriteria(SelectQuery query, ViewContext viewContext) {
        String sourceMethod = "setCriteria";
        String viewName = viewContext.getUniqueId();
        HttpServletRequest request = viewContext.getRequest();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        // An MSP request with no selected customer becomes -1, which getManagedSystemQuery treats
        // as no customer restriction; for a non-MSP request a null customerId stays null.
        if (isMSP && customerId == null) {
            customerId = -1L;
        }
        logger.info(sourceClass + " : " + sourceMethod + ":: Entered for the viewName: " + viewName);
        try {
            
            // Any other view id skips all of this and goes straight to super.setCriteria with the
            // query unchanged.
            if (viewName.equalsIgnoreCase("CustomerBitLockerReportView")) {
                String derivedCompQueryName = "COMP_DERIVED_TABLE";
                String managedComputerAlias = "MANAGED_COMPUTER";
                String bitLockerAvailableComputerAlias = "BLM_AVAILABLE_COMP";
                String fullyEncComputerAlias = "FULLY_ENC_COMP";
                String fullyDecComputerAlias = "FULLY_DEC_COMP";
                String partiallyEncComputerAlias = "PARTIALLY_ENC_COMP";
                
                SelectQuery blmCompSelectQuery = getBitLockerResourceQuery(customerId, viewContext);
                DerivedTable blmCompDerivedTable = new DerivedTable(derivedCompQueryName, blmCompSelectQuery);
                // A left join keeps customers that have no matching computers; their count columns
                // come back null instead of the row being dropped.
                query.addJoin(new Join(Table.getTable("CustomerInfo"), blmCompDerivedTable,
                        new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));

                // These read the derived table's columns by the aliases set in
                // getBitLockerResourceQuery and getColumnBasedOnBitLockerEncStatus, so the strings
                // must match.
                query.addSelectColumn(Column.getColumn(derivedCompQueryName, managedComputerAlias, managedComputerAlias));
                query.addSelectColumn(Column.getColumn(derivedCompQueryName, bitLockerAvailableComputerAlias, bitLockerAvailableComputerAlias));
                query.addSelectColumn(Column.getColumn(derivedCompQueryName, fullyEncComputerAlias, fullyEncComputerAlias));
                query.addSelectColumn(Column.getColumn(derivedCompQueryName, fullyDecComputerAlias, fullyDecComputerAlias));
                query.addSelectColumn(Column.getColumn(derivedCompQueryName, partiallyEncComputerAlias, partiallyEncComputerAlias));
                
                // The export is logged before the customer criteria are built, so a later
                // exception does not remove the log entry.
                if (request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
                    String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    DCEventLogUtil.getInstance().addEvent(16306, loginUser != null ? loginUser: "\u00dcnknown", null, "blm.event.CUSTOMER_BITLOCKER_REPORT_EXPORT", null, true);
                }

                // For MSP, the thread-local filter is switched to "true" only while the customer
                // list is read and applied, and only if it was exactly "false". flagSet records
                // that this call changed it, so the finally block restores it.
                if (isMSP && skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    flagSet = true;
                }
                Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
                Criteria baseCriteria = query.getCriteria();
                // Any criteria already on the query is kept and ANDed with a criterion on
                // CustomerInfo.CUSTOMER_ID against the customers array; a null or empty array adds
                // no customer criterion.
                if (customers != null && customers.length > 0) {
                    Criteria customerIdCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), (Object) customers, 8);
                    if (baseCriteria != null) {
                        baseCriteria = baseCriteria.and(customerIdCriteria);
                    } else {
                        baseCriteria = customerIdCriteria;
                    }
                }
                query.setCriteria(baseCriteria);
                List sortColumns = query.getSortColumns();
                // Without a user-chosen sort, rows default to customer name with the ascending
                // flag false.
                if(sortColumns.size() < 1){
                    query.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_NAME", false));
                    logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[]{sourceClass, sourceMethod});
                }
                logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
            }
        } catch (Exception e) {
            // The exception is only logged, so super.setCriteria still runs with whatever joins
            // and columns were added before the failure.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while setting the criteria for the viewName: " + viewName, e);
        } finally {
            // This runs on success and on failure, so the thread's filter flag is not left at
            // "true" for later work on the same thread, and super.setCriteria below already sees
            // it restored.
            if (flagSet && skipCustomerFilter != null) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        super.setCriteria(query, viewContext);
    }

    /**
     * Returns a query with one row per Resource.CUSTOMER_ID, counting managed Windows computers in
     * several categories; setCriteria wraps it as COMP_DERIVED_TABLE. The aggregate join from
     * getManagedSystemQuery is added before the status count columns because those columns
     * reference its alias.
     */
    public SelectQuery getBitLockerResourceQuery(Long customerId, ViewContext viewContext){ 
        String managedComputerAlias = "MANAGED_COMPUTER";
        String blmAvailableCompColAlias = "BLM_AVAILABLE_COMP";
        String fullyEncComputerColAlias = "FULLY_ENC_COMP";
        String fullyDecComputerColAlias = "FULLY_DEC_COMP";
        String partiallyEncComputerColAlias = "PARTIALLY_ENC_COMP";
        Criteria criteria = null;
        
        // getting count of managed computer
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        // SecurityManagedResource and BLMResourceDetail are left joins, so computers without rows
        // there still count in MANAGED_COMPUTER; the availability count then separates them.
        selectQuery.addJoin(new Join("ManagedComputer","SecurityManagedResource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer","BLMResourceDetail",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
        // Adds the per-computer drive aggregate join, and customerId decides whether that subquery
        // is limited to one customer.
        selectQuery = getManagedSystemQuery(selectQuery, customerId);

        criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), BLMConstants.MANAGED_COMPUTER, QueryConstants.EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, QueryConstants.EQUAL));
        Column customerCol = new Column("Resource", "CUSTOMER_ID");
        selectQuery.addSelectColumn(customerCol);
        // Counting ManagedComputer.RESOURCE_ID per customer gives the number of matching
        // computers. The alias is also set as the column name so the outer query can address it.
        Column resourceCountCol = Column.getColumn("ManagedComputer", "RESOURCE_ID").count();
        resourceCountCol.setColumnAlias(managedComputerAlias);
        resourceCountCol.setColumnName(managedComputerAlias);
        selectQuery.addSelectColumn(resourceCountCol);

        Criteria blmAvaCriteria = new Criteria(new Column("SecurityManagedResource", "RESOURCE_ID", "smr_resource_id"), null, 1);
        blmAvaCriteria = blmAvaCriteria.and(new Criteria(new Column("BLMResourceDetail", "RESOURCE_ID", "brd_resource_id"), null, 1));
        blmAvaCriteria = blmAvaCriteria.and(new Criteria(new Column("BLMResourceDetail", "IS_AVAILABLE"), true, QueryConstants.EQUAL));

        // The CASE yields "1" only for rows that meet all three conditions and null otherwise, and
        // count skips nulls, so this column counts only those computers.
        CaseExpression blmAvailableCaseExpColumn = new CaseExpression(blmAvailableCompColAlias);
        blmAvailableCaseExpColumn.addWhen(blmAvaCriteria, "1");
        Column blmAvailableCountCol = blmAvailableCaseExpColumn.count();
        blmAvailableCountCol.setColumnAlias(blmAvailableCompColAlias);
        blmAvailableCountCol.setColumnName(blmAvailableCompColAlias);
        selectQuery.addSelectColumn(blmAvailableCountCol);
        
        // Each call appends one counted CASE column named by the given alias, reading from the
        // encminmaxstatussubquery table joined above.
        getColumnBasedOnBitLockerEncStatus(selectQuery, "FullyEncrypted", fullyEncComputerColAlias);
        getColumnBasedOnBitLockerEncStatus(selectQuery, "FullyDecrypted", fullyDecComputerColAlias);
        getColumnBasedOnBitLockerEncStatus(selectQuery, "PartiallyEncrypted", partiallyEncComputerColAlias);

        // This base filter applies to the outer query only; the drive subquery carries its own
        // customer criterion.
        selectQuery.setCriteria(criteria);
        getRBCAQuery(selectQuery, viewContext);
        List list = new ArrayList();
        list.add(customerCol);
        // Grouping only by customer collapses all of a customer's computers into one row. Because
        // the drive aggregate is grouped per computer, joining it adds no extra row per drive.
        GroupByClause groupBy = new GroupByClause(list);
        selectQuery.setGroupByClause(groupBy);
        return selectQuery;
    }

    /**
     * Adds a count column for one named status, built from criteria on encminmaxstatussubquery
     * columns, so it must be called on a query that already joins that derived table.
     */
    public void getColumnBasedOnBitLockerEncStatus(SelectQuery selectQuery, String bitlockerStatus, String columnName) {
        Integer[] min = { -1 };
        Integer[] max = { -1 };
        Criteria criteria = new Criteria(new Column("encminmaxstatussubquery", "blm_resource_id"), null, 1);
        int minQueryConstant = 8;
        int maxQueryConstant = 8;
        // Status names match case-insensitively. FullyEncrypted and FullyDecrypted pass the same
        // one-element array for both min and max, so a computer's lowest and highest drive
        // ENCRYPTION_STATUS must both pass the same test. A name with no branch keeps the {-1}
        // arrays.
        if (bitlockerStatus.equalsIgnoreCase("FullyEncrypted")) {
            min = max = new Integer[] { 1 };
        } else if (bitlockerStatus.equalsIgnoreCase("FullyDecrypted")) {
            min = max = new Integer[] { 0 };
        } else if (bitlockerStatus.equalsIgnoreCase("EncryptionInprogress")) {
            min = new Integer[] { 0, 2, 4 };
            max = new Integer[] { 2, 4 };
            minQueryConstant = 8;
            maxQueryConstant = 8;
        } else if(bitlockerStatus.equalsIgnoreCase("PartiallyEncrypted")){
            // PartiallyEncrypted ignores the min/max status columns and tests the average and
            // maximum ENCRYPTION_PERCENTAGE instead; the check below skips the status criteria for
            // this case.
            criteria = criteria.and(new Criteria(new Column("encminmaxstatussubquery", "enc_avg_status"), new Integer[] { 100 }, 9));
            criteria = criteria.and(new Criteria(new Column("encminmaxstatussubquery", "enc_max_percentage", "ENC_MAX_PERCENTAGE"), 100, 0));
        }
        if(!bitlockerStatus.equalsIgnoreCase("PartiallyEncrypted")){
            criteria = criteria.and(new Criteria(new Column("encminmaxstatussubquery", "enc_min_status"), min, minQueryConstant));
            criteria = criteria.and(new Criteria(new Column("encminmaxstatussubquery", "enc_max_status"), max, maxQueryConstant));
        }

        // The same CASE-then-count pattern: rows that do not match give null, so count covers only
        // the computers that meet the criteria.
        CaseExpression caseExpColumn = new CaseExpression(columnName);
        caseExpColumn.addWhen(criteria, "1");
        Column countCol = caseExpColumn.count();
        countCol.setColumnAlias(columnName);
        countCol.setColumnName(columnName);
        selectQuery.addSelectColumn(countCol);
    }

    /**
     * Left-joins Resource to a subquery that reduces each computer's drives to one row of
     * aggregates, and returns the same query object it was given.
     */
    public SelectQuery getManagedSystemQuery(SelectQuery selectQuery, Long customerId) {
        String sourceMethod = "getManagedSystemQuery";
        logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
        Criteria criteria = null;
        try {
            String blmResourceIDColAlias = "blm_resource_id";
            String encMinColAlias = "enc_min_status";
            String encMaxColAlias = "enc_max_status";
            String encPercentageColAlias = "enc_avg_status";
            String maxEncPercentageColAlias = "enc_max_percentage";
            String encMinMaxQueryName = "encminmaxstatussubquery";

            // A drive joins BLMResourceDetail only when the resource ids match and IS_AVAILABLE is
            // true, so drives of computers where BitLocker is not available drop out of the
            // aggregates.
            Criteria blmResourceJoinCri = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), Column.getColumn("BLMResourceDetail", "RESOURCE_ID"), QueryConstants.EQUAL);
            blmResourceJoinCri = blmResourceJoinCri.and(new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), true, QueryConstants.EQUAL));

            // -1 (MSP with no customer) adds no customer filter. For example, customerId 5 limits
            // drives to Resource.CUSTOMER_ID 5, and null produces a criterion with a null value.
            if (customerId == null || customerId > -1) {
                criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            }

            // One column object serves as both the group key and a select column, aliased
            // blm_resource_id; the outer join matches Resource.RESOURCE_ID against that alias.
            Column resIdCol = Column.getColumn("BitLockerDrive", "RESOURCE_ID", blmResourceIDColAlias);
            List grpList = new ArrayList();
            grpList.add(resIdCol);
            GroupByClause groupBy = new GroupByClause(grpList);

            SelectQuery encMinSelectQuery = new SelectQueryImpl(Table.getTable("BitLockerDrive"));
            encMinSelectQuery.addJoin(new Join("BitLockerDrive", "BitLockerStatus", new String[] { "BLD_ID" }, new String[] { "BLD_ID" }, Join.INNER_JOIN));
            encMinSelectQuery.addJoin(new Join("BitLockerDrive", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            encMinSelectQuery.addJoin(new Join("BitLockerDrive", "BLMResourceDetail", blmResourceJoinCri, Join.INNER_JOIN));
            encMinSelectQuery.addJoin(new Join("BitLockerDrive", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            if (criteria != null) {
                encMinSelectQuery.setCriteria(criteria);
            }

            Column encCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS");
            // Minimum and maximum drive status per computer: when the two are equal, every drive
            // of that computer has that status.
            Column encStatusMinCol = encCol.minimum();
            Column encStatusMaxCol = encCol.maximum();
            encMinSelectQuery.addSelectColumn(resIdCol);
            encMinSelectQuery.addSelectColumn(encStatusMinCol);
            encStatusMinCol.setColumnAlias(encMinColAlias);
            encStatusMinCol.setColumnName(encMinColAlias);
            // The table alias and column name are set to the subquery name and alias, so the
            // criteria built on encminmaxstatussubquery in getColumnBasedOnBitLockerEncStatus
            // resolve to these columns.
            encStatusMinCol.setTableAlias(encMinMaxQueryName);
            encStatusMinCol.setDataType("INTEGER");

            encMinSelectQuery.addSelectColumn(encStatusMaxCol);
            encStatusMaxCol.setColumnAlias(encMaxColAlias);
            encStatusMaxCol.setColumnName(encMaxColAlias);
            encStatusMaxCol.setTableAlias(encMinMaxQueryName);
            encStatusMaxCol.setDataType("INTEGER");

            Column encPerCol = Column.getColumn("BitLockerStatus", "ENCRYPTION_PERCENTAGE");
            // The average and maximum of ENCRYPTION_PERCENTAGE, typed INTEGER, feed the
            // PartiallyEncrypted test.
            Column encPercentageAvgCol = encPerCol.average();
            encMinSelectQuery.addSelectColumn(encPercentageAvgCol);
            encPercentageAvgCol.setColumnAlias(encPercentageColAlias);
            encPercentageAvgCol.setDataType("INTEGER");
            encPercentageAvgCol.setColumnName(encPercentageColAlias);
            encPercentageAvgCol.setTableAlias(encMinMaxQueryName);

            Column encPercentageMaxCol = encPerCol.maximum();
            encMinSelectQuery.addSelectColumn(encPercentageMaxCol);
            encPercentageMaxCol.setColumnAlias(maxEncPercentageColAlias);
            encPercentageMaxCol.setDataType("INTEGER");
            encPercentageMaxCol.setColumnName(maxEncPercentageColAlias);
            encPercentageMaxCol.setTableAlias(encMinMaxQueryName);

            encMinSelectQuery.setGroupByClause(groupBy);
            DerivedTable encMinDerivedTable = new DerivedTable(encMinMaxQueryName, encMinSelectQuery);
            // A left join keeps computers that have no qualifying drives; for them the aggregate
            // columns are null.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), encMinDerivedTable, new String[] { "RESOURCE_ID" }, new String[] { blmResourceIDColAlias }, Join.LEFT_JOIN));
        } catch (Exception e) {
            // On failure the join may be missing, but the query is still returned and the caller
            // goes on with it.
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Data Exception : ", e);
        }
        return selectQuery;
    }

}
