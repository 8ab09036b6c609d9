/* Stand-in of the server's persistence layer: the DeleteQuery implementation. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    final String table;
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public DeleteQueryImpl(String table) { this.table = table; }

    public void addJoin(Join join) { joins.add(join); }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
}
