/*
 * Builds the TPM report query. Rows are limited to the current customer's resources and optionally
 * filtered by three TPM flags taken from the request. The query is then passed to
 * BitLockerDataProvider before the criteria are set on it. Whenever the request is an export, an
 * event is written to the event log first. For views other than TPMReportView, criteria stays
 * null. The view name and customer id are read outside the try block, so failures there propagate.
 * Failures inside the block are logged, and the superclass still runs.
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
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BLMTpmAction extends DCViewRetrieverAction {

	private static Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMTpmAction.class.getName();

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String sourceMethod = "setCriteria";
		String viewName = viewCtx.getUniqueId();
		Criteria criteria = null;
		HttpServletRequest request = viewCtx.getRequest();
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		logger.info(sourceClass + " : " + sourceMethod + ":: Entered into BLMTpmAction.setCriteria() for the viewName: " + viewName);
		try {
			String tpmEnabled = null;
			String tpmOwned = null;
			String tpmActivacted = null;

			// Each flag parameter is skipped when it is null or "all". Otherwise its value is
			// compared as a string with the matching BLMTPMDetail column.
			tpmEnabled = request.getParameter("tpmEnabled");
			tpmActivacted = request.getParameter("tpmActivated");
			tpmOwned = request.getParameter("tpmOwned");
			if (viewName.equalsIgnoreCase("TPMReportView")) {
				// Customer scoping here uses Resource.CUSTOMER_ID rather than a policy relation
				// table.
				criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				if (tpmEnabled != null && !tpmEnabled.equalsIgnoreCase("all")) {
					criteria = criteria.and(new Criteria(Column.getColumn("BLMTPMDetail", "IS_ENABLED"), tpmEnabled, QueryConstants.EQUAL));
				}
				if (tpmOwned != null && !tpmOwned.equalsIgnoreCase("all")) {
					criteria = criteria.and(new Criteria(Column.getColumn("BLMTPMDetail", "IS_OWNED"), tpmOwned, QueryConstants.EQUAL));
				}
				if (tpmActivacted != null && !tpmActivacted.equalsIgnoreCase("all")) {
					criteria = criteria.and(new Criteria(Column.getColumn("BLMTPMDetail", "IS_ACTIVATED"), tpmActivacted, QueryConstants.EQUAL));
				}
				// The criteria built above are not attached yet. They are set at the end on the
				// query that this call returns.
				selectQuery = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(selectQuery, true);
			}

			// The event is added on every criteria pass of an export request, before the query
			// runs. A null login name falls back to a fixed literal.
			if (request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
				String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
				DCEventLogUtil.getInstance().addEvent(16301, (loginUser != null ? loginUser : "\u00dcnknown"), null, "blm.event.TPM_DETAILS_EXPORT", null, true, customerId);
			}

			// The criteria are set on the query that may have been replaced by the provider call
			// above, and are null for other views.
			selectQuery.setCriteria(criteria);
			List sortColumns = selectQuery.getSortColumns();
			if (sortColumns.size() < 1) {
				selectQuery.addSortColumn(new SortColumn("Resource", "NAME", false));
				logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[]{sourceClass, sourceMethod});
			}
			logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
		} catch (Exception e) {
			// The exception is swallowed and logged with the view name. super.setCriteria below
			// still runs.
			logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while setting the criteria for the viewName: " + viewName, e);
		}
		super.setCriteria(selectQuery, viewCtx);
	}
}
