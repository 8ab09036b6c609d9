/*
 * Supplies graph entries for the dashboard charts by graph name. It copies the optional
 * componentId, dashType and graphFilterVal values from the request map into a Properties object,
 * adds the current customer and login IDs, and delegates to the matching BLMGraphDataProducer
 * method. Unknown graph names fall back to the superclass implementation with the original map.
 */
package com.me.smp.bitlockermanagement.core.dashboard;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Logger;

public class BLMGraphDataProducerImpl extends GraphDataProducer {

    private static Logger logger = Logger.getLogger("DashboardLogger");
    private static String sourceClass = BLMGraphDataProducerImpl.class.getName();

    /**
     * Always returns null; the graphs handled here come from getGraphColumnsWithValues instead.
     */
    public HashMap<String, Long> getGraphValues(String name, HashMap hashMap) throws Exception {
        return null;
    }

    @Override
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        String sourceMethod = "getGraphColumnsWithValues";
        logger.info(sourceClass + " : " + sourceMethod + "::invoked");
        LinkedList<GraphEntry> graphEntries = new LinkedList<>();
        Long resourceId = null;
        Properties properties = new Properties();
        // resourceId is parsed from the value's text with Long.parseLong, so a non-numeric value
        // throws NumberFormatException out of this method.
        if (!parameterMap.isEmpty() && parameterMap.containsKey("resourceId")) {
            resourceId = Long.parseLong(parameterMap.get("resourceId").toString());
        }
        // Only keys present in the map are copied, so absent ones stay missing from properties.
        if (!parameterMap.isEmpty() && parameterMap.containsKey("componentId")) {
            properties.put("componentId", parameterMap.get("componentId"));
        }
        if (!parameterMap.isEmpty() && parameterMap.containsKey("dashType")) {
            properties.put("dashType", parameterMap.get("dashType"));
        }
        if (!parameterMap.isEmpty() && parameterMap.containsKey("graphFilterVal")) {
            properties.put("graphFilterVal", parameterMap.get("graphFilterVal"));
        }

        // The customer and login IDs come from framework lookups, not from parameterMap.
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        switch (graphName) {

            case "computer_with_without_policy":
                properties.put("custId", custId);
                properties.put("techId", techId);
                graphEntries = BLMGraphDataProducer.getInstance().getDeployedCompWithOrWithoutPolicy(properties);
                break;

            case "computer_with_without_tpm":
                properties.put("custId", custId);
                properties.put("techId", techId);
                graphEntries = BLMGraphDataProducer.getInstance().getCompWithOrWithoutTPM(properties);
                break;

            case "authentication_method":
                properties.put("custId", custId);
                properties.put("techId", techId);
                graphEntries = BLMGraphDataProducer.getInstance().getAvailableKeyProtectorGraphEntries(properties);
                break;

            case "encryption_method":
                properties.put("custId", custId);
                properties.put("techId", techId);
                graphEntries = BLMGraphDataProducer.getInstance().getEncryptionMethodGraphEntries(properties);
                break;

            // This case stores the login ID under loginId, while the other four cases use techId.
            case "encryption_status":
                properties.put("custId", custId);
                properties.put("loginId", techId);
                graphEntries = BLMGraphDataProducer.getInstance().getEncryptionStatusData(properties);
                break;

            default:
                // The superclass receives the unmodified parameterMap, so the properties built
                // above do not reach it.
                graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
                break;
        }
        return graphEntries;
    }
}
