package com.me.smp.bitlockermanagement.core.constants;

/**
 * Alert type ids passed as the first argument of BLMMetaDataApi.addAlert. They take the next free
 * block after the module's event ids (161xx policy, 162xx deployment, 163xx reports/keys).
 */
public class BLMAlertConstants {

    public static final int RECOVERYKEY_ADDED = 16400; // remarks blm.alert.RECOVERY_KEY_ADDED
    public static final int RECOVERYKEY_ADDED_FAILED = 16401; // remarks blm.alert.RECOVERY_KEY_ADDED_FAILED
    public static final int RECOVERYKEY_REMOVED = 16402; // remarks blm.alert.RECOVERY_KEY_REMOVED
    public static final int BLM_ERROR_CODE = 16403; // remarks blm.alert.ERROR_DETAILS
}
