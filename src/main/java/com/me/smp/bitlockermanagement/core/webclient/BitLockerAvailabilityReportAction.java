/*
 * Restricts the BitLocker availability report to the current customer's Windows computers,
 * optionally filtered by request parameters for BitLocker and TPM availability, then hands the
 * query on to the parent view retriever. The view framework calls setCriteria with its query. The
 * method builds one combined Criteria and lets BitLockerDataProvider reshape the query. On export
 * it logs an audit event. It then applies a default sort and ends by delegating to the superclass.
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
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BitLockerAvailabilityReportAction extends DCViewRetrieverAction {

    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = BitLockerAvailabilityReportAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
        final String sourceMethod = "setCriteria";
        String viewName = viewCtx.getUniqueId();
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Stays null unless the view is BitLockerAvailabilityReportView, so any other view reaches
        // setCriteria with no filter at all.
        Criteria viewCriteria = null;
        HttpServletRequest request = viewCtx.getRequest();
        String tpmAvailable = "";
        String blmAvailable = "";

        logger.info(sourceClass + " : " + sourceMethod + ":: Entered for the viewName: " + viewName);
        try {
            tpmAvailable = request.getParameter("tpmAvailable");
            blmAvailable = request.getParameter("blmAvailable");

            if (viewName.equalsIgnoreCase("BitLockerAvailabilityReportView")) {

                // The customer and Windows platform conditions are the base that every optional
                // filter below is joined to with AND.
                viewCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                viewCriteria = viewCriteria
                        .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, QueryConstants.EQUAL));

                // Only the values true or false, in any letter case, add a filter; a missing
                // value, all or any other text leaves BitLocker availability unfiltered.
                if (blmAvailable != null && !blmAvailable.equalsIgnoreCase("all")
                        && (blmAvailable.equalsIgnoreCase("true") || blmAvailable.equalsIgnoreCase("false"))) {
                    viewCriteria = viewCriteria.and(
                            new Criteria(Column.getColumn("BLMResourceDetail", "IS_AVAILABLE"), blmAvailable, QueryConstants.EQUAL));
                }
                // TPM presence is judged by whether a BLMTPMDetail ID exists: false keeps rows
                // where it is null, true keeps rows where it is not, and other values add nothing.
                if (tpmAvailable != null && !tpmAvailable.equalsIgnoreCase("all")) {
                    if (tpmAvailable.equalsIgnoreCase("false")) {
                        viewCriteria = viewCriteria
                                .and(new Criteria(Column.getColumn("BLMTPMDetail", "ID"), null, QueryConstants.EQUAL));
                    } else if (tpmAvailable.equalsIgnoreCase("true")) {
                        viewCriteria = viewCriteria
                                .and(new Criteria(Column.getColumn("BLMTPMDetail", "ID"), null, QueryConstants.NOT_EQUAL));
                    }
                }
                // The returned query replaces the one passed in, so the criteria and sort set
                // below are applied to it.
                selectQuery = BitLockerDataProvider.getInstance()
                        .getBitLockerInstalledAndAvailableQuery(selectQuery, true);
            }

            // Records an audit event naming the logged-in user, with a fallback name when no login
            // name is available.
            if (request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
                String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                DCEventLogUtil.getInstance().addEvent(16305, (loginUser != null ? loginUser : "\u00dcnknown"), null,
                        "blm.event.BITLOCKER_AVAILABILITY_DETAILS_EXPORT", null, true, customerId);
            }

            // Replaces any criteria already on the query with the one built above.
            selectQuery.setCriteria(viewCriteria);
            List SortColumns = selectQuery.getSortColumns();
            // Adds a sort on Resource.NAME only when the query carries no sort of its own, so a
            // user-chosen sort is kept.
            if (SortColumns.size() == 0) {
                selectQuery.addSortColumn(new SortColumn("Resource", "NAME", false));
                logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[] { sourceClass, sourceMethod });
            }
            logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
        } catch (final Exception ex) {
            // Errors are logged and swallowed, so the parent still receives the query with
            // whatever changes were made before the failure.
            logger.log(Level.SEVERE,
                    sourceClass + " : " + sourceMethod + ":: Exception while setting the criteria for the viewName: " + viewName, ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

}
