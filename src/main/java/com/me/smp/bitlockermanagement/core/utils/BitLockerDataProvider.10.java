package com.me.smp.bitlockermanagement.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMPrerequisitesWrapperBean;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.common.dataprovider.RBCAQueryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Reads BitLocker prerequisite, encryption-eligibility and recovery-key data, always through
 * setScopeCriteria so counts honour the customer and login scope. Failures are logged and surface
 * as 0, an empty bean or null rather than as exceptions.
 */
public class BitLockerDataProvider implements IBitLockerDataProvider {

    private static String sourceClass = BitLockerDataProvider.class.getName();
    private static Logger logger = Logger.getLogger("BLMLogger");

    @Override
    public Long getPrerequisitesFailedComputersCount(Long customerId, Long loginID, Integer prerequisiteStatus) {
        String sourceMethod = "getPrerequisitesFailedComputersCount";
        logger.logp(Level.INFO, sourceClass, sourceMethod, "invoked");
        long count = 0;
        Criteria criteria = null;
        try {

            SelectQuery selectQuery = getPrerequisitesQuery();

            // A null prerequisiteStatus throws on unboxing here, and the catch returns 0. Any
            // value other than 0, 1 or 2 leaves criteria null, so only the scope filter applies
            // and every scoped computer is counted.
            switch (prerequisiteStatus) {
                case 0:
                    // Status 0 also matches computers with no BLMResourceDetailsExt row, because
                    // that table is left-joined and its columns come back empty.
                    criteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), Integer.valueOf(0), 0).or(new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), null, 0));
                    break;
                case 1:
                    criteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), Integer.valueOf(1), 0);
                    break;
                case 2:
                    criteria = new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), Integer.valueOf(2), 0);
                    break;
                default:
                    break;
            }
            // Set before setScopeCriteria, which ANDs onto whatever criteria the query already
            // holds; setting it afterwards would drop the scope filter.
            selectQuery.setCriteria(criteria);
            selectQuery = setScopeCriteria(selectQuery, customerId, loginID);
            count = DBUtil.getRecordActualCount(selectQuery, "Resource", "RESOURCE_ID");

        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Unable to fetch the Count", ex);
        }

        return count;
    }

    @Override
    public Long getComputersAvailableForEncryptionCount(Long customerId, Long loginID) {

        String sourceMethod = "getComputersAvailableForEncryptionCount";
        logger.logp(Level.INFO, sourceClass, sourceMethod, "invoked");
        long count = 0;
        try {
            // Counts computers whose prerequisite status is 1 and which have no BitLocker policy
            // assigned yet.
            SelectQuery selectQuery = getPrerequisitesQuery();
            Criteria criteria = new Criteria(new Column("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), Integer.valueOf(1), 0);

            String derivedQueryName = "PolicyCountSubQuery";

            SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("ResourcePolicy"));
            subSelectQuery.addJoin(new Join("ResourcePolicy", "Policy",
                    new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, 2));
            Criteria policyCriteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", 0);
            subSelectQuery.setCriteria(policyCriteria);

            Column resIdCol = Column.getColumn("ResourcePolicy", "RESOURCE_ID");
            subSelectQuery.addSelectColumn(resIdCol);

            List grpList = new ArrayList<>();
            grpList.add(resIdCol);

            // Grouping makes each resource appear once in the subquery, so the join cannot
            // multiply Resource rows when a computer has several BitLocker policies.
            GroupByClause groupBy = new GroupByClause(grpList);
            subSelectQuery.setGroupByClause(groupBy);

            DerivedTable deviceDerivedTable = new DerivedTable(derivedQueryName, subSelectQuery);

            // Left join to the BitLocker policy subquery; rows without a match have no BitLocker policy yet
            selectQuery.addJoin(new Join(Table.getTable("Resource"), deviceDerivedTable, new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));

            // Together with the left join this keeps only computers absent from the subquery.
            criteria = criteria.and(new Criteria(Column.getColumn(derivedQueryName, "RESOURCE_ID"), null, 0));

            selectQuery.setCriteria(criteria);
            selectQuery = setScopeCriteria(selectQuery, customerId, loginID);
            count = DBUtil.getRecordActualCount(selectQuery, "Resource", "RESOURCE_ID");

        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Unable to fetch the Count", ex);
        }
        return count;
    }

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

    @Override
    public SelectQuery setScopeCriteria(SelectQuery selectQuery, Long customerId, Long loginID) {
        Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0);
        criteria = criteria.and(SoMCoreUtil.getInstance().getScopeCriteria());
        // A null, zero or negative customerId adds no customer filter, and the query then spans
        // all customers.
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
        // The role-based restriction is applied only for a positive loginID; otherwise the query
        // is not limited by login.
        if (loginID != null && loginID > 0) {
            selectQuery = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(selectQuery, loginID);
        }
        return selectQuery;
    }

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

            // Only computers with prerequisite status 2 feed the aggregates below.
            criteria = new Criteria(new Column("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), Integer.valueOf(2), 0);

            // Counts non-empty status values; every row passing the status-2 filter has one, so
            // this equals the number of such computers.
            Column countColumn = new Column("BLMResourceDetailsExt", "PREREQUISITE_STATUS").count();
            countColumn.setColumnAlias("total_Count");
            CaseExpression blmUnavailableExp = new CaseExpression("blm_Unavailable");

            Criteria blmUnavailableCrit = new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), Integer.valueOf(3), 0).or(new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), Integer.valueOf(0), 0));
            // Each CASE yields 1 for a matching row, and its summation counts matching rows. A row
            // can add to several sums, since they test independent columns. For example, one
            // computer with TPM_STATUS 2 and OS_SUPPORT 4 adds 1 to both tpm_Issue_Sum and
            // wmi_Failure_Sum, so the sums need not add up to total_Count.
            blmUnavailableExp.addWhen(blmUnavailableCrit, 1);
            Column blm_UnavailableCol = blmUnavailableExp.summation();
            blm_UnavailableCol.setColumnAlias("blm_Unavailable_Sum");

            CaseExpression blmDisabledExp = new CaseExpression("blm_Disabled");
            blmDisabledExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), Integer.valueOf(2), 0), 1);
            Column blm_DisabledCol = blmDisabledExp.summation();
            blm_DisabledCol.setColumnAlias("blm_Disabled_Sum");

            CaseExpression wmiFailureExp = new CaseExpression("wmi_Failure");
            wmiFailureExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "OS_SUPPORT"), Integer.valueOf(4), 0), 1);
            Column wmiFailureCol = wmiFailureExp.summation();
            wmiFailureCol.setColumnAlias("wmi_Failure_Sum");

            CaseExpression tpmOwnExp = new CaseExpression("tpm_Issue");
            tpmOwnExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(2), 0), 1);
            Column tpm_OwnershipCol = tpmOwnExp.summation();
            tpm_OwnershipCol.setColumnAlias("tpm_Issue_Sum");

            CaseExpression gpoMismatchExp = new CaseExpression("gpo_Mismatch");
            gpoMismatchExp.addWhen(new Criteria(new Column("BLMResourceDetailsExt", "GPO_SUPPORT"), Integer.valueOf(2), 0), 1);
            Column gpoMismatchCol = gpoMismatchExp.summation();
            gpoMismatchCol.setColumnAlias("gpo_Mismatch_Sum");

            CaseExpression biosIssueExp = new CaseExpression("bios_Issue");
            Criteria biosCriteria = new Criteria(new Column("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(1), 0).or(new Criteria(new Column("BLMResourceDetailsExt", "TPM_STATUS"), Integer.valueOf(2), 0)).and(new Criteria(new Column("BLMResourceDetailsExt", "BIOS_TYPE"), Integer.valueOf(2), 1));
            biosIssueExp.addWhen(biosCriteria, 1);
            Column biosIssueCol = biosIssueExp.summation();
            biosIssueCol.setColumnAlias("bios_Issue_Sum");

            query.setCriteria(criteria);
            query = setScopeCriteria(query, customerId, loginID);
            // The select list is aggregates only, with no GROUP BY, so the result is a single row.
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
            // With no matching computers, the count is 0 and the sums come back empty, so no
            // category beans are added.
            if (ds.next()) {

                blmPrerequisitesWrapperBean.setTotalPrerequisitesFailedMachineCount(ds.getValue("total_Count") != null ? Long.parseLong(ds.getValue("total_Count").toString()) : 0L);

                if (ds.getValue("total_Count") != null) {

                    // The order of these checks fixes the order of the beans in the response,
                    // independent of the select-column order.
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

    @Override
    public void updateResRemovedTimeForRecKey(Long customerID, Long resourceID) {
        String sourceMethod = "UpdateResRemovedTimeForRecKey";
        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});
            Criteria recKeyAuditCrit = null;
            Criteria recKeydetailCrit = null;

            Long resRemovedTime  = System.currentTimeMillis();

            UpdateQuery recKeyAuditQuery = new UpdateQueryImpl("BLMRecoveryKeyDetailAudit");
            recKeyAuditQuery.addJoin(new Join("BLMRecoveryKeyDetailAudit", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            recKeyAuditQuery.setUpdateColumn("RESOURCE_REMOVED_TIME", resRemovedTime);

            UpdateQuery recKeyDetailQuery = new UpdateQueryImpl("BLMRecoveryKeyDetail");
            // Detail rows reach their computer only through the protector-type and drive tables.
            // These joins are inner, so key rows without that chain are never updated.
            recKeyDetailQuery.addJoin(new Join("BLMRecoveryKeyDetail", "BitLockerDriveToProtectorType", new String[]{"BLD2KPT_ID"}, new String[]{"BLD2KPT_ID"}, 2));
            recKeyDetailQuery.addJoin(new Join("BitLockerDriveToProtectorType", "BitLockerDrive", new String[]{"BLD_ID"}, new String[]{"BLD_ID"}, 2));
            // Left join so that rows whose computer is no longer in ManagedComputer are kept and
            // can be matched by the empty-id criteria below.
            recKeyDetailQuery.addJoin(new Join("BitLockerDrive", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            recKeyDetailQuery.setUpdateColumn("RESOURCE_REMOVED_TIME", resRemovedTime);

            if (resRemovedTime > 0L) {
                recKeyAuditQuery.setUpdateColumn("CREATED_TIME", resRemovedTime);
                recKeyDetailQuery.setUpdateColumn("CREATED_TIME", resRemovedTime);
            }

            // With resourceID and customerID both null, every unmanaged row across all customers
            // is updated.
            if (resourceID != null) {
                recKeyAuditCrit = new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "RESOURCE_ID"), resourceID, 0);
                recKeydetailCrit = new Criteria(Column.getColumn("BitLockerDrive", "RESOURCE_ID"), resourceID, 0);
            } else {
                // Without a resource, target the rows whose computer is no longer managed
                recKeyAuditCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0);
                recKeydetailCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), null, 0);
            }

            if (customerID != null) {
                recKeyAuditCrit = recKeyAuditCrit.and(new Criteria(Column.getColumn("BLMRecoveryKeyDetailAudit", "CUSTOMER_ID"), customerID, 0));
                recKeydetailCrit = recKeydetailCrit.and(new Criteria(Column.getColumn("BitLockerDrive", "CUSTOMER_ID"), customerID, 0));
            }

            if (recKeydetailCrit == null) {
                throw new Exception(" Both resourceID and customerId are null");
            }

            recKeyAuditQuery.setCriteria(recKeyAuditCrit);
            recKeyDetailQuery.setCriteria(recKeydetailCrit);
            // The audit table is updated first, then the detail table, as two separate updates.
            DataAccess.update(recKeyAuditQuery);
            DataAccess.update(recKeyDetailQuery);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider : UpdateResRemovedTimeForRecKey :: Exception while forming response", e);
        }
    }

    @Override
    public String getRecKeyRetentionCount(Long customerID) {

        String sourceMethod = "getRecKeyRetentionCount";
        String response = null;

        List<Long> arrList = new ArrayList<>();
        int trueCount = 0;
        int falseCount = 0;
        // A zero customerID stays here as the single entry; only null or negative ids switch to
        // all customers.
        arrList.add(customerID);

        try {
            logger.log(Level.INFO, "{0} : {1} :: Invoked API", new Object[]{sourceClass, sourceMethod});

            if (customerID == null || customerID < 0L) {
                arrList = Arrays.asList(CustomerInfoUtil.getInstance().getCustomerIdsFromDB());
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UESParams"));
            // Matches every parameter whose name begins with this prefix and whose value is the
            // string "false".
            Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), "RETAIN_RECOVERYKEY_ENABLED%", 2);
            criteria = criteria.and(new Criteria(Column.getColumn("UESParams", "PARAM_VALUE"), "false", 0));
            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("UESParams", "PARAM_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("UESParams", "PARAM_VALUE"));

            falseCount = DBUtil.getRecordCount(selectQuery);
            // Enabled is the number of customers considered minus the disabled parameter rows. For
            // example, 5 customers with 2 "false" rows give Enabled 3 and Disabled 2.
            trueCount = arrList.size() - falseCount;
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
