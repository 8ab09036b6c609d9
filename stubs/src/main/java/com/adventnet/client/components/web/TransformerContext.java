/* Stand-in of the server's TransformerContext: one table cell handed to a cell transformer (its column, value, the row's other values, and the attributes rendered). */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.HashMap;
import java.util.Map;

public class TransformerContext {
    private final ViewContext viewContext;
    private final String propertyName;
    private final String displayName;
    private final Object propertyValue;
    private final Map<String, Object> rowValues;
    private final HashMap renderedAttributes = new HashMap();

    /** rowValues: the row's values by column alias, read by getAssociatedPropertyValue. */
    public TransformerContext(ViewContext viewContext, String propertyName, String displayName, Object propertyValue, Map<String, Object> rowValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.propertyValue = propertyValue;
        this.rowValues = rowValues == null ? new HashMap<>() : rowValues;
    }

    public Object getAssociatedPropertyValue(String name) {
        return rowValues.get(name);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }
}
