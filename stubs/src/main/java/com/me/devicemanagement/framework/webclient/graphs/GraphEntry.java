/* Stand-in of the server's GraphEntry: one bar or slice of a dashboard graph. */
package com.me.devicemanagement.framework.webclient.graphs;

public class GraphEntry {
    private String name;
    private String label;
    private long value;
    private String color;
    private String actionLink;

    public GraphEntry() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value == null ? 0L : value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getActionLink() {
        return actionLink;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    @Override
    public String toString() {
        return "GraphEntry{name=" + name + ", label=" + label + ", value=" + value + ", color=" + color + ", actionLink=" + actionLink + "}";
    }
}
