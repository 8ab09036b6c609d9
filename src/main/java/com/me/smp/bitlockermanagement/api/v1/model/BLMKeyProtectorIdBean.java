/*
 * Holds one key protector row with its computer, drive and timestamp fields as a plain mutable
 * bean with no checks; each setter stores its argument as given and each getter returns the stored
 * value.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * An element of "keyprotectorids" of GET keyprotectorids.
 */
public class BLMKeyProtectorIdBean {

    private Long id;
    private Long resourceId;
    /**
     * The key is kept as the plain string given; no formatting or masking happens in this bean.
     */
    private String key;
    private String name;
    private String friendlyName;
    /**
     * Primitive int, so an unset status reads as 0 rather than null, unlike the boxed ID and time
     * fields.
     */
    private int resourceStatus;
    private String volumeId;
    private String driveName;
    private String driveId;
    /**
     * Boxed Long, so both time fields are null until set; the bean does not compare them with each
     * other.
     */
    private Long createdTime;
    private Long modifiedTime;
    /**
     * Primitive boolean defaulting to false; its getter follows the JavaBeans "is" form, so the
     * bean property name is "audit".
     */
    private boolean audit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public boolean isAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }
}
