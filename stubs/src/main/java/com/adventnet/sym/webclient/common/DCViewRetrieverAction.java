/* Stand-in of the server's DCViewRetrieverAction: base action of views defined by a SelectQuery (the host runs and renders the query after these hooks). */
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCViewRetrieverAction {
    public DCViewRetrieverAction() {
    }

    /** Returns the view URL unchanged. */
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        return viewUrl;
    }

    /** The view's own criteria; the base adds none. */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    }

    /** The view's own sort; the base adds none. */
    public void setSortColumn(SelectQuery selectQuery, ViewContext viewCtx) throws Exception {
    }

    /** Role-based access: a login without All_Managed_Computer sees only its computers (UserResourceMapping). */
    public void getRBCAQuery(SelectQuery selectQuery, ViewContext viewCtx) {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (DMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            return;
        }
        Criteria criteria = SoMCoreUtil.getInstance().getUserResourceCriteria(loginId);
        selectQuery.setCriteria(selectQuery.getCriteria() == null ? criteria : selectQuery.getCriteria().and(criteria));
    }
}
