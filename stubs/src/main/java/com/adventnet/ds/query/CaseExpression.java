/* Stand-in of the server's persistence layer: CASE WHEN ... THEN ... END, summed or counted. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression {
    final String alias;
    final List<Object[]> whens = new ArrayList<>();

    public CaseExpression(String alias) { this.alias = alias; }

    public void addWhen(Criteria criteria, Object value) { whens.add(new Object[]{criteria, value}); }

    public Column summation() { return Column.caseAggregate(this, "SUM"); }

    public Column count() { return Column.caseAggregate(this, "COUNT"); }
}
