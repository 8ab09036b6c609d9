/* Stand-in of the host server's dashboard framework: GET /console/dashboard/card/{name} and /console/dashboard/graph/{name}, answered by the producers the module registers (dashboard.card.*, dashboard.graph, dashboard.chart). */
package standin;

import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;
import com.me.ems.framework.common.core.handler.CardCountDataProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * card/{name}: the card producer registered as dashboard.card.{name} (a name the module does not register goes to
 * the module's first registered card producer, whose answer for it is the module's own) → getCountDataArray(name,
 * request parameters) as a JSON array. graph/{name}: dashboard.graph → getGraphColumnsWithValues(name, request
 * parameters); the entries (null when the producer gives none) and the chart JSON that dashboard.chart builds from
 * them, with chart type ?type= (default pie) and the request parameters as chart properties.
 */
final class DashboardRoute {
    private DashboardRoute() {
    }

    /** The answer to a GET of the path (a JSON array or object), or null when the path is no dashboard route. */
    static Object answer(String path, HttpServletRequest req) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        req.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
        if (path.startsWith("/dashboard/card/")) {
            String name = path.substring("/dashboard/card/".length());
            Object producer = ModuleRegistry.newInstance("dashboard.card." + name);
            if (producer == null) {
                String first = ModuleRegistry.all().stringPropertyNames().stream().filter(k -> k.startsWith("dashboard.card.")).sorted().findFirst().orElse(null);
                producer = first == null ? new CardCountDataProvider() : ModuleRegistry.newInstance(first);
            }
            Properties props = new Properties();
            props.putAll(params);
            return new JSONArray(((CardCountDataProvider) producer).getCountDataArray(name, props).toJSONString());
        }
        if (path.startsWith("/dashboard/graph/")) {
            String name = path.substring("/dashboard/graph/".length());
            LinkedList<GraphEntry> entries = ((GraphDataProducer) ModuleRegistry.newInstance("dashboard.graph")).getGraphColumnsWithValues(name, new HashMap<>(params));
            JSONArray list = new JSONArray();
            if (entries != null) {
                for (GraphEntry e : entries) {
                    list.put(new JSONObject().put("name", e.getName()).put("label", e.getLabel()).put("value", e.getValue())
                            .put("color", e.getColor()).put("actionLink", e.getActionLink()));
                }
            }
            ZohoChartJSONGeneratorImpl chart = (ZohoChartJSONGeneratorImpl) ModuleRegistry.newInstance("dashboard.chart");
            chart.init(name, params.getOrDefault("type", "pie"), new HashMap<>(params), entries);
            return new JSONObject().put("graph", name).put("entries", entries == null ? JSONObject.NULL : list)
                    .put("chart", new JSONObject(chart.constructChartData().toJSONString()));
        }
        return null;
    }
}
