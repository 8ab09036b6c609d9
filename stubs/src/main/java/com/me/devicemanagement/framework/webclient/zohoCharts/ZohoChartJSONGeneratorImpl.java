/* Stand-in of the server's ZohoChartJSONGeneratorImpl: chart JSON (chart, canvas, metadata.axes, seriesdata from the graph entries) for chartName/graphType/zohoChartProps. */
package com.me.devicemanagement.framework.webclient.zohoCharts;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class ZohoChartJSONGeneratorImpl {
    public String chartName;
    public String graphType;
    public Map zohoChartProps = new HashMap();
    /** Stand-in field: the entries the chart shows. */
    public List<GraphEntry> graphEntries;

    public ZohoChartJSONGeneratorImpl() {
    }

    /** Stand-in member: sets what the chart is built from. */
    public void init(String chartName, String graphType, Map chartProps, List<GraphEntry> entries) {
        this.chartName = chartName;
        this.graphType = graphType;
        this.zohoChartProps = chartProps == null ? new HashMap() : chartProps;
        this.graphEntries = entries;
    }

    public JSONObject constructChartData() {
        JSONObject chart = new JSONObject();
        chart.put("type", graphType);
        JSONObject canvas = new JSONObject();
        JSONObject metadata = new JSONObject();
        JSONObject axes = new JSONObject();
        JSONArray x = new JSONArray();
        x.add(0);
        JSONArray y = new JSONArray();
        JSONArray yInner = new JSONArray();
        yInner.add(1);
        y.add(yInner);
        axes.put("x", x);
        axes.put("y", y);
        metadata.put("axes", axes);
        JSONArray columns = new JSONArray();
        columns.add(column("label", "ordinal"));
        columns.add(column("value", "numeric"));
        metadata.put("columns", columns);
        JSONArray data = new JSONArray();
        if (graphEntries != null) {
            for (GraphEntry e : graphEntries) {
                JSONArray point = new JSONArray();
                point.add(e.getLabel());
                point.add(e.getValue());
                point.add(e.getColor());
                point.add(e.getActionLink());
                data.add(point);
            }
        }
        JSONObject series = new JSONObject();
        series.put("type", graphType);
        series.put("data", data);
        JSONArray chartdata = new JSONArray();
        chartdata.add(series);
        JSONObject seriesdata = new JSONObject();
        seriesdata.put("chartdata", chartdata);
        JSONObject result = new JSONObject();
        result.put("chart", chart);
        result.put("canvas", canvas);
        result.put("metadata", metadata);
        result.put("seriesdata", seriesdata);
        return result;
    }

    public JSONObject constructLegendJSON(String chartName) {
        JSONObject legend = new JSONObject();
        legend.put("enabled", true);
        legend.put("chartName", chartName);
        return legend;
    }

    private static JSONObject column(String name, String type) {
        JSONObject c = new JSONObject();
        c.put("dataindex", name);
        c.put("datatype", type);
        return c;
    }
}
