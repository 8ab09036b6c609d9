/*
 * Ties the integer ids stored in columns to enum constants. Each constant holds its id and, in
 * most enums, a message key or a display name. No enum here looks up a constant by id, so callers
 * compare getXxxId() values against column values themselves. Several enums reuse one numbering:
 * KeyProtectorType and SupportedKeyProtectorType both use 1 for TPM, 4 for TPM and PIN, and 8 for
 * passphrase. Ordinal positions do not always match ids: EncryptionMethod starts at -1 and
 * EncryptionFlag lists -1 last, so ordinal() must never be used in place of the id.
 */
package com.me.smp.bitlockermanagement.core.constants;

/**
 * Data dictionary of the values stored in the BitLocker tables. Agent-reported values
 * (BitLockerStatus, BitLockerDriveToProtectorType) follow the Win32_EncryptableVolume numbering the
 * agent posts as is; the I18N accessors return message keys, not translated text.
 */
public class BLMDataDictConstants {

    /** BitLockerDriveToProtectorType.KPT_ID: Win32_EncryptableVolume KeyProtectorType. */
    public enum KeyProtectorType {
        /**
         * Ids run from 0 to 10 in declaration order, so here the ordinal happens to equal the id.
         */
        ALLTYPES(0, "blm.keyprotector.all_types"),
        TPM(1, "blm.keyprotector.tpm"),
        EXTERNALKEY(2, "blm.keyprotector.external_key"),
        NUMERICALPASSWORD(3, "blm.keyprotector.numerical_password"),
        TPMANDPIN(4, "blm.keyprotector.tpm_and_pin"),
        TPMANDSTARTUPKEY(5, "blm.keyprotector.tpm_and_startup_key"),
        TPMANDPINANDSTARTUPKEY(6, "blm.keyprotector.tpm_and_pin_and_startup_key"),
        PUBLICKEY(7, "blm.keyprotector.public_key"),
        PASSPHRASE(8, "blm.keyprotector.passphrase"),
        TPMCERTIFICATE(9, "blm.keyprotector.tpm_certificate"),
        SECURITYIDENTIFIER(10, "blm.keyprotector.security_identifier");

        /**
         * Both fields are final and set only by the constructor, so every constant's id and key
         * are fixed.
         */
        private final int keyProtectorTypeId;
        private final String keyProtectorTypeI18N;

        KeyProtectorType(int keyProtectorTypeId, String keyProtectorTypeI18N) {
            this.keyProtectorTypeId = keyProtectorTypeId;
            this.keyProtectorTypeI18N = keyProtectorTypeI18N;
        }

        public int getKeyProtectorTypeId() {
            return keyProtectorTypeId;
        }

        public String getKeyProtectorTypeI18N() {
            return keyProtectorTypeI18N;
        }
    }

    /** BitLockerStatus.ENCRYPTION_METHOD: Win32_EncryptableVolume GetEncryptionMethod. */
    public enum EncryptionMethod {
        /**
         * UNKNOWN comes first with -1, so each ordinal is the id plus one. For example, AES_256
         * has ordinal 5 but id 4.
         */
        UNKNOWN(-1, "Unknown"),
        NONE(0, "None"),
        AES_128_WITH_DIFFUSER(1, "AES 128 with Diffuser"),
        AES_256_WITH_DIFFUSER(2, "AES 256 with Diffuser"),
        AES_128(3, "AES 128"),
        AES_256(4, "AES 256"),
        HARDWARE_ENCRYPTION(5, "Hardware Encryption"),
        XTS_AES_128(6, "XTS-AES 128"),
        XTS_AES_256(7, "XTS-AES 256");

        private final int encryptionMethodId;
        /**
         * Holds literal English display text, not a message key like the I18N fields of the other
         * enums here.
         */
        private final String encryptionMethodName;

        EncryptionMethod(int encryptionMethodId, String encryptionMethodName) {
            this.encryptionMethodId = encryptionMethodId;
            this.encryptionMethodName = encryptionMethodName;
        }

        public int getEncryptionMethodId() {
            return encryptionMethodId;
        }

