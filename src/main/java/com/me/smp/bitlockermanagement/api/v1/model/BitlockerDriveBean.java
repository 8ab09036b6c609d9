/*
 * Carries the fields that identify one drive: its own id, device id, drive letter, instance path,
 * and the owning resource and customer ids. It is a mutable bean with plain accessors and no
 * checks. Every field is a boxed number or a String, so any field that is never set reads back as
 * null.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Drive identity taken from an agent post, used to upsert BitLockerDrive.
 */
public class BitlockerDriveBean {

    /**
     * Nothing here checks that the ids agree with each other or that any of them is present.
     */
    private Long bldID;
    private String deviceID;
    private String driveLetter;
    private String deviceInstancePath;
    private Long resourceID;
    private Long customerID;

    public Long getBldID() {
        return bldID;
    }

    public void setBldID(Long bldID) {
        this.bldID = bldID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDriveLetter() {
        return driveLetter;
    }

    public void setDriveLetter(String driveLetter) {
        this.driveLetter = driveLetter;
    }

    public String getDeviceInstancePath() {
        return deviceInstancePath;
    }

    public void setDeviceInstancePath(String deviceInstancePath) {
        this.deviceInstancePath = deviceInstancePath;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }
}
