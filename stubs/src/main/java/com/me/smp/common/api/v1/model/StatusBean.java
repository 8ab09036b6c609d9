/* Stand-in of the server's shared SMP layer: a status label with its id, style class and icon. */
package com.me.smp.common.api.v1.model;

public class StatusBean {
    private Integer statusID;
    private String status;
    private String classPath;
    private String imagePath;

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
