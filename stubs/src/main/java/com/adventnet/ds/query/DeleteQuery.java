/* Stand-in of the server's persistence layer: a DELETE from one table, possibly restricted through joins. */
package com.adventnet.ds.query;

public interface DeleteQuery {
    void addJoin(Join join);
    void setCriteria(Criteria criteria);
}
