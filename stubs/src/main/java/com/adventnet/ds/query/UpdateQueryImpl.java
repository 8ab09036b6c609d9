/* Stand-in of the server's persistence layer: the UpdateQuery implementation. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String table;
    final List<Join> joins = new ArrayList<>();
    final Map<String, Object> values = new LinkedHashMap<>();
    Criteria criteria;

    public UpdateQueryImpl(String table) { this.table = table; }

    public void addJoin(Join join) { joins.add(join); }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public void setUpdateColumn(String column, Object value) { values.put(column, value); }

    public void setUpdateColumn(String column, Column value) { values.put(column, value); }
}
