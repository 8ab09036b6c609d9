/* Stand-in of the server pages that ask the module through its registered hooks: the custom-group usage line (cgdeployments.*), an add-on's computer list (addonquery.*) and the add-on handler's descriptors (addon.*). */
package standin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.smp.common.service.SMPCGDeployments;
import com.me.smp.common.util.AddonSpecificQueryProvider;

import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /console/cgusage/{groupId}: {viewName, count, uniqueName, displayName}, or null when the module gives no line.
 * GET /console/resources?platform=N: [{resourceId, name}] of the managed computers the add-on's query keeps.
 * GET /console/addon?resourceId=ID&amp;groupId=ID: the handler's name, roles, view ids, licensed count and, for a
 * given id, whether the resource / group is applicable.
 */
final class ModuleHookRoute {
    private static final String ADDON = "BitLocker";

    private ModuleHookRoute() {
    }

    /** The answer to a GET of the path, or null when the path is no hook route. */
    static Object answer(String path, HttpServletRequest req) throws Exception {
        if (path.startsWith("/cgusage/")) {
            Long groupId = Long.valueOf(path.substring("/cgusage/".length()));
            CGUsageModuleDetails line = ((SMPCGDeployments) ModuleRegistry.instance("cgdeployments." + ADDON)).getCGUsageInModuleDetails(groupId);
            return line == null ? JSONObject.NULL : new JSONObject().put("viewName", line.getViewName()).put("count", line.getCount())
                    .put("uniqueName", line.getUniqueName()).put("displayName", line.getDisplayName());
        }
        if (path.equals("/resources")) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            String platform = req.getParameter("platform");
            query = ((AddonSpecificQueryProvider) ModuleRegistry.instance("addonquery." + ADDON)).getResourceQuery(query, platform == null ? null : Integer.valueOf(platform.trim()));
            JSONArray list = new JSONArray();
            for (Iterator<?> it = DataAccess.get(query).getRows("Resource"); it.hasNext(); ) {
                Row row = (Row) it.next();
                list.put(new JSONObject().put("resourceId", row.get("RESOURCE_ID")).put("name", row.get("NAME")));
            }
            return list;
        }
        if (path.equals("/addon")) {
            AddOnsApplicationHandler handler = AddOnHandler.getInstance().handler(ADDON);
            JSONObject answer = new JSONObject().put("addonApplicationName", handler.getAddonApplicationName())
                    .put("applicationRoles", new JSONArray(handler.getListOfApplicationRolesToBeHandled()))
                    .put("viewIds", new JSONArray(handler.getViewIdListToBeHandled()))
                    .put("licensedResourceCount", handler.getLicensedResourceCountForAddon());
            if (req.getParameter("resourceId") != null) {
                answer.put("resourceApplicable", handler.isResourceApplicableForAddon(Long.valueOf(req.getParameter("resourceId").trim())));
            }
            if (req.getParameter("groupId") != null) {
                answer.put("groupApplicable", handler.isGroupApplicableForAddon(Long.valueOf(req.getParameter("groupId").trim())));
            }
            return answer;
        }
        return null;
    }
}
