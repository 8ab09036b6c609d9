/*
 * Identifies a drive's key protector on a computer, with a proceed flag and a viewed time, as a
 * mutable bean with no checks.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Body and response of POST changeRecoveryKey.
 */
public class BLMRecoveryKeyViewBean {

    private Long resourceId;
    private String driveId;
    /**
     * kptId is text here, while BLMRecKeyKPTBean holds its key protector ID as a Long.
     */
    private String kptId;
    private String driveLetter;
    /**
     * Primitive boolean, so a body that leaves it out reads as false.
     */
    private boolean proceed;
    /**
     * Boxed, so it is null until set.
     */
    private Long viewedTime;

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getKptId() {
        return kptId;
    }

    public void setKptId(String kptId) {
        this.kptId = kptId;
    }

    public String getDriveLetter() {
        return driveLetter;
    }

    public void setDriveLetter(String driveLetter) {
        this.driveLetter = driveLetter;
    }

    public boolean isProceed() {
        return proceed;
    }

    public void setProceed(boolean proceed) {
        this.proceed = proceed;
    }

    public Long getViewedTime() {
        return viewedTime;
    }

    public void setViewedTime(Long viewedTime) {
        this.viewedTime = viewedTime;
    }
}
