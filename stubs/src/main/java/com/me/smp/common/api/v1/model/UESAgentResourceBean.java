/* Stand-in of the server's shared SMP layer: an add-on component's state on a computer. */
package com.me.smp.common.api.v1.model;

public class UESAgentResourceBean {
    private Long statusID;
    private String componentStatus;

    public Long getStatusID() {
        return statusID;
    }

    public void setStatusID(Long statusID) {
        this.statusID = statusID;
    }

    public String getComponentStatus() {
        return componentStatus;
    }

    public void setComponentStatus(String componentStatus) {
        this.componentStatus = componentStatus;
    }
}
