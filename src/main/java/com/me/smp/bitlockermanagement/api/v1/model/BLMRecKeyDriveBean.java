/*
 * Holds one drive of a computer with its database ID, drive and volume IDs, name, and the list of
 * recovery key entries for that drive, as a mutable bean without checks.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.List;

/**
 * A drive of a BLMRecKeyResourceBean.
 */
public class BLMRecKeyDriveBean {

    /**
     * bldID is a numeric Long while driveID and volumeID are strings; the bean keeps each as
     * given.
     */
    private Long bldID;
    private String driveID;
    private String driveName;
    private String volumeID;
    /**
     * Null until set; the getter returns the held list, not a copy.
     */
    private List<BLMRecKeyKPTBean> keyprotectorList;

    public Long getBldID() {
        return bldID;
    }

    public void setBldID(Long bldID) {
        this.bldID = bldID;
    }

    public String getDriveID() {
        return driveID;
    }

    public void setDriveID(String driveID) {
        this.driveID = driveID;
    }

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public String getVolumeID() {
        return volumeID;
    }

    public void setVolumeID(String volumeID) {
        this.volumeID = volumeID;
    }

    public List<BLMRecKeyKPTBean> getKeyprotectorList() {
        return keyprotectorList;
    }

    public void setKeyprotectorList(List<BLMRecKeyKPTBean> keyprotectorList) {
        this.keyprotectorList = keyprotectorList;
    }
}
