/* Stand-in of the server's web-client view framework, reduced to one console route: opens a view of the module (its definition named by "views" in blm-module.properties), hands the query to the view's action, runs it and renders each cell with the column's transformer. */
package standin;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /console/view/{viewName}?params answers {"view", "rows":[{column: rendered cell attributes}], "hidden":[columns
 * the transformers hide]}. With api=true a report view that names an API controller goes through
 * ApiViewController.updateSelectQuery/setCriteria (parameter names lower-cased) instead of its action.
 */
final class ViewRoute {
    private static JSONObject definitions;

    private ViewRoute() {
    }

    /** The rendered view, or null when the module defines no view of that name. */
    static JSONObject open(String name, HttpServletRequest req) throws Exception {
        JSONObject all = definitions();
        Object def = all.getJSONObject("views").opt(name);
        if (def instanceof String) def = all.getJSONObject("views").opt((String) def);
        return def instanceof JSONObject ? render(name, (JSONObject) def, all, asSignedInUser(req)) : null;
    }

    private static JSONObject render(String name, JSONObject def, JSONObject all, HttpServletRequest req) throws Exception {
        ViewContext ctx = new ViewContext(name, req);
        Object action = Class.forName(all.getString("actionPackage") + def.getString("action")).getDeclaredConstructor().newInstance();
        List<String> labels = new ArrayList<>();
        List<Object[]> rows;
        Connection con = RelationalAPI.getInstance().getConnection();
        if (action instanceof DMSqlViewRetrieverAction) {
            rows = new ArrayList<>();
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(((DMSqlViewRetrieverAction) action).getSQLString(ctx))) {
                int n = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= n; i++) labels.add(rs.getMetaData().getColumnLabel(i));
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
            }
        } else {
            SelectQuery query = baseQuery(def);
            if ("true".equals(req.getParameter("api")) && def.has("api")) {
                ApiViewController api = (ApiViewController) Class.forName(all.getString("actionPackage") + def.getString("api")).getDeclaredConstructor().newInstance();
                HashMap<String, String> params = new HashMap<>();
                req.getParameterMap().forEach((k, v) -> params.put(k.toLowerCase(), v[0]));
                APIRequest apiRequest = new APIRequest(name, params);
                query = api.setCriteria(api.updateSelectQuery(query, apiRequest), apiRequest);
            } else {
                ((DCViewRetrieverAction) action).setSortColumn(query, ctx);
                ((DCViewRetrieverAction) action).setCriteria(query, ctx);
            }
            QuerySQL.Stmt stmt = QuerySQL.select(query);
            for (QuerySQL.Out out : stmt.outs) labels.add(out.plain && out.table != null && out.label.equals(out.column) ? out.table + "." + out.column : out.label);
            rows = QuerySQL.rows(con, stmt);
        }
        JSONArray columns = def.getJSONArray("columns");
        Map<String, NewViewRolecheckerTransformer> transformers = new HashMap<>();
        JSONArray hidden = new JSONArray();
        JSONArray out = new JSONArray();
        for (Object[] row : rows) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < labels.size(); i++) {
                values.putIfAbsent(labels.get(i), row[i]);
                int dot = labels.get(i).indexOf('.');
                if (dot > 0) values.putIfAbsent(labels.get(i).substring(dot + 1), row[i]);
            }
            JSONObject cells = new JSONObject();
            for (int i = 0; i < columns.length(); i++) {
                JSONObject col = columns.getJSONObject(i);
                String column = col.optString("a", col.optString("c"));
                String tf = col.optString("t", null);
                NewViewRolecheckerTransformer transformer = transformers.computeIfAbsent(column, k -> newTransformer(tf == null ? null : all.getString("transformerPackage") + tf));
                TransformerContext cell = new TransformerContext(ctx, column, column, values.get(column), values);
                if (!transformer.isColumnRenderable(cell)) {
                    if (!hidden.toList().contains(column)) hidden.put(column);
                    continue;
                }
                transformer.renderCell(cell);
                cells.put(column, new JSONObject(cell.getRenderedAttributes()));
            }
            out.put(cells);
        }
        return new JSONObject().put("view", name).put("rows", out).put("hidden", hidden);
    }

    /** The definition's base table, joins and selected columns ("c", under the name "a" when given). */
    private static SelectQuery baseQuery(JSONObject def) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(def.getString("table")));
        JSONArray joins = def.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            String[] j = joins.getString(i).split("[ =]");
            String[] left = j[1].split("\\."), right = j[2].split("\\.");
            query.addJoin(new Join(left[0], right[0], new String[]{left[1]}, new String[]{right[1]}, j[0].equals("LEFT") ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        JSONArray columns = def.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.getJSONObject(i);
            if (col.has("c")) {
                String[] c = col.getString("c").split("\\.");
                query.addSelectColumn(col.has("a") ? Column.getColumn(c[0], c[1], col.getString("a")) : Column.getColumn(c[0], c[1]));
            }
        }
        return query;
    }

    private static NewViewRolecheckerTransformer newTransformer(String className) {
        try {
            return className == null ? new NewViewRolecheckerTransformer() : (NewViewRolecheckerTransformer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no transformer " + className, e);
        }
    }

    /** The request as the view framework hands it on: isUserInRole answers for the signed-in login. */
    private static HttpServletRequest asSignedInUser(HttpServletRequest req) {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        return new HttpServletRequestWrapper(req) {
            @Override
            public boolean isUserInRole(String role) {
                return DMUserHandler.isUserInRole(loginId, role);
            }
        };
    }

    private static synchronized JSONObject definitions() throws IOException {
        if (definitions == null) {
            try (InputStream in = ViewRoute.class.getClassLoader().getResourceAsStream(ModuleRegistry.get("views"))) {
                definitions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return definitions;
    }
}
