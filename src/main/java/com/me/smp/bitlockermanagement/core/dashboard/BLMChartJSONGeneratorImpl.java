/*
 * Adds plot, axis, legend, tooltip and empty-state settings to the chart JSON built by the
 * superclass, reading the inherited graphType, chartName and zohoChartProps fields. Pie and bar
 * charts get plot options, click and double-click events and data labels. The chart named
 * prerequisite_categories also gets a title, background, dark tooltip colours, an axis tooltip
 * template, notes and a fixed pie size, and its legend is disabled. Every chart, of any type, gets
 * rotated axes with a reversed x axis, a noDataHandler and a tooltip object written over any
 * tooltip key the superclass set.
 */
package com.me.smp.bitlockermanagement.core.dashboard;

import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BLMChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl {
    private static String sourceClass = BLMChartJSONGeneratorImpl.class.getName();
    private static Logger logger = Logger.getLogger("DashboardLogger");

    @Override
    public JSONObject constructChartData() {
        String sourceMethod = "constructChartData";
        // The chart and canvas objects taken from the superclass result are changed in place and
        // put back at the end; the casts need JSONObject values under the chart and canvas keys.
        JSONObject chartData = super.constructChartData();

        // Chart Json
        JSONObject chartObj = (JSONObject) chartData.get("chart");

        // Canvas Json
        JSONObject canvasObj = (JSONObject) chartData.get("canvas");

        // ToolTip Json
        JSONObject toolTipObj = new JSONObject();

        // Click and double-click are bound to the same handler name, and this object is attached
        // only in the pie/bar branch, so other chart types get no events from this method.
        JSONObject eventObj = new JSONObject();
        eventObj.put("click", "redirectToURL");
        eventObj.put("doubleclick", "redirectToURL");

        if (graphType.equalsIgnoreCase("pie") || graphType.equalsIgnoreCase("bar")) {
            JSONObject plotObj = new JSONObject();
            JSONObject plotOptionObj = new JSONObject();
            JSONObject pieInnerLabelObj = new JSONObject();
            JSONObject dataLabelObj = new JSONObject();
            JSONObject pieObj = new JSONObject();
            JSONObject barObj = new JSONObject();

            // Inner-label visibility is set from zohoChartProps first, and the
            // prerequisite_categories branch below overwrites it with false, so the order of these
            // two puts decides the result.
            pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));

            if (chartName.equalsIgnoreCase("prerequisite_categories")) {
                JSONObject backgroundObj = new JSONObject();
                JSONObject titleObj = new JSONObject();

                // Replaces the axes tooltip inside metadata with a one-element array holding a
                // centred HTML template; metadata and axes are edited through the same references
                // that are put back.
                JSONObject metaData = (JSONObject) chartData.get("metadata");
                JSONObject axes = (JSONObject) metaData.get("axes");
                JSONArray toolTip = new JSONArray();
                toolTip.add("<div style='text-align:center;'><span style='font-size:10px;'>{{val(0)}}</span></div>");
                axes.put("tooltip", toolTip);
                metaData.put("axes", axes);
                chartData.put("metadata", metaData);

                //no lable show for pie Chart For tname :Prerequisite_categories
                pieInnerLabelObj.put("show", false);

                titleObj.put("text", I18N.getMsg("blm.views.failure_overview", new Object[0]));
                titleObj.put("show", true);
                canvasObj.put("title", titleObj);

                backgroundObj.put("color", "#F9F9F9");

                canvasObj.put("background", backgroundObj);

                //Tooltip modifier for Prerequisite_categories
                toolTipObj.put("fontColor", "#FFFFFF");
                toolTipObj.put("backgroundColor", "#0A0A0A");

                // Notes come from the four Notes* properties via getNotesJSONObject and are added
                // for this chart only.
                chartData.put("notes", this.getNotesJSONObject());
            }

            pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));
            pieInnerLabelObj.put("fontSize", zohoChartProps.get("plotPieInnerLableFont"));

            dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
            dataLabelObj.put("innerLabel", pieInnerLabelObj);
            dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));
            // Outer data labels are always hidden whatever the properties say; only the inner
            // label can show.
            dataLabelObj.put("show", false);
            dataLabelObj.put("fontSize", zohoChartProps.get("plotPieDataLableFont"));

            pieObj.put("datalabels", dataLabelObj);
            // prerequisite_categories uses a fixed maxRadius of 65 and an inner radius of 70%;
            // every other chart reads both from properties, and the PlotPieInnerRadius key starts
            // with a capital P.
            if (chartName.equalsIgnoreCase("prerequisite_categories")) {
                pieObj.put("maxRadius", "65");
                pieObj.put("innerRadius", "70%");
            } else {
                pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
                pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));
            }

            barObj.put("maxBandWidth", zohoChartProps.get("PlotMaxBandwidth"));

            plotOptionObj.put("bar", barObj);
            plotOptionObj.put("pie", pieObj);

            //To set the graph angle and offset
            if (chartName.equalsIgnoreCase("computer_with_without_policy")) {
                pieObj.put("startAngle", -1.57);
                pieObj.put("endAngle", 1.57);
            }

            plotObj.put("plotoptions", plotOptionObj);
            plotObj.put("events", eventObj);
            chartObj.put("plot", plotObj);
        }

        // Runs for every chart type: existing axes and xaxis objects are reused when present and
        // created otherwise, then rotated is set to a boolean and reversed to the string "true".
        JSONObject axesObj = (JSONObject) chartObj.get("axes");
        if (axesObj == null) {
            axesObj = new JSONObject();
        }

        JSONObject xAxis = (JSONObject) axesObj.get("xaxis");
        if (xAxis == null) {
            xAxis = new JSONObject();
        }

        axesObj.put("rotated", true);
        xAxis.put("reversed", "true");
        axesObj.put("xaxis",xAxis);

        chartObj.put("axes", axesObj);

        //Legend Json
        JSONObject jsonObjectLegend = constructLegendJSON(chartName);
        // The legend is disabled with the string "false" for prerequisite_categories; every other
        // chart gets a vertical legend aligned right and centred, at most 180 wide.
        if (chartName.equalsIgnoreCase("prerequisite_categories")) {
            jsonObjectLegend.put("enabled", "false");
        } else {
            jsonObjectLegend.put("layout", "vertical");
            jsonObjectLegend.put("hAlign", "right");
            jsonObjectLegend.put("vAlign", "center");
            jsonObjectLegend.put("maxWidth", 180);
        }

        chartData.put("chart", chartObj);
        chartData.put("legend", jsonObjectLegend);
        chartData.put("canvas", canvasObj);

        // Always written, so charts other than prerequisite_categories end up with an empty
        // tooltip object here.
        chartData.put("tooltip", toolTipObj);

        //No Data Handler Json
        JSONObject noDataHandler = new JSONObject();
        noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
        noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));

        chartData.put("noDataHandler", noDataHandler);

        return chartData;
    }

    /**
     * Packs NotesEnabled and a single chartValues entry built from the four position, type and
     * HTML properties, passing each value through as stored.
     */
    public JSONObject getNotesJSONObject() {
        JSONObject notesObj = new JSONObject();
        notesObj.put("enabled", zohoChartProps.get("NotesEnabled"));

        JSONArray chartValues = new JSONArray();
        JSONObject chartValueObj = new JSONObject();

        chartValueObj.put("x", zohoChartProps.get("NotesXPosFn"));
        chartValueObj.put("y", zohoChartProps.get("NotesYPosFn"));
        chartValueObj.put("type", zohoChartProps.get("NotesType"));
        chartValueObj.put("htmlEl", zohoChartProps.get("NotesHTMLFn"));

        chartValues.add(chartValueObj);

        notesObj.put("chartValues", chartValues);
        return notesObj;
    }
}
