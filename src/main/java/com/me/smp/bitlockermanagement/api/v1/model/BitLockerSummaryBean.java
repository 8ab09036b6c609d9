/*
 * Holds one drive's BitLocker state: name, size text, encryption percentage, status fields as both
 * IDs and text, and two untyped lists of key protector data; a plain mutable bean with no logic.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.ArrayList;

/**
 * One drive of the BitLocker summary.
 */
public class BitLockerSummaryBean {

    private String driveName;
    private String driveSizeWithUnit;
    /**
     * Primitive double, so an unset value reads 0.0; nothing here limits it to a 0 to 100 range.
     */
    private double encPercentage;
    private String autoUnlock;
    /**
     * Raw ArrayList, so element types are not checked at compile time and readers must cast each
     * element.
     */
    private ArrayList keyProtector;
    /**
     * A numeric Long, while BLMRecKeyDriveBean keeps driveID as a String.
     */
    private Long driveId;
    private Integer driveTypeId;
    /**
     * driveTypeId and driveType are set separately, and nothing keeps the ID and its text in step;
     * the same holds for encryptionStatusId and encryptionStatus.
     */
    private String driveType;
    private String encryptionLevel;
    private String lockStatus;
    private Integer encryptionStatusId;
    private String encryptionStatus;
    private String encryptionMethod;
    private String protectionStatus;
    /**
     * Also a raw ArrayList, held apart from keyProtector with no link between the two.
     */
    private ArrayList keyProtectorIds;

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public String getDriveSizeWithUnit() {
        return driveSizeWithUnit;
    }

    public void setDriveSizeWithUnit(String driveSizeWithUnit) {
        this.driveSizeWithUnit = driveSizeWithUnit;
    }

    public double getEncPercentage() {
        return encPercentage;
    }

    public void setEncPercentage(double encPercentage) {
        this.encPercentage = encPercentage;
    }

    public String getAutoUnlock() {
        return autoUnlock;
    }

    public void setAutoUnlock(String autoUnlock) {
        this.autoUnlock = autoUnlock;
    }

    public ArrayList getKeyProtector() {
        // Returns the held list itself, so changes by the caller show up in this bean.
        return keyProtector;
    }

    public void setKeyProtector(ArrayList keyProtector) {
        this.keyProtector = keyProtector;
    }

    public Long getDriveId() {
        return driveId;
    }

    public void setDriveId(Long driveId) {
        this.driveId = driveId;
    }

    public Integer getDriveTypeId() {
        return driveTypeId;
    }

    public void setDriveTypeId(Integer driveTypeId) {
        this.driveTypeId = driveTypeId;
    }

    public String getDriveType() {
        return driveType;
    }

    public void setDriveType(String driveType) {
        this.driveType = driveType;
    }

    public String getEncryptionLevel() {
        return encryptionLevel;
    }

    public void setEncryptionLevel(String encryptionLevel) {
        this.encryptionLevel = encryptionLevel;
    }

    public String getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(String lockStatus) {
        this.lockStatus = lockStatus;
    }

    public Integer getEncryptionStatusId() {
        return encryptionStatusId;
    }

    public void setEncryptionStatusId(Integer encryptionStatusId) {
        this.encryptionStatusId = encryptionStatusId;
    }

    public String getEncryptionStatus() {
        return encryptionStatus;
    }

    public void setEncryptionStatus(String encryptionStatus) {
        this.encryptionStatus = encryptionStatus;
    }

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public String getProtectionStatus() {
        return protectionStatus;
    }

    public void setProtectionStatus(String protectionStatus) {
        this.protectionStatus = protectionStatus;
    }

    public ArrayList getKeyProtectorIds() {
        return keyProtectorIds;
    }

    public void setKeyProtectorIds(ArrayList keyProtectorIds) {
        // Stores the given list by reference, not a copy.
        this.keyProtectorIds = keyProtectorIds;
    }
}