        public String getEncryptionMethodName() {
            return encryptionMethodName;
        }
    }

    /** BitLockerStatus.ENCRYPTION_STATUS: Win32_EncryptableVolume ConversionStatus. */
    public enum ConversionStatus {
        /**
         * Ids 0 to 5 in declaration order. The two "in progress" and the two "paused" states are
         * separate ids per direction, so a check for "any conversion running" has to test both 2
         * and 3.
         */
        FULLYDECRYPTED(0, "blm.status.fully_decrypted"),
        FULLYENCRYPTED(1, "blm.status.fully_encrypted"),
        ENCRYPTIONINPROGRESS(2, "blm.status.encryption_inprogress"),
        DECRYPTIONINPROGRESS(3, "blm.status.decryption_inprogress"),
        ENCRYPTIONPAUSED(4, "blm.status.encryption_paused"),
        DECRYPTIONPAUSED(5, "blm.status.decryption_paused");

        private final int conversionStatusId;
        private final String conversionStatusI18N;

        ConversionStatus(int conversionStatusId, String conversionStatusI18N) {
            this.conversionStatusId = conversionStatusId;
            this.conversionStatusI18N = conversionStatusI18N;
        }

        public int getConversionStatusId() {
            return conversionStatusId;
        }

        public String getConversionStatusI18N() {
            return conversionStatusI18N;
        }
    }

    /** BitLockerStatus.LOCK_STATUS: Win32_EncryptableVolume GetLockStatus. */
    public enum LockStatus {
        /**
         * Only two states. A stored value other than 0 or 1 matches neither constant.
         */
        UNLOCKED(0, "blm.lockstatus.unlocked"),
        LOCKED(1, "blm.lockstatus.locked");

        private final int lockStatusId;
        private final String lockStatusI18N;

        LockStatus(int lockStatusId, String lockStatusI18N) {
            this.lockStatusId = lockStatusId;
            this.lockStatusI18N = lockStatusI18N;
        }

        public int getLockStatusId() {
            return lockStatusId;
        }

        public String getLockStatusI18N() {
            return lockStatusI18N;
        }
    }

    /** BitLockerStatus.PROTECTION_STATUS: Win32_EncryptableVolume ProtectionStatus. */
    public enum ProtectionStatus {
        /**
         * This is the only enum here without a message key or name, so no label is available from
         * it for any status.
         */
        UNPROTECTED(0),
        PROTECTED(1),
        UNKNOWN(2);

        private final int protectionStatusId;

        ProtectionStatus(int protectionStatusId) {
            this.protectionStatusId = protectionStatusId;
        }

        public int getProtectionStatusId() {
            return protectionStatusId;
        }
    }

    /**
     * BitLockerStatus.ENCRYPTION_FLAG_ID: Win32_EncryptableVolume GetConversionStatus
     * EncryptionFlags (bit 0x1 = only used space encrypted). UNKNOWN is -1 as for EncryptionMethod.
     */
    public enum EncryptionFlag {
        /**
         * Example: flags 1 maps to USEDENCRYPTION and 0 to FULLENCRYPTION. The first two keys sit
         * under blm.policy, but UNKNOWN's key sits under blm.status.
         */
        FULLENCRYPTION(0, "blm.policy.fullencryption"),
        USEDENCRYPTION(1, "blm.policy.usedencryption"),
        UNKNOWN(-1, "blm.status.unknown");

        private final int encryptionFlagId;
        private final String encryptionFlagI18N;

        EncryptionFlag(int encryptionFlagId, String encryptionFlagI18N) {
            this.encryptionFlagId = encryptionFlagId;
            this.encryptionFlagI18N = encryptionFlagI18N;
        }

        public int getEncryptionFlagId() {
            return encryptionFlagId;
        }

        public String getEncryptionFlagI18N() {
            return encryptionFlagI18N;
        }
    }

    /** BitLockerStatus.VOLUME_TYPE: Win32_EncryptableVolume VolumeType. */
    public enum DriveType {
        /**
         * Numbered 0 to 2. This differs from BitLockerDriveType, where 1 means OS drive, so a
         * DriveType id of 1 (DATA) must not be read as a BitLockerDriveType bit.
         */
        OS(0, "blm.drive.os_drive"),
        DATA(1, "blm.drive.fixed_data_drive"),
        REMOVABLE(2, "blm.drive.removable_drive");

