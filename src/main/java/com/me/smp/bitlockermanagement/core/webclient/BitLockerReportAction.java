/*
 * Narrows the BitLocker drive report query to the current customer's Windows computers and to any
 * status filters passed as request parameters, before the inherited view retrieval runs.
 * setCriteria builds the criteria, lets BitLockerDataProvider shape the query, attaches the
 * criteria and fills in sort columns. On export it also writes an event log entry. Any failure is
 * logged and rethrown, so super.setCriteria runs only when every step succeeded.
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
import com.me.smp.bitlockermanagement.core.constants.BLMDataDictConstants;
import com.me.smp.bitlockermanagement.core.utils.BitLockerDataProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BitLockerReportAction extends DCViewRetrieverAction{

    private static Logger logger = Logger.getLogger("WebClientLogger");
    private static String sourceClass = BitLockerReportAction.class.getName();

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String sourceMethod = "setCriteria";
        // The view's unique id picks the branch: only BitLockerReportView gets filters, and for
        // any other id criteria stays null and is passed as null to setCriteria below.
        String viewName = viewCtx.getUniqueId();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria criteria = null;
        HttpServletRequest request = viewCtx.getRequest();
        logger.info(sourceClass + " : " + sourceMethod + ":: Entered for the viewName: " + viewName);
        try {
            String protectionStatus = null;
            String encStatus = null;
            String encMethod = null;
            String lockStatus = null;

            // Each parameter is optional; a null value or "all" in any letter case leaves that
            // column unfiltered.
            protectionStatus = request.getParameter("protectionStatus");
            encStatus = request.getParameter("encryptionStatus");
            encMethod = request.getParameter("encryptionMethod");
            lockStatus = request.getParameter("lockStatus");

           

            if (viewName.equalsIgnoreCase("BitLockerReportView")) {

                // The customer and Windows-platform restrictions are added first, so the optional
                // status filters only narrow the rows within them.
                criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

                criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), BLMConstants.WINDOWS_PF_ID, QueryConstants.EQUAL));

                // A non-numeric value makes parseInt throw. The catch below logs it and fails the
                // view, so the query is never run without the customer restriction.
                if(protectionStatus != null && !protectionStatus.equalsIgnoreCase("all") && Integer.parseInt(protectionStatus) >= BLMDataDictConstants.ProtectionStatus.UNPROTECTED.getProtectionStatusId() && Integer.parseInt(protectionStatus) <= BLMDataDictConstants.ProtectionStatus.UNKNOWN.getProtectionStatusId())
                {
                    // A value outside the enum's id range is skipped rather than rejected, and the
                    // criterion compares the raw string, not the parsed int; e.g. protectionStatus
                    // "2" adds PROTECTION_STATUS = "2" only if 2 lies between the UNPROTECTED and
                    // UNKNOWN ids inclusive.
                    criteria = criteria.and(new Criteria(Column.getColumn("BitLockerStatus", "PROTECTION_STATUS"), protectionStatus, QueryConstants.EQUAL));
                }
                if(encStatus != null && !encStatus.equalsIgnoreCase("all") && Integer.parseInt(encStatus) >= BLMDataDictConstants.ConversionStatus.FULLYDECRYPTED.getConversionStatusId() && Integer.parseInt(encStatus) <= BLMDataDictConstants.ConversionStatus.DECRYPTIONPAUSED.getConversionStatusId())
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("BitLockerStatus", "ENCRYPTION_STATUS"), encStatus, QueryConstants.EQUAL));
                }
                if(encMethod != null && !encMethod.equalsIgnoreCase("all") && Integer.parseInt(encMethod) >= BLMDataDictConstants.EncryptionMethod.UNKNOWN.getEncryptionMethodId() && Integer.parseInt(encMethod) <= BLMDataDictConstants.EncryptionMethod.XTS_AES_256.getEncryptionMethodId())
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("BitLockerStatus", "ENCRYPTION_METHOD"), encMethod, QueryConstants.EQUAL));
                }
                // Lock status takes no range; the value must equal exactly the LOCKED or the
                // UNLOCKED id.
                if(lockStatus != null && !lockStatus.equalsIgnoreCase("all") && (Integer.parseInt(lockStatus) == BLMDataDictConstants.LockStatus.LOCKED.getLockStatusId() || Integer.parseInt(lockStatus) == BLMDataDictConstants.LockStatus.UNLOCKED.getLockStatusId()))
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("BitLockerStatus", "LOCK_STATUS"), lockStatus, QueryConstants.EQUAL));
                } 
                
            }
            // The export is logged before the query is built, so the log entry stays even if a
            // later step throws.
            if (request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true")) {
                String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                DCEventLogUtil.getInstance().addEvent(16300, loginUser != null ? loginUser: "\u00dcnknown", null, "blm.event.DRIVE_DETAILS_EXPORT", null, true, customerId);
            }
            // The provider returns the query to use, so the reference is reassigned. The criteria
            // is attached only afterwards, so it is the filter the returned query carries.
            selectQuery = BitLockerDataProvider.getInstance().getBitLockerInstalledAndAvailableQuery(selectQuery, true);
            selectQuery.setCriteria(criteria);

            List sortColumns = selectQuery.getSortColumns();
            // With a single sort on NAME, drive letter is added as a tiebreak in the same
            // direction, so the drives of one computer stay together; e.g. NAME descending also
            // gets DRIVE_LETTER descending. Two or more sort columns are left as they are.
            if(sortColumns.size() == 1){
                SortColumn sortColumn = (SortColumn) sortColumns.get(0);
                if(sortColumn.getColumnName().equals("NAME")){
                    selectQuery.addSortColumn(new SortColumn("BitLockerDrive", "DRIVE_LETTER", sortColumn.isAscending()));
                }
            }else if(sortColumns.size() == 0){
                // With no sort chosen, the default is computer name descending, then drive letter
                // ascending within each computer.
                selectQuery.addSortColumn(new SortColumn("Resource", "NAME", false));
                selectQuery.addSortColumn(new SortColumn("BitLockerDrive", "DRIVE_LETTER", true));
                logger.log(Level.INFO, "{0} : {1} :: SortColumn added manually", new Object[]{sourceClass, sourceMethod});
            }
            logger.info(sourceClass + " : " + sourceMethod + ":: Handling criteria for the viewName:" + viewName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception while setting the criteria for the viewName: " + viewName, e);
            // Wrapping and rethrowing stops the view from being retrieved with half-built
            // criteria.
            throw new IllegalStateException("criteria not set for the view " + viewName, e);
        }
        super.setCriteria(selectQuery, viewCtx);
    }

}
