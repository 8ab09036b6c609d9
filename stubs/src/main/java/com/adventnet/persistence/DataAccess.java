/* Stand-in of the server's persistence layer: static entry points, the same as Persistence. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {
    public static DataObject constructDataObject() { return new WritableDataObject(); }

    public static DataObject get(SelectQuery query) throws DataAccessException { return Persistence.getInstance().get(query); }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException { return Persistence.getInstance().get(table, criteria); }

    public static void add(WritableDataObject dataObject) { Persistence.getInstance().add(dataObject); }

    public static void update(UpdateQuery query) { Persistence.getInstance().update(query); }
}