        private final int driveTypeId;
        private final String driveTypeI18N;

        DriveType(int driveTypeId, String driveTypeI18N) {
            this.driveTypeId = driveTypeId;
            this.driveTypeI18N = driveTypeI18N;
        }

        public int getDriveTypeId() {
            return driveTypeId;
        }

        public String getDriveTypeI18N() {
            return driveTypeI18N;
        }
    }

    /**
     * BitLockerStatus.DRIVE_TYPE and BLMResourceDetail.DEVICE_TYPE (agent "drive_type" /
     * "machine_type", default 0). VM is the highest id, so MIN over a machine's drives equals VM
     * only when every drive is on a VM.
     */
    public enum BitLockerDeviceType {
        /**
         * Worked example of the MIN rule: drives typed 2 and 2 give 2 (VM). Drives typed 2 and 1
         * give 1 (physical). A machine with one VM drive and one drive left at the default 0 gives
         * 0, which is UNKNOWN.
         */
        UNKNOWN(0, "blm.device.unknown"),
        PHYSICALMACHINE(1, "blm.device.physical_machine"),
        VM(2, "blm.device.virtual_machine");

        private final int bitLockerDeviceTypeId;
        private final String bitLockerDeviceTypeI18N;

        BitLockerDeviceType(int bitLockerDeviceTypeId, String bitLockerDeviceTypeI18N) {
            this.bitLockerDeviceTypeId = bitLockerDeviceTypeId;
            this.bitLockerDeviceTypeI18N = bitLockerDeviceTypeI18N;
        }

        public int getBitLockerDeviceTypeId() {
            return bitLockerDeviceTypeId;
        }

        public String getBitLockerDeviceTypeI18N() {
            return bitLockerDeviceTypeI18N;
        }
    }

    /**
     * BitLockerMgmtPolicy.KPT_WITH_TPM / KPT_WITHOUT_TPM, sent to the agent as
     * protection_type_with(out)_tpm. Ids follow KeyProtectorType where one exists; the enhanced PIN
     * has no Win32 type and takes the next free id.
     */
    public enum SupportedKeyProtectorType {
        /**
         * NONE shares id 0 with KeyProtectorType.ALLTYPES, but the two belong to different enums,
         * so compare only against the enum that matches the column being read.
         */
        NONE(0),
        TPM(1),
        TPMANDPIN(4),
        PASSPHRASE(8),
        TPMANDENHANCEDPIN(11);

        private final int supportedKeyProtectorTypeId;

        SupportedKeyProtectorType(int supportedKeyProtectorTypeId) {
            this.supportedKeyProtectorTypeId = supportedKeyProtectorTypeId;
        }

        public int getSupportedKeyProtectorTypeId() {
            return supportedKeyProtectorTypeId;
        }
    }

    /** Bits of BitLockerMgmtPolicy.DRIVE_TYPE: 1 = OS drive only, 3 = full device. */
    public enum BitLockerDriveType {
        /**
         * Each id is a single bit. For a stored 3, 3 & 1 and 3 & 2 are both nonzero, so both drive
         * kinds are included. For a stored 1, 1 & 2 is 0, so only the OS drive is included.
         */
        OS_DRIVE(1, "OS Drive"),
        FIXED_DATA_DRIVE(2, "Fixed Data Drive");

        private final int bitLockerDriveTypeId;
        private final String bitLockerDriveTypeName;

        BitLockerDriveType(int bitLockerDriveTypeId, String bitLockerDriveTypeName) {
            this.bitLockerDriveTypeId = bitLockerDriveTypeId;
            this.bitLockerDriveTypeName = bitLockerDriveTypeName;
        }

        public int getBitLockerDriveTypeId() {
            return bitLockerDriveTypeId;
        }

        public String getBitLockerDriveTypeName() {
            return bitLockerDriveTypeName;
        }
    }
}
