/*
 * Carries one BitLocker policy's settings and audit fields, and converts them to and from
 * java.util.Properties. fetchProperties writes a fixed set of 21 keys, skipping nulls and filling
 * defaults for policyType and platformID; insertProperties reads back loosely typed values through
 * four private converters that accept Numbers or text. The two methods cover different key sets,
 * so a fetch followed by an insert does not carry every field across.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Body of POST blmpolicies and PUT blmpolicies/{policyID}; response of GET blmpolicies/{policyID}.
 * fetchProperties gives the Properties BitLockerDataProvider.addBitlocker and
 * updateBitLockerPolicySummary read (same key names as the JSON fields; null values are left out);
 * insertProperties takes what getBitlockerPolicy returns (any key may be missing).
 */
public class BitLockerPolicyBean {

    /**
     * Starts at 0 rather than null, so fetchProperties writes policyID even for a new policy
     * unless a caller sets it to null.
     */
    private Long policyID = 0L;
    private String policyName;
    private String description;
    /**
     * Default type; insertProperties replaces it only when the source has a policyType key.
     */
    private String policyType = "BitLocker";
    private Integer platformID;
    /**
     * Not written by fetchProperties nor read by insertProperties; it only travels through its
     * getter and setter.
     */
    private boolean summaryRequest;
    private Integer actionType;
    private Integer action;
    private Long createdUserID;
    private Long modifiedUserID;
    private Integer driveTypeID;
    private Integer encryptionLevel;
    private Boolean isDomainControllerSyncEnabled;
    private Boolean isTPMWithPinEnabled;
    private Boolean isMachineWithoutTPMEnabled;
    private Integer passwordGracePeriod;
    private Integer recoveryKeyExpiryPeriod;
    private Boolean isRotationPeriodEnabled;
    private Integer withTPMkptID;
    private Integer withoutTPMkptID;
    private Integer encryptWin10AndAboveId;
    private Integer encryptWin8_1AndBelowId;
    private Long createdTime;
    private Long modifiedTime;
    private String createdUser;
    private String modifiedUser;
    private Long bitLockerPolicyID;
    /**
     * Filled by insertProperties only from a List value; fetchProperties does not write it.
     */
    private List<Integer> selectedDriveType;
    private Integer autorunEnabled;
    private Boolean isMultiConfigurationEnabled;

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }

    /**
     * Primitive getter with a "get" prefix; JavaBeans allows either "get" or "is" for a boolean,
     * so the property name is still "summaryRequest".
     */
    public boolean getSummaryRequest() {
        return summaryRequest;
    }

    public void setSummaryRequest(boolean summaryRequest) {
        this.summaryRequest = summaryRequest;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getAction() {
        return action;
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public Long getCreatedUserID() {
        return createdUserID;
    }

    public void setCreatedUserID(Long createdUserID) {
        this.createdUserID = createdUserID;
    }

    public Long getModifiedUserID() {
        return modifiedUserID;
    }

    public void setModifiedUserID(Long modifiedUserID) {
        this.modifiedUserID = modifiedUserID;
    }

    public Integer getDriveTypeID() {
        return driveTypeID;
    }

    public void setDriveTypeID(Integer driveTypeID) {
        this.driveTypeID = driveTypeID;
    }

    public Integer getEncryptionLevel() {
        return encryptionLevel;
    }

    public void setEncryptionLevel(Integer encryptionLevel) {
        this.encryptionLevel = encryptionLevel;
    }

    /**
     * The getIs/setIs pairs give bean property names that start with "is", e.g.
     * "isDomainControllerSyncEnabled", matching the Properties keys used below.
     */
    public Boolean getIsDomainControllerSyncEnabled() {
        return isDomainControllerSyncEnabled;
    }

    public void setIsDomainControllerSyncEnabled(Boolean isDomainControllerSyncEnabled) {
        this.isDomainControllerSyncEnabled = isDomainControllerSyncEnabled;
    }

    public Boolean getIsTPMWithPinEnabled() {
        return isTPMWithPinEnabled;
    }

    public void setIsTPMWithPinEnabled(Boolean isTPMWithPinEnabled) {
        this.isTPMWithPinEnabled = isTPMWithPinEnabled;
    }

    public Boolean getIsMachineWithoutTPMEnabled() {
        return isMachineWithoutTPMEnabled;
    }

    public void setIsMachineWithoutTPMEnabled(Boolean isMachineWithoutTPMEnabled) {
        this.isMachineWithoutTPMEnabled = isMachineWithoutTPMEnabled;
    }

    public Integer getPasswordGracePeriod() {
        return passwordGracePeriod;
    }

    public void setPasswordGracePeriod(Integer passwordGracePeriod) {
        this.passwordGracePeriod = passwordGracePeriod;
    }

    public Integer getRecoveryKeyExpiryPeriod() {
        return recoveryKeyExpiryPeriod;
    }

    public void setRecoveryKeyExpiryPeriod(Integer recoveryKeyExpiryPeriod) {
        this.recoveryKeyExpiryPeriod = recoveryKeyExpiryPeriod;
    }

    public Boolean getIsRotationPeriodEnabled() {
        return isRotationPeriodEnabled;
    }

    public void setIsRotationPeriodEnabled(Boolean isRotationPeriodEnabled) {
        this.isRotationPeriodEnabled = isRotationPeriodEnabled;
    }

    public Integer getWithTPMkptID() {
        return withTPMkptID;
    }

    public void setWithTPMkptID(Integer withTPMkptID) {
        this.withTPMkptID = withTPMkptID;
    }

    public Integer getWithoutTPMkptID() {
        return withoutTPMkptID;
    }

    public void setWithoutTPMkptID(Integer withoutTPMkptID) {
        this.withoutTPMkptID = withoutTPMkptID;
    }

    public Integer getEncryptWin10AndAboveId() {
        return encryptWin10AndAboveId;
    }

    public void setEncryptWin10AndAboveId(Integer encryptWin10AndAboveId) {
        this.encryptWin10AndAboveId = encryptWin10AndAboveId;
    }

    public Integer getEncryptWin8_1AndBelowId() {
        return encryptWin8_1AndBelowId;
    }

    public void setEncryptWin8_1AndBelowId(Integer encryptWin8_1AndBelowId) {
        this.encryptWin8_1AndBelowId = encryptWin8_1AndBelowId;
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

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public String getModifiedUser() {
        return modifiedUser;
    }

    public void setModifiedUser(String modifiedUser) {
        this.modifiedUser = modifiedUser;
    }

    public Long getBitLockerPolicyID() {
        return bitLockerPolicyID;
    }

    public void setBitLockerPolicyID(Long bitLockerPolicyID) {
        this.bitLockerPolicyID = bitLockerPolicyID;
    }

    public List<Integer> getSelectedDriveType() {
        return selectedDriveType;
    }

    public void setSelectedDriveType(List<Integer> selectedDriveType) {
        this.selectedDriveType = selectedDriveType;
    }

    public Integer getAutorunEnabled() {
        return autorunEnabled;
    }

    public void setAutorunEnabled(Integer autorunEnabled) {
        this.autorunEnabled = autorunEnabled;
    }

    public Boolean getIsMultiConfigurationEnabled() {
        return isMultiConfigurationEnabled;
    }

    public void setIsMultiConfigurationEnabled(Boolean isMultiConfigurationEnabled) {
        this.isMultiConfigurationEnabled = isMultiConfigurationEnabled;
    }

    /** The signed-in user creates (on add) and modifies the policy. */
    public void setCreatedUserToPolicy(Long userId) {
        // Writes the same ID to both fields, replacing any createdUserID already held.
        this.createdUserID = userId;
        this.modifiedUserID = userId;
    }

    public void setTPMWithPinEnabled(boolean tpmWithPinEnabled) {
        // Second setter for the same field, taking a primitive, so it can store only true or
        // false, never null as setIsTPMWithPinEnabled can.
        this.isTPMWithPinEnabled = tpmWithPinEnabled;
    }

    /**
     * Returns a new Properties on each call; editing the result does not change the bean's fields.
     */
    public Properties fetchProperties() {
        // Properties is a Hashtable, which throws NullPointerException on a null value, so every
        // put goes through putIfNotNull.
        Properties properties = new Properties();
        // Values keep their Java types (Long, Integer, Boolean, String), so readers must use get
        // rather than getProperty, which returns null for any value that is not a String.
        putIfNotNull(properties, "policyID", policyID);
        putIfNotNull(properties, "policyName", policyName);
        putIfNotNull(properties, "description", description);
        // Null, empty or blank text falls back to "BitLocker"; for example "  " gives "BitLocker",
        // while " BitLocker " is kept untrimmed.
        putIfNotNull(properties, "policyType", policyType != null && !policyType.trim().isEmpty() ? policyType : "BitLocker");
        // Only the output gets the default 1; the platformID field itself stays null.
        putIfNotNull(properties, "platformID", platformID != null ? platformID : Integer.valueOf(1)); // Windows
        putIfNotNull(properties, "actionType", actionType);
        putIfNotNull(properties, "action", action);
        putIfNotNull(properties, "createdUserID", createdUserID);
        putIfNotNull(properties, "modifiedUserID", modifiedUserID);
        putIfNotNull(properties, "driveTypeID", driveTypeID);
        putIfNotNull(properties, "encryptionLevel", encryptionLevel);
        putIfNotNull(properties, "isDomainControllerSyncEnabled", isDomainControllerSyncEnabled);
        putIfNotNull(properties, "isTPMWithPinEnabled", isTPMWithPinEnabled);
        putIfNotNull(properties, "isMachineWithoutTPMEnabled", isMachineWithoutTPMEnabled);
        putIfNotNull(properties, "passwordGracePeriod", passwordGracePeriod);
        putIfNotNull(properties, "recoveryKeyExpiryPeriod", recoveryKeyExpiryPeriod);
        putIfNotNull(properties, "isRotationPeriodEnabled", isRotationPeriodEnabled);
        putIfNotNull(properties, "withTPMkptID", withTPMkptID);
        putIfNotNull(properties, "withoutTPMkptID", withoutTPMkptID);
        putIfNotNull(properties, "encryptWin10AndAboveId", encryptWin10AndAboveId);
        putIfNotNull(properties, "encryptWin8_1AndBelowId", encryptWin8_1AndBelowId);
        // Nine fields are never written here: summaryRequest, createdTime, modifiedTime,
        // createdUser, modifiedUser, bitLockerPolicyID, selectedDriveType, autorunEnabled and
        // isMultiConfigurationEnabled.
        return properties;
    }

    public void insertProperties(Properties properties) {
        // A null source changes nothing and throws nothing.
        if (properties == null) {
            return;
        }
        // Only policyID, policyType and selectedDriveType keep their prior values when their key
        // is missing; every other field is overwritten, with null when the key is absent.
        if (properties.get("policyID") != null) {
            policyID = toLong(properties.get("policyID"));
        }
        // Text fields take toString of whatever object is stored, without trimming.
        policyName = toText(properties.get("policyName"));
        description = toText(properties.get("description"));
        if (properties.get("policyType") != null) {
            policyType = toText(properties.get("policyType"));
        }
        // A non-numeric string, for example "abc", makes toInteger throw NumberFormatException;
        // fields assigned before that point keep their new values, so the bean is left partly
        // updated.
        platformID = toInteger(properties.get("platformID"));
        actionType = toInteger(properties.get("actionType"));
        action = toInteger(properties.get("action"));
        createdUserID = toLong(properties.get("createdUserID"));
        modifiedUserID = toLong(properties.get("modifiedUserID"));
        driveTypeID = toInteger(properties.get("driveTypeID"));
        encryptionLevel = toInteger(properties.get("encryptionLevel"));
        // "TRUE" or " true " give true; any other text, such as "yes" or "1", gives false, and
        // only a missing key gives null.
        isDomainControllerSyncEnabled = toBoolean(properties.get("isDomainControllerSyncEnabled"));
        isTPMWithPinEnabled = toBoolean(properties.get("isTPMWithPinEnabled"));
        isMachineWithoutTPMEnabled = toBoolean(properties.get("isMachineWithoutTPMEnabled"));
        passwordGracePeriod = toInteger(properties.get("passwordGracePeriod"));
        recoveryKeyExpiryPeriod = toInteger(properties.get("recoveryKeyExpiryPeriod"));
        isRotationPeriodEnabled = toBoolean(properties.get("isRotationPeriodEnabled"));
        withTPMkptID = toInteger(properties.get("withTPMkptID"));
        withoutTPMkptID = toInteger(properties.get("withoutTPMkptID"));
        encryptWin10AndAboveId = toInteger(properties.get("encryptWin10AndAboveId"));
        encryptWin8_1AndBelowId = toInteger(properties.get("encryptWin8_1AndBelowId"));
        // createdTime, modifiedTime, createdUser, modifiedUser and bitLockerPolicyID are read here
        // though fetchProperties never writes them, so they come only from the reading side.
        createdTime = toLong(properties.get("createdTime"));
        modifiedTime = toLong(properties.get("modifiedTime"));
        createdUser = toText(properties.get("createdUser"));
        modifiedUser = toText(properties.get("modifiedUser"));
        bitLockerPolicyID = toLong(properties.get("bitLockerPolicyID"));
        // A non-List value, such as the text "1,2", leaves the field unchanged; a List builds a
        // new list in which null or blank elements are dropped, so [1, "2", null, " "] becomes [1,
        // 2].
        if (properties.get("selectedDriveType") instanceof List) {
            selectedDriveType = new ArrayList<>();
            for (Object driveType : (List<?>) properties.get("selectedDriveType")) {
                Integer value = toInteger(driveType);
                if (value != null) {
                    selectedDriveType.add(value);
                }
            }
        }
        // autorunEnabled is an Integer and isMultiConfigurationEnabled a Boolean; both become null
        // when their key is missing.
        autorunEnabled = toInteger(properties.get("autorunEnabled"));
        isMultiConfigurationEnabled = toBoolean(properties.get("isMultiConfigurationEnabled"));
    }

    private static void putIfNotNull(Properties properties, String key, Object value) {
        // Skips nulls because Hashtable rejects them; the key is then simply absent.
        if (value != null) {
            properties.put(key, value);
        }
    }

    private static Long toLong(Object value) {
        // A Number is narrowed by longValue, which truncates fractions: a Double 2.9 gives 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is trimmed first, so " 42 " gives 42; blank text gives null, and "4.5" throws
        // NumberFormatException.
        return value != null && !value.toString().trim().isEmpty() ? Long.valueOf(value.toString().trim()) : null;
    }

    private static Integer toInteger(Object value) {
        if (value instanceof Number) {
            // intValue keeps only the low 32 bits, so a Long 4294967297 (2^32 + 1) gives 1.
            return ((Number) value).intValue();
        }
        // Same text rules as toLong, but out of int range text such as "3000000000" throws
        // NumberFormatException instead of wrapping.
        return value != null && !value.toString().trim().isEmpty() ? Integer.valueOf(value.toString().trim()) : null;
    }

    private static Boolean toBoolean(Object value) {
        // Boolean.valueOf is true only for "true" in any letter case, so a Number 1 becomes false.
        return value != null ? Boolean.valueOf(value.toString().trim()) : null;
    }

    private static String toText(Object value) {
        // No trimming here, unlike the numeric converters.
        return value != null ? value.toString() : null;
    }
}
