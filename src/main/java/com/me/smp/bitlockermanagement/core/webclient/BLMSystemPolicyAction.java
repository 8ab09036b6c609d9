/*
 * Lists resources against the current customer's active BitLocker policies, with each resource's
 * deployment columns from ResourcePolicy. Policy is left-joined to ResourcePolicy on both the
 * policy id and the resource id, so a policy and resource pair with no deployment row still
 * appears, with nulls in those columns. An optional pid narrows the list to one policy. A default
 * descending sort on Resource.NAME is added when none is set. Exceptions are logged, and the
 * superclass still receives the query.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BLMSystemPolicyAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMSystemPolicyAction.class.getName();

	@Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String sourceMethod = "setCriteria";
		logger.log(Level.INFO, "{0} : {1}", new Object[]{sourceClass, sourceMethod});
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String viewName = viewCtx.getUniqueId();
			String policyId = request.getParameter("pid");
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// This join references Resource, which this method does not join, so the view's base
			// query must already include Resource.
			Criteria joinCriteria = new Criteria(Column.getColumn("Policy", "POLICY_ID"), Column.getColumn("ResourcePolicy", "POLICY_ID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ResourcePolicy", "RESOURCE_ID"), QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("Policy", "ResourcePolicy", joinCriteria, Join.LEFT_JOIN));
			// Each column is aliased in Table.COLUMN form, so each value appears under that name
			// in the result.
			selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "POLICY_ID","ResourcePolicy.POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "STATUS_ID","ResourcePolicy.STATUS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "REMARKS","ResourcePolicy.REMARKS"));
			selectQuery.addSelectColumn(Column.getColumn("ResourcePolicy", "APPLIED_TIME","ResourcePolicy.APPLIED_TIME"));

			Criteria criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), "BitLocker", QueryConstants.EQUAL);
			// STATUS 2 is the same filter used for the group view's policy counts, so both views
			// count over the same set of policies.
			criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), 2, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			// With no pid, rows for every matching policy are listed. The value is compared as a
			// string with Policy.POLICY_ID.
			if (policyId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			// Distinct removes duplicate rows that the joins can produce for the same policy and
			// resource.
			selectQuery.setDistinct(true);

			List sortColumns = selectQuery.getSortColumns();
			if (sortColumns.size() < 1) {
				selectQuery.addSortColumn(new SortColumn("Resource", "NAME", false));
				logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[]{sourceClass, sourceMethod});
			}
			logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
		} catch (Exception ex) {
			// The exception is swallowed here, so super.setCriteria below runs with whatever
			// criteria were set before the failure.
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred while setting criteria for View:", ex);
		}
		super.setCriteria(selectQuery, viewCtx);
	}

}
