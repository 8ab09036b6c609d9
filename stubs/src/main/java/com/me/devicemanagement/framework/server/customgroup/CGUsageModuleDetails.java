/* Stand-in of the server's CGUsageModuleDetails: one module's usage line for a custom group. */
package com.me.devicemanagement.framework.server.customgroup;

public class CGUsageModuleDetails {
    private Integer count;
    private String displayName;
    private String uniqueName;
    private String viewName;

    public CGUsageModuleDetails() {
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }

    @Override
    public String toString() {
        return "CGUsageModuleDetails{viewName=" + viewName + ", count=" + count + ", uniqueName=" + uniqueName + ", displayName=" + displayName + "}";
    }
}
