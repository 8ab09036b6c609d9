/* Stand-in of the server's ViewContext: one web-client view being rendered (its name, the request, and the view's variables). */
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final String uniqueId;
    private final HttpServletRequest request;
    private final Map<String, String> variables = new HashMap<>();

    public ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** View variables such as the filter SQL "SCRITERIA" (set by whoever opens the view). */
    public Map<String, String> getVariables() {
        return variables;
    }
}
