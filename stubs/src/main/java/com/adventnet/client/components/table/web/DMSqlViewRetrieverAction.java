/* Stand-in of the server's DMSqlViewRetrieverAction: base action of views defined by raw SQL. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DMSqlViewRetrieverAction {
    public DMSqlViewRetrieverAction() {
    }

    /** Returns the view URL unchanged (the host would fetch and render the rows). */
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        return viewUrl;
    }

    /** The view's SQL; a subclass builds it. */
    public String getSQLString(ViewContext viewCtx) throws Exception {
        return null;
    }

    /** A view variable (for example SCRITERIA, the filter), "" when unset. */
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String value = viewCtx.getVariables().get(variableName);
        return value == null ? "" : value;
    }
}
