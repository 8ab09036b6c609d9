/* Stand-in of the server's CustomGroupCoreUtil: the custom groups a scoped login may target (static groups whose members are all mapped to the login). */
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupCoreUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomGroupCoreUtil.class.getName());
    private static final CustomGroupCoreUtil INSTANCE = new CustomGroupCoreUtil();

    public static CustomGroupCoreUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Resource and CustomGroup rows of the current customer's static groups (GROUP_CATEGORY 1 or 5) of this
     * GROUP_TYPE whose name contains the search text (any case) and whose members are all in the login's
     * UserResourceMapping; sorted by name. Null on failure.
     */
    public DataObject getCustomGroupListDOWithinTechScopeForScopedUser(Object searchText, int groupType, Long loginId, Long userId) {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            String search = "%" + (searchText == null ? "" : searchText.toString().toLowerCase()) + "%";
            List<Long> ids = new ArrayList<>();
            for (Object id : StandInDB.column("SELECT r.RESOURCE_ID FROM Resource r INNER JOIN CustomGroup cg ON cg.RESOURCE_ID = r.RESOURCE_ID"
                    + " WHERE cg.GROUP_TYPE = ? AND cg.GROUP_CATEGORY IN (1, 5) AND r.CUSTOMER_ID = ? AND LOWER(r.NAME) LIKE ?"
                    + " AND NOT EXISTS (SELECT 1 FROM CustomGroupMemberRel m WHERE m.GROUP_RESOURCE_ID = r.RESOURCE_ID"
                    + " AND NOT EXISTS (SELECT 1 FROM UserResourceMapping u WHERE u.LOGIN_ID = ? AND u.RESOURCE_ID = m.MEMBER_RESOURCE_ID))",
                    groupType, customerId, search, loginId)) {
                ids.add(StandInDB.toLong(id));
            }
            if (ids.isEmpty()) return DataAccess.constructDataObject();
            SelectQuery q = new SelectQueryImpl(Table.getTable("Resource"));
            q.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            q.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            q.addSelectColumn(Column.getColumn("Resource", "NAME"));
            q.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            q.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            q.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
            q.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            q.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(new Long[0]), QueryConstants.IN));
            q.addSortColumn(new SortColumn("Resource", "NAME", true));
            return DataAccess.get(q);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "scoped custom group list failed", e);
            return null;
        }
    }
}
