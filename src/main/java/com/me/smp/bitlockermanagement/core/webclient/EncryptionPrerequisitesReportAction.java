/*
 * Builds the row filter for two BitLocker prerequisite report views before the inherited view
 * retrieval runs. Every row is limited to the current customer's Windows computers whose
 * prerequisite status is incompatible. The incompatibility view can narrow further by a
 * failure-type request parameter, and the BIOS-mode view adds TPM and BIOS conditions. Both views
 * write an event log entry when the request is an export. The query also gets a default sort by
 * resource name, and the superclass is called only after all of this succeeds.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.service.BLMServiceUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EncryptionPrerequisitesReportAction extends DCViewRetrieverAction {
    /**
     * Shared class-wide logger; each log call passes sourceClass and a method name so entries name
     * their origin explicitly.
     */
    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = EncryptionPrerequisitesReportAction.class.getName();

    /**
     * Builds the criteria step by step with and/or, sets it on selectQuery, and then hands over to
     * the superclass; any failure stops the call before super is reached.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)  {
        String sourceMethod = "setCriteria";
        String viewName = viewCtx.getUniqueId();
        Criteria criteria = null;
        HttpServletRequest request = viewCtx.getRequest();
        logger.logp(Level.INFO, sourceClass, sourceMethod, "Entered for the viewName: "+viewName);
        try {
            // Every view is scoped to the customer resolved here, and this same id is later
            // attached to export events.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Criteria comparator 0 is "equal", 1 is "not equal"
            criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerId,0);
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, 0));
            // Both views start from the same three base conditions (customer, Windows platform,
            // incompatible status), so later filters can only narrow this set.
            criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "PREREQUISITE_STATUS"), BLMConstants.INCOMPATIBLE, 0));
            if(viewName.equalsIgnoreCase("EncryptionPrerequisitesIncompatibilityReportView")) {
                String failureCase = null;
                failureCase = request.getParameter("prerequisiteFailureStatus");
                // A missing parameter or "all" (any case) adds no filter. The switch has no
                // default, so an unknown value also leaves the base criteria unchanged.
                if(failureCase != null && !failureCase.equalsIgnoreCase("all")) {
                    switch(failureCase) {
                        case BLMConstants.FILTER_VALUE_BITLOCKER_DISABLED: criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "OS_SUPPORT"), BLMConstants.BLM_DISABLED, 0)); break;
                        case BLMConstants.FILTER_VALUE_BITLOCKER_UNAVAILABLE:
                            // The "unavailable" filter matches two OS_SUPPORT values, the
                            // BLM_UNAVAILABLE constant or literal 0, joined with or before being
                            // and-ed onto the base.
                            Criteria nonWindows = new Criteria(Column.getColumn("BLMResourceDetailsExt", "OS_SUPPORT"), BLMConstants.BLM_UNAVAILABLE, 0);
                            Criteria unmanaged = new Criteria(Column.getColumn("BLMResourceDetailsExt", "OS_SUPPORT"), 0, 0);
                            criteria = criteria.and(nonWindows.or(unmanaged)); break;
                        case BLMConstants.FILTER_VALUE_WMI_FAILED: criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "OS_SUPPORT"), BLMConstants.WMI_FAILURE, 0)); break;
                        case BLMConstants.FILTER_VALUE_TPM_INCOMPATIBLE: criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), BLMConstants.TPM_INCOMPATIBLE, 0)); break;
                        case BLMConstants.FILTER_VALUE_GPO_INCOMPATIBLE: criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "GPO_SUPPORT"), BLMConstants.GPO_INCOMPATIBLE, 0)); break;
                    }
                }
                // Usage is recorded on every load of the incompatibility view, whether or not it
                // is an export or a filter is applied.
                BLMServiceUtil.invokeBLMReportUsageUpdation(viewName);
                // An export counts only when isExport equals "true" ignoring case; any other
                // value, or none, skips the event.
                if(request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
                    String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    DCEventLogUtil.getInstance().addEvent(16307, loginUser != null ? loginUser : "\u00dcnknown", null, "blm.event.ENCRYPTION_PREREQUISITE_INCOMPATIBILITY_DETAILS_EXPORT", null, true, customerId);
                }
            }
            // This is a separate if, not an else; the two view names differ, so at most one branch
            // applies.
            if(viewName.equalsIgnoreCase("BIOSModeIncompatibilityReportView")) {
                // The TPM status must be available or incompatible (an or-group), and the BIOS
                // type must differ from UEFI mode, since comparator 1 means not equal.
                criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), BLMConstants.TPM_AVAILABLE, 0).or(new Criteria(Column.getColumn("BLMResourceDetailsExt", "TPM_STATUS"), BLMConstants.TPM_INCOMPATIBLE, 0)));
                criteria = criteria.and(new Criteria(Column.getColumn("BLMResourceDetailsExt", "BIOS_TYPE"), BLMConstants.UEFI_BIOS_MODE, 1));
                if(request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
                    String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    DCEventLogUtil.getInstance().addEvent(16308, loginUser != null ? loginUser : "\u00dcnknown", null, "blm.event.BIOS_INCOMPATIBILITY_DETAILS_EXPORT", null, true, customerId);
                }
            }
            selectQuery.setCriteria(criteria);
            List sortColumns = selectQuery.getSortColumns();
            // The name sort is added only when the query has no sort columns, so an existing sort
            // is never replaced.
            if(sortColumns.size() == 0){
                selectQuery.addSortColumn(new SortColumn("Resource","NAME",true));
                logger.logp(java.util.logging.Level.INFO, sourceClass,sourceMethod,"SortColumn added manually");
            }
            logger.logp(java.util.logging.Level.INFO, sourceClass,sourceMethod,"Handling criteria for the viewName: "+viewName);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, sourceClass,sourceMethod,"Exception while setting the criteria for the viewName: "+viewName,e);
            // The error is rethrown rather than swallowed, so super.setCriteria never runs with a
            // partial criteria.
            throw new IllegalStateException("criteria not set for the view " + viewName, e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
