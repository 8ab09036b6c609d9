/* Stand-in of the server's ApiViewController: hook of an API view on its base query (the default leaves it unchanged). */
package com.me.devicemanagement.framework.webclient.api.util;

import com.adventnet.ds.query.SelectQuery;

public class ApiViewController {
    public ApiViewController() {
    }

    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) {
        return selectQuery;
    }

    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        return selectQuery;
    }
}
