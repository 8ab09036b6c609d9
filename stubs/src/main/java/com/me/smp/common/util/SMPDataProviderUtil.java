/* Stand-in of the server's shared SMP layer: customers and policy counts of custom groups. */
package com.me.smp.common.util;

import java.util.List;

public class SMPDataProviderUtil {
    private static final SMPDataProviderUtil INSTANCE = new SMPDataProviderUtil();

    public static SMPDataProviderUtil getInstance() {
        return INSTANCE;
    }

    /** All customers (CustomerInfo). */
    public static List<Long> getCustomerList() {
        return SMPDB.longs("SELECT CUSTOMER_ID FROM CustomerInfo ORDER BY CUSTOMER_ID");
    }

    /** Number of non-trashed policies of the type deployed to the custom group through live collections. */
    public Integer getPolicyCountForCG(Long groupId, String policyType) {
        Object count = SMPDB.value("SELECT COUNT(DISTINCT p.POLICY_ID) FROM FilterToCustomGroupRel fg JOIN FilterToCollection fc ON fc.FILTER_ID = fg.FILTER_ID"
                + " JOIN Collection c ON c.COLLECTION_ID = fc.COLLECTION_ID JOIN CfgDataToCollection cc ON cc.COLLECTION_ID = c.COLLECTION_ID"
                + " JOIN CFGDataToPolicy cp ON cp.CONFIG_DATA_ID = cc.CONFIG_DATA_ID JOIN Policy p ON p.POLICY_ID = cp.POLICY_ID"
                + " WHERE fg.GROUP_RESOURCE_ID = ? AND p.POLICY_TYPE = ? AND p.IS_DELETED = false AND c.IS_DELETED = false", groupId, policyType);
        return SMPDB.toInt(count);
    }
}
