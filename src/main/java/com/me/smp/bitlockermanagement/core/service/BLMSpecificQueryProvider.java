/*
 * Adapts a shared resource query for the BitLocker add-on. getResourceQuery changes the query only
 * when it already contains the ManagedComputer table. In that case it inner-joins
 * SecurityManagedResource if that table is absent, and restricts Computer.OS_PLATFORM to the
 * requested platform, defaulting to Windows. The same query object is modified in place and
 * returned.
 */
package com.me.smp.bitlockermanagement.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.List;
import java.util.logging.Logger;

/**
 * Class which returns the Addon specific queries
 */
public class BLMSpecificQueryProvider implements AddonSpecificQueryProvider {

    private static Logger logger = Logger.getLogger("AppCtrlLogger");

    /**
     * Adds the security resource join and the OS platform criteria to the given query
     * @param selectQuery
     * @param platformId
     * @return
     * @throws DCAPIException
     */

    public SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException {

        // Returns the modified selectQuery that has the common Criteria.
        List<Table> tableList = selectQuery.getTableList();
        // Each check compares against a new Table instance, so it relies on Table equality by name
        // rather than identity.
        boolean managedResourceTableCheck = tableList.contains(new Table("ManagedComputer"));
        boolean securityManagedResourceTableCheck = tableList.contains(new Table("SecurityManagedResource"));
        boolean computerTableCheck = tableList.contains(new Table("Computer"));
        if (managedResourceTableCheck) {
            if (!securityManagedResourceTableCheck) {
                // 2 = inner join
                selectQuery.addJoin(new Join("ManagedComputer", "SecurityManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            }
            // Null and -1 both mean no platform was given. For example, null becomes
            // BLMConstants.WINDOWS_PF_ID, while 3 stays 3.
            platformId = (platformId != null && platformId != -1) ? platformId : BLMConstants.WINDOWS_PF_ID;
            Criteria criteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, 0);
            // If Computer is not yet in the query, the platform filter goes into a new inner
            // join's condition alongside the RESOURCE_ID match. Otherwise the filter is ANDed onto
            // the existing WHERE criteria, or becomes the criteria if there are none.
            if (!computerTableCheck) {
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0));
                selectQuery.addJoin(new Join("ManagedComputer", "Computer", criteria, 2));
            } else {
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(criteria) : criteria);
            }
        }
        return selectQuery;
    }
}
