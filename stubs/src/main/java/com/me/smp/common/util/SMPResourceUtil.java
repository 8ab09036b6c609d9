/* Stand-in of the server's shared SMP layer: resource type of targets and the member queries of dynamic custom groups. */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SMPResourceUtil {
    private static final SMPResourceUtil INSTANCE = new SMPResourceUtil();

    public static SMPResourceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The one resource type of the targets: 101 for custom groups, else Resource.RESOURCE_TYPE (1 computer); -1 for no
     * targets. Unknown ids or mixed types throw.
     */
    public int getTargetResourceType(List resourceIds) throws DCAPIException {
        List<Long> ids = SMPDB.ids(resourceIds);
        if (ids.isEmpty()) return -1;
        List<Object[]> rows = SMPDB.rows("SELECT r.RESOURCE_ID, r.RESOURCE_TYPE, g.RESOURCE_ID FROM Resource r LEFT JOIN CustomGroup g ON g.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE r.RESOURCE_ID IN (" + SMPDB.marks(ids.size()) + ")", ids.toArray());
        Set<Integer> types = new HashSet<>();
        for (Object[] row : rows) types.add(row[2] != null ? 101 : (row[1] == null ? -1 : SMPDB.toInt(row[1])));
        if (rows.size() != ids.size() || types.size() != 1) {
            throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Resources do not belong to one type");
        }
        return types.iterator().next();
    }

    /**
     * Computers of a dynamic custom group of the customer: Resource joined to ManagedComputer and to
     * CustomGroupMemberRel (the group's current members). No select columns; the criteria is never null.
     */
    public SelectQuery getDynamicCGQuery(Long groupId, Object scope, Long customerId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
        sq.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, 0);
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        sq.setCriteria(criteria);
        return sq;
    }

    /** As getDynamicCGQuery, limited to computers of the given branch offices when some are given. */
    public SelectQuery getDynamicCustomGroupQuery(Long groupId, Object scope, Long customerId, List officeIds) {
        SelectQuery sq = getDynamicCGQuery(groupId, scope, customerId);
        List<Long> offices = SMPDB.ids(officeIds);
        if (!offices.isEmpty()) {
            sq.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), offices.toArray(), 8)));
        }
        return sq;
    }
}
