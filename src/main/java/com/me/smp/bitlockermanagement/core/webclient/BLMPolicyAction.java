/*
 * Restricts the policy list query for two framework views to BitLocker policies of the current
 * customer. The live list and the trash list are told apart by the IS_DELETED flag. The live list
 * can also be narrowed by a status value taken from the request. If no sort column is present, a
 * descending sort on MODIFIED_TIME is added. Any exception is logged, and the superclass still
 * receives the query with whatever criteria were set before the failure.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BLMPolicyAction extends DCViewRetrieverAction {

	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMPolicyAction.class.getName();

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String sourceMethod = "setCriteria";
		try {
			String viewName = viewCtx.getUniqueId();
			// The customer id is matched through PolicyToCustomerRel, so the base view query must
			// already reach that table.
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Criteria criteria = null;
			HttpServletRequest request = viewCtx.getRequest();
			String policyType = "BitLocker";
			// A null status or "all" means no status filter. Any other value is compared as a
			// string with Policy.STATUS.
			String status = request.getParameter("blmPolicyStatus");

			criteria = new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			// Any other view name keeps only the type and customer criteria built above.
			if (viewName.equalsIgnoreCase("BitLockerPolicyListView") || viewName.equalsIgnoreCase("BitLockerPolicyTrashListView")) {
				if (viewName.equalsIgnoreCase("BitLockerPolicyListView")) {
					criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), false, QueryConstants.EQUAL));
				} else if (viewName.equalsIgnoreCase("BitLockerPolicyTrashListView")) {
					criteria = criteria.and(new Criteria(Column.getColumn("Policy", "IS_DELETED"), true, QueryConstants.EQUAL));
				}
				// The status filter is checked against the live list view only, so the trash view
				// ignores blmPolicyStatus even when it is sent.
				if (status != null && viewName.equalsIgnoreCase("BitLockerPolicyListView") && !status.equalsIgnoreCase("all")) {
					criteria = criteria.and(new Criteria(Column.getColumn("Policy", "STATUS"), status, QueryConstants.EQUAL));
				}
			}
			if (criteria != null) {
				selectQuery.setCriteria(criteria);
			}
			List sortColumns = selectQuery.getSortColumns();
			if (sortColumns.size() < 1) {
				// The default sort is added only when the view or request supplied none. Here
				// false is the ascending flag, so the sort is descending.
				selectQuery.addSortColumn(new SortColumn("Policy", "MODIFIED_TIME", false));
				logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[]{sourceClass, sourceMethod});
			}
			logger.log(Level.INFO, "{0} : {1} : Finished BLMPolicyAction.setCriteria() for the viewName: {2}", new Object[]{sourceClass, sourceMethod, viewName});
		} catch (Exception e) {
			// The exception is swallowed here, so super.setCriteria below still runs.
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occurred while setting criteria for View:", e);
		}
		super.setCriteria(selectQuery, viewCtx);
	}

}
