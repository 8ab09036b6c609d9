/*
 * Builds the query for BLMSystemGroupListView, which lists the Windows computers of one custom
 * group. Each computer carries counts of active BitLocker policies taken from a derived table,
 * plus UES component columns and BLM availability. setCriteria reaches the group either directly
 * for the all-managed group or through membership rows. It left-joins the subquery from
 * getSubSelectQueryForCGId and turns the deploymentStatus parameter into a HAVING condition. It
 * then passes the query to BitLockerDataProvider and groups by every select column. setSortColumn
 * maps two request sort keys onto real columns when the superclass chose none. A failure in
 * setCriteria is rethrown, so the superclass never gets a half-built query.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.view.web.ViewContext;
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
import com.adventnet.sym.server.admin.SoMCustomGroupingHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;
import com.me.smp.common.collections.SMPPolicyDataProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BLMSystemGroupAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMSystemGroupAction.class.getName();

	@Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String sourceMethod = "setCriteria";
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String viewName = viewCtx.getUniqueId();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Criteria criteria = null;
			// Only "0" and "1" add a HAVING filter. Null, "all" and any other value list every
			// computer.
			String status = request.getParameter("deploymentStatus");
			boolean isAllMgComputer = false;
			logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
			// gid is the group resource id as a string. It is compared as text with the
			// all-managed id and later parsed as a long.
			String groupId = request.getParameter("gid");
			if (viewName.equalsIgnoreCase("BLMSystemGroupListView")) {
				// These aliases must match the columns exposed by the derived table named
				// uesComponentSubQuery in the final query. This method only references that table
				// and never joins it.
				String uesStatusAlias = "UES_STATUS";
				String uesRemarksAlias = "UES_REMARKS";
				String uesVersionAlias = "UES_VERSION";
				String uesDerivedQueryName = "uesComponentSubQuery";

				Column uesRemarksCol = Column.getColumn(uesDerivedQueryName, uesRemarksAlias, uesRemarksAlias);
				Column uesAgentVersionCol = Column.getColumn(uesDerivedQueryName, uesVersionAlias, uesVersionAlias);
				Column uesAgentStatus = Column.getColumn(uesDerivedQueryName, uesStatusAlias, uesStatusAlias);

				// The alias is the same string that setSortColumn matches in _SB to sort on
				// availability.
				Column blmAvailableCol = Column.getColumn("BLMResourceDetail", "IS_AVAILABLE", "BLMResourceDetail.IS_AVAILABLE");

				Long allManagedCGID = SoMCustomGroupingHandler.getAllManagedGroupResourceId(customerId, 1);
				// This is a string comparison, so gid "123" matches id 123 but "0123" does not.
				if (groupId != null && allManagedCGID != null && groupId.equals(allManagedCGID.toString())) {
					isAllMgComputer = true;
				}
				// For the all-managed group, CustomGroup is joined by its id alone rather than
				// through CustomGroupMemberRel, so resources are not limited to membership rows.
				// Other groups reach CustomGroup only through the computers that are members.
				if (isAllMgComputer) {
					Criteria cgJoinCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupId, QueryConstants.EQUAL);
					selectQuery.addJoin(new Join("Resource", "CustomGroup", cgJoinCriteria, Join.INNER_JOIN));
				} else {
					selectQuery.addJoin(new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
					selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
				}

				// A gid that is not a number throws here. The catch logs it and fails the view, so
				// the joins added above are never run without their criteria.
				if (groupId != null && Long.parseLong(groupId) > 0) {
					// Only a positive gid constrains CustomGroup here. For a gid of zero or below,
					// the group is limited only by the joins above.
					criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), groupId, QueryConstants.EQUAL);
				}
				Criteria osCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, QueryConstants.EQUAL);
				// The OS filter is always present, either alone or AND-ed after the group filter.
				criteria = criteria == null ? osCriteria : criteria.and(osCriteria);

				String policyTableSubQuery = "policyTable";
				// The derived table supplies one row per group and resource pair, holding the
				// counts used below.
				DerivedTable policyTableDerivedTable = new DerivedTable(policyTableSubQuery, getSubSelectQueryForCGId(customerId));
				// The join criteria tie each derived row to the requested gid and to the current
				// computer. Because the join is LEFT, a computer with no matching row stays in the
				// list with null counts.
				Criteria policyTableJoinCriteria = new Criteria(Column.getColumn(policyTableSubQuery, "RESOURCE_ID"), groupId, QueryConstants.EQUAL);
				policyTableJoinCriteria = policyTableJoinCriteria.and(new Criteria(Column.getColumn(policyTableSubQuery, "policy_resource_id"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
				selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), policyTableDerivedTable, policyTableJoinCriteria, Join.LEFT_JOIN));

				String policyCountColAlias = "policy_count";
				Column policyCountCol = Column.getColumn(policyTableSubQuery, policyCountColAlias);
				// Both counts are selected so they show in the view and can be used by the HAVING
				// condition and GROUP BY below.
				selectQuery.addSelectColumn(policyCountCol);

				String policyAppliedCountColAlias = "applied_policy_count";
				Column appliedPolicyCountCol = Column.getColumn(policyTableSubQuery, policyAppliedCountColAlias);
				selectQuery.addSelectColumn(appliedPolicyCountCol);

				selectQuery.addSelectColumn(uesRemarksCol);
				selectQuery.addSelectColumn(uesAgentVersionCol);
				selectQuery.addSelectColumn(uesAgentStatus);
				selectQuery.addSelectColumn(blmAvailableCol);

				Criteria havingCriteria = null;
				// "0" keeps computers with an applied count of 0 or null, or with no last contact
				// time. "1" keeps computers with exactly one applied policy that have contacted.
				// For example, a computer with applied_policy_count 2 matches neither filter.
				if (status != null && !status.equalsIgnoreCase("all")) {
					switch (status) {
						case "0":
							havingCriteria = new Criteria(appliedPolicyCountCol, 0, QueryConstants.EQUAL).or(new Criteria(appliedPolicyCountCol, null, QueryConstants.EQUAL));
							havingCriteria = havingCriteria.or(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), null, QueryConstants.EQUAL));
							break;
						case "1":
							havingCriteria = new Criteria(appliedPolicyCountCol, 1, QueryConstants.EQUAL);
							havingCriteria = havingCriteria.and(new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), null, QueryConstants.NOT_EQUAL));
							break;
						default:
							break;
					}
				}
				// Criteria are set before the provider call, and select columns are read after it.
				// This way the GROUP BY covers every selected column, including any the provider
				// adds.
				selectQuery.setCriteria(criteria);
				selectQuery = BitLockerDataProvider.getInstance().getAllBitLockerResourceQuery(selectQuery);
				GroupByClause groupBy = null;
				List<Column> selectColumns = selectQuery.getSelectColumns();
				if (havingCriteria != null) {
					// The HAVING condition is carried by the GroupByClause, so it applies only
					// when the grouping is set.
					groupBy = new GroupByClause(selectColumns, havingCriteria);
				} else {
					groupBy = new GroupByClause(selectColumns);
				}
				selectQuery.setGroupByClause(groupBy);
				selectQuery.setDistinct(true);

				List sortColumns = selectQuery.getSortColumns();
				if (sortColumns.size() < 1) {
					// Used only when nothing else set a sort. The flag false is the ascending
					// flag, so names sort descending.
					selectQuery.addSortColumn(new SortColumn("Resource", "NAME", false));
					logger.log(Level.INFO, "{0} : {1} : SortColumn added manually", new Object[]{sourceClass, sourceMethod});
				}
				logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred while setting criteria for View:", ex);
			// The exception is wrapped with the view id, and super.setCriteria below is skipped.
			throw new IllegalStateException("criteria not set for the view " + viewCtx.getUniqueId(), ex);
		}
		super.setCriteria(selectQuery, viewCtx);
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		// The superclass runs first, so any sort it sets wins. The mapping below applies only when
		// it left none.
		super.setSortColumn(query, viewCtx);
		String viewName = viewCtx.getUniqueId();
		List<SortColumn> sortCols = query.getSortColumns();
		HttpServletRequest request = viewCtx.getRequest();
		if (sortCols.isEmpty()) {
			// Only "A" gives ascending order. Null or any other value keeps descending.
			String sortOrder = request.getParameter("_SO");
			String columnName = request.getParameter("_SB");
			Boolean isAsc = false;
			if (sortOrder != null && sortOrder.equals("A")) {
				isAsc = true;
			}
			if (viewName.equals("BLMSystemGroupListView") && columnName != null) {
				// Only these two keys are mapped. Any other _SB value adds no sort.
				switch (columnName) {
					case "BLM_STATUS":
						// BLM_STATUS is sorted by the UES_STATUS column of the
						// uesComponentSubQuery derived table.
						SortColumn sortColumn = new SortColumn(Column.getColumn("uesComponentSubQuery", "UES_STATUS"), isAsc);
						query.addSortColumn(sortColumn);
						break;
					case "BLMResourceDetail.IS_AVAILABLE":
						sortColumn = new SortColumn(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), isAsc);
						query.addSortColumn(sortColumn);
						break;
				}
			}
		}
	}

	/**
	 * Builds the subquery behind the policyTable derived table. Policies are linked to custom
	 * groups through FilterToCustomGroupRel and the joins added by SMPPolicyDataProvider, then
	 * kept only if they are not deleted, of type BitLocker, with STATUS 2, and belong to the
	 * customer. Policy is left-joined to ResourcePolicy, and rows are grouped by group id and
	 * ResourcePolicy.RESOURCE_ID. policy_count counts Policy.POLICY_ID and applied_policy_count
	 * counts ResourcePolicy.POLICY_ID. The alias is set on each count column after it is added, on
	 * the same object, so the outer query can read them by those exact names. For example, a
	 * computer with ResourcePolicy rows for two such policies of the group gets a row where both
	 * counts are 2.
	 */
	private static SelectQuery getSubSelectQueryForCGId(Long customerId) {
		SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
		subSelectQuery.addJoin(new Join("CustomGroup", "FilterToCustomGroupRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
		subSelectQuery = SMPPolicyDataProvider.getInstance().getPolicyCustomGroupAssociationQuery(subSelectQuery);
		subSelectQuery.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
		subSelectQuery.addJoin(new Join("Policy", "ResourcePolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		subSelectQuery.setCriteria(criteria);

		Column resourcePolicyIdCol = Column.getColumn("ResourcePolicy", "RESOURCE_ID", "policy_resource_id");
		Column cgResourceIdCol = Column.getColumn("CustomGroup", "RESOURCE_ID");
		subSelectQuery.addSelectColumn(resourcePolicyIdCol);
		subSelectQuery.addSelectColumn(cgResourceIdCol);

		String policyCountColAlias = "policy_count";
		Column policyIDCol = Column.getColumn("Policy", "POLICY_ID");
		Column policyCountCol = policyIDCol.count();
		subSelectQuery.addSelectColumn(policyCountCol);
		policyCountCol.setColumnAlias(policyCountColAlias);
		policyCountCol.setDataType("INTEGER");
		policyCountCol.setType(Types.INTEGER);

		String policyAppliedCountColAlias = "applied_policy_count";
		Column appliedPolicyIDCol = Column.getColumn("ResourcePolicy", "POLICY_ID");
		Column appliedPolicyCountCol = appliedPolicyIDCol.count();
		subSelectQuery.addSelectColumn(appliedPolicyCountCol);
		appliedPolicyCountCol.setColumnAlias(policyAppliedCountColAlias);
		appliedPolicyCountCol.setDataType("INTEGER");
		appliedPolicyCountCol.setType(Types.INTEGER);

		List grpList = new ArrayList();
		grpList.add(cgResourceIdCol);
		grpList.add(resourcePolicyIdCol);
		subSelectQuery.setGroupByClause(new GroupByClause(grpList));
		return subSelectQuery;
	}
}
