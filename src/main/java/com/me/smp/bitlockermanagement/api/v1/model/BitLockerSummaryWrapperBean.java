/*
 * Holds one computer's BitLocker summary as a plain getter/setter bean: its identity, availability
 * flags, per-drive rows, TPM rows, a policy detail map, agent component details, a common
 * encryption status and prerequisite strings. Nothing is derived here. Each getter returns the
 * stored reference and each setter replaces it, so the lists and the map stay shared with whoever
 * set them. Unset reference fields read back as null, while the two primitive flags read false.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import com.me.smp.common.api.v1.model.UESAgentResourceBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Response of GET blmdrivereports/{groupID}: one computer's BitLocker summary.
 */
public class BitLockerSummaryWrapperBean {

    private Long resourceId;
    private String resourceName;
    private String friendlyName;
    /**
     * Boxed Boolean, so unlike tpmAvailable and policyAvailable it can be null when never set, and
     * a caller that unboxes it must handle that case.
     */
    private Boolean blmAvailable;
    private Long modifiedTime;
    /**
     * Primitive, so "not set" and "no TPM" both read false.
     */
    private boolean tpmAvailable;
    private boolean policyAvailable;
    private List<BitLockerSummaryBean> driveDetails;
    /**
     * Raw HashMap: neither keys nor values are typed, so readers must cast whatever the setter
     * stored.
     */
    private HashMap policydetail;
    /**
     * Declared as ArrayList rather than List, so the setter accepts only an ArrayList, while
     * driveDetails takes any List.
     */
    private ArrayList<TPMSummaryBean> availabletpm;
    private UESAgentResourceBean componentDetails;
    private String commonEncStatus;
    private List<String> prerequisites;

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public Boolean getBlmAvailable() {
        return blmAvailable;
    }

    public void setBlmAvailable(Boolean blmAvailable) {
        this.blmAvailable = blmAvailable;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public boolean isTpmAvailable() {
        return tpmAvailable;
    }

    public void setTpmAvailable(boolean tpmAvailable) {
        this.tpmAvailable = tpmAvailable;
    }

    public boolean isPolicyAvailable() {
        return policyAvailable;
    }

    public void setPolicyAvailable(boolean policyAvailable) {
        this.policyAvailable = policyAvailable;
    }

    public List<BitLockerSummaryBean> getDriveDetails() {
        return driveDetails;
    }

    public void setDriveDetails(List<BitLockerSummaryBean> driveDetails) {
        this.driveDetails = driveDetails;
    }

    /**
     * Returns the same map instance that was set, not a copy, so changes made through it show up
     * in this bean.
     */
    public HashMap getPolicydetail() {
        return policydetail;
    }

    public void setPolicydetail(HashMap policydetail) {
        this.policydetail = policydetail;
    }

    public ArrayList<TPMSummaryBean> getAvailabletpm() {
        return availabletpm;
    }

    public void setAvailabletpm(ArrayList<TPMSummaryBean> availabletpm) {
        this.availabletpm = availabletpm;
    }

    public UESAgentResourceBean getComponentDetails() {
        return componentDetails;
    }

    public void setComponentDetails(UESAgentResourceBean componentDetails) {
        this.componentDetails = componentDetails;
    }

    public String getCommonEncStatus() {
        return commonEncStatus;
    }

    public void setCommonEncStatus(String commonEncStatus) {
        this.commonEncStatus = commonEncStatus;
    }

    public List<String> getPrerequisites() {
        return prerequisites;
    }

    public void setPrerequisites(List<String> prerequisites) {
        this.prerequisites = prerequisites;
    }
}
