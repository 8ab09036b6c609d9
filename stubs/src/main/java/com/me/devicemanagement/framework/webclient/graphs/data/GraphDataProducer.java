/* Stand-in of the server's GraphDataProducer: base of a dashboard graph producer (the server itself knows no graph, so the default answers null). */
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

public class GraphDataProducer {
    private static final Logger LOGGER = Logger.getLogger(GraphDataProducer.class.getName());

    public GraphDataProducer() {
    }

    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameters) throws Exception {
        LOGGER.info("no server graph named " + graphName);
        return null;
    }
}
