/* Stand-in of the server's shared SMP layer: a login's custom groups, roles and branch offices. */
package com.me.smp.common.api.v1.service;

import com.me.smp.common.util.SMPDB;

import java.util.ArrayList;
import java.util.List;

public class SMPResourceService {
    private static final SMPResourceService INSTANCE = new SMPResourceService();

    public static SMPResourceService getInstance() {
        return INSTANCE;
    }

    /** Branch offices of the customer's computers (BranchMemberResourceRel); the stand-in has no distribution servers, so the flag changes nothing. */
    public List<Long> getBranchOfficeIds(Long customerId, Boolean withDistributionServer) {
        return SMPDB.longs("SELECT DISTINCT b.BRANCH_OFFICE_ID FROM BranchMemberResourceRel b JOIN Resource r ON r.RESOURCE_ID = b.RESOURCE_ID"
                + " WHERE r.CUSTOMER_ID = ? ORDER BY b.BRANCH_OFFICE_ID", customerId);
    }

    /**
     * Custom groups of the current customer the login may use: all with role All_Managed_Computer, else those of its
     * UserResourceMapping rows. A new ArrayList.
     */
    public List<Long> getLoginIdBasedCGList(Long loginId, String moduleName, boolean isDefault) {
        String sql = "SELECT g.RESOURCE_ID FROM CustomGroup g JOIN Resource r ON r.RESOURCE_ID = g.RESOURCE_ID WHERE r.CUSTOMER_ID = ?";
        if (SMPDB.seesAll(loginId)) {
            return SMPDB.longs(sql + " ORDER BY g.RESOURCE_ID", SMPDB.customerId());
        }
        return SMPDB.longs(sql + " AND EXISTS (SELECT 1 FROM UserResourceMapping u WHERE u.LOGIN_ID = ? AND u.RESOURCE_ID = g.RESOURCE_ID) ORDER BY g.RESOURCE_ID",
                SMPDB.customerId(), loginId);
    }

    /** Whether the login has any of the roles. */
    public boolean isUserInRoleList(Long loginId, ArrayList roles) {
        if (roles != null) for (Object role : roles) if (role != null && SMPDB.hasRole(loginId, role.toString())) return true;
        return false;
    }
}
