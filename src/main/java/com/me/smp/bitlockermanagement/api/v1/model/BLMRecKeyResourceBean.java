/*
 * Top level of a three level tree: a computer holds drives, each drive holds recovery key entries;
 * this bean keeps the computer's identity fields and its drive list.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.List;

/**
 * A computer in the "resourceList" of GET keyprotectorlist.
 */
public class BLMRecKeyResourceBean {

    private Long resourceID;
    private String resourceName;
    private String domainName;
    private String friendlyName;
    /**
     * Primitive int, so an unset status reads as 0; the same field in BLMRecoveryPasswordBean is a
     * boxed Integer that can be null.
     */
    private int resourceStatus;
    /**
     * Null until set; the getter hands back the held list itself.
     */
    private List<BLMRecKeyDriveBean> driveList;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public int getResourceStatus() {
        return resourceStatus;
    }

    public void setResourceStatus(int resourceStatus) {
        this.resourceStatus = resourceStatus;
    }

    public List<BLMRecKeyDriveBean> getDriveList() {
        return driveList;
    }

    public void setDriveList(List<BLMRecKeyDriveBean> driveList) {
        this.driveList = driveList;
    }
}
