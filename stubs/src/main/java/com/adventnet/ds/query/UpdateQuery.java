/* Stand-in of the server's persistence layer: an UPDATE of one table, possibly restricted through joins. */
package com.adventnet.ds.query;

public interface UpdateQuery {
    void addJoin(Join join);
    void setCriteria(Criteria criteria);
    void setUpdateColumn(String column, Object value);
    void setUpdateColumn(String column, Column value);
}
