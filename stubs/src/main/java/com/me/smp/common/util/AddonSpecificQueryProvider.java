/* Stand-in of the server's shared SMP layer: what an add-on adds to the server's resource queries. */
package com.me.smp.common.util;

import com.adventnet.ds.query.SelectQuery;
import com.me.dc.common.api.utils.DCAPIException;

public interface AddonSpecificQueryProvider {
    SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException;
}
