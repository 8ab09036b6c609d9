/*
 * Pairs a key protector ID with its recovery key text; both are strings stored and returned
 * exactly as given, with no parsing or masking.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Recovery key returned under "recoverypassword".
 */
public class BLMRecoveryKeyBean {

    private String keyProtectorId;
    private String recoveryKey;

    public String getKeyProtectorId() {
        return keyProtectorId;
    }

    public void setKeyProtectorId(String keyProtectorId) {
        this.keyProtectorId = keyProtectorId;
    }

    public String getRecoveryKey() {
        return recoveryKey;
    }

    public void setRecoveryKey(String recoveryKey) {
        this.recoveryKey = recoveryKey;
    }
}
