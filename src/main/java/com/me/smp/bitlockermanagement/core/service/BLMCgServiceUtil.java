/*
 * Supplies the BitLocker module's entry for a custom group usage summary.
 * getCGUsageInModuleDetails first looks up the group's category for the current customer. It then
 * checks that the logged-in technician holds the DataEncryption_Read role. If so, it fills a
 * CGUsageModuleDetails with a view name chosen by category, the group's BitLocker policy count and
 * a localized label. Callers reach the shared instance through getInstance.
 */
package com.me.smp.bitlockermanagement.core.service;

import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.service.SMPCGDeployments;
import com.me.smp.common.util.SMPDataProviderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMCgServiceUtil implements SMPCGDeployments {

    private String sourceClass = "BLMCgServiceUtil";
    private static BLMCgServiceUtil blmCgServiceUtil;

    private static final Logger LOGGER = Logger.getLogger("BLMLogger");

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static BLMCgServiceUtil getInstance() {
        if (blmCgServiceUtil == null) {
            blmCgServiceUtil = new BLMCgServiceUtil();
        }
        return blmCgServiceUtil;
    }

    /**
     * Get the CGUsageModuleDetails for BLM module
     *
     * @param customGroupID
     * @return Returns CGUsageModuleDetails
     */
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        String sourceMethod = "getCGUsageInModuleDetails";
        CGUsageModuleDetails cgUsageModuleDetails = new CGUsageModuleDetails();

        try {
            LOGGER.log(Level.INFO, "{0} : {1} :: invoked", new Object[]{sourceClass, sourceMethod});
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Integer cgCategory = ResourceDataProvider.getInstance().getCGCategoryID(customGroupID, customerId);
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Integer count = null;
            if (DMUserHandler.isUserInRole(technicianID, "DataEncryption_Read")) {
                // Category 2 picks the dynamic group deploy view; every other category value picks
                // the static group policy summary view.
                if (cgCategory == 2) {
                    // Dynamic Group
                    cgUsageModuleDetails.setViewName("BLMDynamicGroupDeployView");
                } else {
                    // Static Group
                    cgUsageModuleDetails.setViewName("BLMCGPolicySummaryView");
                }
                count = SMPDataProviderUtil.getInstance().getPolicyCountForCG(customGroupID, "BitLocker");
                cgUsageModuleDetails.setCount(count);
                cgUsageModuleDetails.setUniqueName(I18N.getMsg("dc.es_addon.bitlocker", new Object[0]));
                // The count is appended in parentheses only when non-zero. For example, 3 policies
                // gives the label followed by (3), while 0 gives the bare label.
                cgUsageModuleDetails.setDisplayName(I18N.getMsg("dc.es_addon.bitlocker", new Object[0]).concat(count != 0 ? ("(" + count + ")") : ""));
            } else {
                // A technician without the read role gets null instead of details.
                cgUsageModuleDetails = null;
                LOGGER.log(Level.INFO, "{0} : {1} : User does not have access to BLM module", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "{0} : {1} : Exception occurred {2}", new Object[]{sourceClass, sourceMethod, ex});
        }
        return cgUsageModuleDetails;
    }
}
