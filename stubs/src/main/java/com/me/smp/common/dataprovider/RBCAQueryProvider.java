/* Stand-in of the server's shared SMP layer: role-based scope added to computer and custom-group queries. */
package com.me.smp.common.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.smp.common.util.SMPDB;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * A login with role All_Managed_Computer sees everything; any other login sees only the resources (computers and
 * custom groups) of its UserResourceMapping rows. The restriction is an inner join to a derived table of those rows,
 * so it does not clash with a UserResourceMapping join the caller may already have.
 */
public class RBCAQueryProvider {
    private static final Logger LOGGER = Logger.getLogger(RBCAQueryProvider.class.getName());
    private static final RBCAQueryProvider INSTANCE = new RBCAQueryProvider();
    private static final AtomicInteger SEQ = new AtomicInteger();

    public static RBCAQueryProvider getInstance() {
        return INSTANCE;
    }

    /** Computer query (Resource or ManagedComputer in it) limited to the login's computers. */
    public SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, Long loginId) {
        return restrict(selectQuery, loginId, "Resource", "ManagedComputer");
    }

    /** Custom-group query (CustomGroup or Resource in it) limited to the login's custom groups. */
    public SelectQuery getRBCGQueryUsingCG(SelectQuery selectQuery, Long loginId) {
        return restrict(selectQuery, loginId, "CustomGroup", "Resource");
    }

    public SelectQuery getRBCGQueryUsingCG(SelectQuery selectQuery, Long loginId, boolean isDefault) {
        return getRBCGQueryUsingCG(selectQuery, loginId);
    }

    private static SelectQuery restrict(SelectQuery sq, Long loginId, String... tables) {
        if (loginId == null || SMPDB.seesAll(loginId)) return sq;
        List<Table> present = sq.getTableList();
        for (String table : tables) {
            if (present.contains(new Table(table))) {
                SelectQuery scope = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
                scope.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
                scope.setCriteria(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0));
                DerivedTable derived = new DerivedTable("rbcaScope" + SEQ.incrementAndGet(), scope);
                sq.addJoin(new Join(Table.getTable(table), derived, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                return sq;
            }
        }
        LOGGER.warning("scope of login " + loginId + " not applied: the query has none of " + String.join(", ", tables));
        return sq;
    }
}
