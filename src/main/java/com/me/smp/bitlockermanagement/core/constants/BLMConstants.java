/*
 * Gathers the string keys, image paths, status labels, role names, task names and integer codes
 * used across the BitLocker module, so code that stores and code that compares these values must
 * go through the same fields. The integer codes come in groups that reuse the same small numbers,
 * so a value such as 1 means something only together with the field or column it was read from.
 * The class holds only constants, with no state or methods.
 */
package com.me.smp.bitlockermanagement.core.constants;

public class BLMConstants {

	/**
	 * The matching status strings are POLICY_PUBLISHED, POLICY_YT_PUBLISHED, POLICY_DRAFT and
	 * POLICY_DECLINE further down.
	 */
	public static final String PUBLISHED_IMAGE_PATH = "/images/bitlocker/policy-active.png";
	
	public static final String YT_PUBLISHED_IMAGE_PATH = "/images/bitlocker/policy-yet-published.png";
	
	public static final String DRAFT_IMAGE_PATH = "/images/bitlocker/policy-draft.png";
	
	public static final String DECLINE_IMAGE_PATH = "/images/bitlocker/policy-decline.png";
	
	public static final String BLM_META_DATA_FILE_NAME = "blm-meta.json";
	
	public static final String BLM_ADDON_NAME = "BitLocker";
	
	/**
	 * A different key from BLM_AGENT_VERSION_KEY further down (blmagentversion versus
	 * blm_agent_version); the two are not interchangeable.
	 */
	public static final String BLM_AGENT_VERSION = "blmagentversion";
	
	public static final String DEFAULT_BLM_AGENT_VERSION = "1.0.0";
	
	public static final String BLM_ENABLED = "blmenabled";
	
	public static final String BLM_AGENT_ZIP_NAME = "BitLockerMgmt.zip";
	
	/**
	 * Differs from ONDEMAND_CHANGE_RECOVERY_KEY only by one underscore (recoverykey versus
	 * recovery_key), so the two are distinct keys and a typo between them silently reads the
	 * other.
	 */
	public static final String BLM_REC_ONDEMAND = "blm_ondemand_change_recoverykey";
	
	public static final String BLM_AGENT_ZIP_KEY = "blmName";

	public static final String BLM_COMPONENT_ZIP_KEY = "component_zip";
	
	public static final String BLM_COMPONENT_VERSION_KEY = "component_version";

	public static final String BLM_CHECKSUM_VALUE_KEY = "checksum_value";
	
	public static final String BLM_ADDON_NAME_KEY = "add_on_name";
	
	public static final String BLM_ADDON_STATUS_KEY = "add_on_status";
	
	public static final String STATUS_KEY = "status";
	
	public static final String CUSTOMER_ID_KEY = "customer_id";
	
	public static final String ADD_ON_CUSTOMER_DATA = "apply_for_all_customers";
	
	/**
	 * FILTER_ENC_STATUS (encryptionStatus) and FILTER_MANAGED_ENC_STATUS (encStatus) below are
	 * separate filter names, not spellings of one.
	 */
	public static final String DROPDOWN_FILTER_STATUS = "blmPolicyStatus";
	
	public static final String FILTER_PROTECTION_STATUS = "protectionStatus";
	
	public static final String FILTER_ENC_STATUS = "encryptionStatus";
	
	public static final String FILTER_ENC_METHOD = "encryptionMethod";
	
	public static final String FILTER_LOCK_STATUS = "lockStatus";
	
	public static final String FILTER_AUTH_STATUS = "authStatus";
	
	public static final String FILTER_TPM_ENABLED = "tpmEnabled";
	
	public static final String FILTER_TPM_ACTIVACTED = "tpmActivated";
	
	public static final String FILTER_TPM_OWNED = "tpmOwned";
	
	public static final String FILTER_MANAGEDCOMP = "managedComputers";
	
	public static final String FILTER_TPM_AVAILABLE = "tpmAvailable";
	
	public static final String FILTER_MANAGED_ENC_STATUS = "encStatus";
	
	public static final String FILTER_BLM_AVAILABLE = "blmAvailable";
	
	public static final String FILTER_BITLOCKER_AVAILABLE = "bitlockerAvailable";
	
	public static final String FILTER_DEPLOYMENT_STATUS = "deploymentStatus";
	
	public static final String FILTER_PREREQUISITE_STATUS = "prerequisiteStatus";

	public static final String FILTER_PREREQUISITE_FAILURE_STATUS = "prerequisiteFailureStatus";
	
	
	public static final String WINDOWS_IMAGE_PATH = "/images/bitlocker/windows.png";
	
	public static final String UNLOCKED_IMAGE_PATH = "/images/bitlocker/unlocked.png";
	
	public static final String LOCKED_IMAGE_PATH = "/images/bitlocker/locked.png";
	
	public static final String FULLY_DECRYPTED_IMAGE_PATH = "/images/bitlocker/fully-decrypted.png";
	
	public static final String FULLY_ENCRYPTED_IMAGE_PATH = "/images/bitlocker/fully-encrypted.png";
	
	
	public static final String ENCRYPTION_INPROGRESS_IMAGE_PATH = "/images/bitlocker/enc-inprogress.png";
	
	public static final String DECRYPTION_INPROGRESS_IMAGE_PATH = "/images/bitlocker/dec-inprogress.png";
	
	public static final String ENCRYPTION_PAUSED_IMAGE_PATH = "/images/bitlocker/encryption-paused.png";
	
	public static final String DECRYPTION_PAUSED_IMAGE_PATH = "/images/bitlocker/decryption-paused.png";
	
	
	public static final String PARTIALLY_ENCRYPTED_IMAGE_PATH = "/images/bitlocker/partially-encrypted.png";
	
	/**
	 * FULL_SPACE and USED_SPACE share the values 1 and 2 with ONLY_OS, ENCRYPT, DECRYPT, WITH_TPM
	 * and WITHOUT_TPM, so an int stored under one meaning equals constants of another; compare
	 * only within the same group.
	 */
	public static final int FULL_SPACE = 1;
	
	public static final int USED_SPACE = 2;
	
	public static final int ONLY_OS = 1;
	
	public static final int FULL_DEVICE = 3;
	
	public static final int ENCRYPT = 1;
	
	public static final int DECRYPT = 2;
	
	/**
	 * ALL is 0 while the space, scope, action and TPM codes around it start at 1, so it never
	 * equals any of them.
	 */
	public static final int ALL = 0;
	
	public static final int WITH_TPM = 1;
	
	public static final int WITHOUT_TPM = 2;
	
	/**
	 * Status strings; the _I18N fields that follow hold the message keys for display, and
	 * POLICY_ACTIVE and POLICY_AGENT_REQUEST have no such key in this class.
	 */
	public static final String POLICY_PUBLISHED = "Published";
	
	public static final String POLICY_APPROVED = "Approved";
	
	public static final String POLICY_YT_PUBLISHED = "Yet to publish";
	
	public static final String POLICY_AGENT_REQUEST = "Agent Request";
	
	public static final String POLICY_DRAFT = "Draft";
	
	public static final String POLICY_ACTIVE = "Active";
	
	public static final String POLICY_DECLINE = "Declined";
	
	public static final String POLICY_PUBLISHED_I18N = "blm.status.publish";
	
	public static final String POLICY_APPROVED_I18N = "dc.common.APPROVED";
	
	public static final String POLICY_YT_PUBLISHED_I18N = "blm.yet_to_publish";

	public static final String POLICY_DRAFT_I18N = "blm.status.draft";
	
	public static final String POLICY_DECLINE_I18N = "dc.common.DECLINED";
	
	public static final String FULLY_ENCRYPTED = "FullyEncrypted";
	
	public static final String FULLY_DECRYPTED = "FullyDecrypted";
	
	public static final String PARTIALLY_ENCRYPTED = "PartiallyEncrypted";
	
	public static final String ENCRYPTION_INPROGRESS = "EncryptionInprogress";
	
	public static final String DECRYPTION_INPROGRESS = "DecryptionInprogress";
	
	public static final String TOTAL_COMPUTER_COUNT = "TotalComputerCount";
	
	public static final String BLM_ADMIN = "DataEncryption_Admin";
	
	public static final String BLM_WRITE = "DataEncryption_Write";
	
	public static final String BLM_READ = "DataEncryption_Read";
	
	public static final String BLM_RECKEY_ADMIN = "DataEncryptionRecoveryKey_Admin";
	
	public static final String DMAPPL_BLM = "BITLOCKER";
	
	public static final String BLM_MODULE_NAME = "BitLocker Mgmt";
	
	public static final String BLM_TRASH_CLEANUP_TASK = "BLMTrashCleanupDailyTasks";
	
	public static final String BLM_REC_KEY_CLEANUP_TASK = "BLMRecKeyCleanupDailyTasks";
	
	public static final String SHOW_BITLOCKER_TAB = "show_bitlocker";
	
	public static final String ONDEMAND_CHANGE_RECOVERY_KEY = "blm_ondemand_change_recovery_key";
	
	public static final String BLM_AGENT_VERSION_KEY = "blm_agent_version";
	
	public static final String BLM_ADDON_ENABLED = "BLM_ADDON_ENABLED";
	
	public static final String SYSTEM_APPLIED_FAILED_I18N = "blm.not_applied";
	
	public static final String SYSTEM_APPLIED_I18N = "blm.applied";
	
	public static final int BITLOCKER_APPLY_TYPE = 2;
	
	public static final int WINDOWS_PF_ID = 1;
	
	public static final String TASK_NAME = "taskName";
	
	public static final String SCHEDULER_TIME = "schedulerTime";
	
	public static final String POOL_NAME = "poolName";
	
	public static final String BLM_APPLY_POLICY_TASK = "BLMApplyPolicyTask";
	
	/**
	 * Listener codes numbered 1 to 4, each distinct within this group.
	 */
	public static final int DOMAIN_ADDED_LISTNER = 1;
	
	public static final int CG_MODIFIED_LISTNER = 2;
	
	public static final int CG_DELETED_LISTNER = 3;
	
	public static final int COMPUTER_DELETED_LISTNER = 4;
	
	public static final String PREREQUISITES_FAILED = "PrerequisiteFailed";
	
	public static final String AVAILABLE_FOR_ENCRYPTION = "AvailableForEncryption";

	public static final String UNKNOWN = "Unknown";
	
	/* Encryption Pre-requisites Status*/
	public static final int STATUS_UNKNOWN = 0;

	/**
	 * These prerequisite values repeat in the TPM, BitLocker, BIOS-mode and GPO groups below,
	 * where 1 and 2 mean other things, so read each status against its own group.
	 */
	public static final int COMPATIBLE = 1;

	public static final int INCOMPATIBLE = 2;

	/* TPM Availability Status*/
	public static final int TPM_AVAILABLE = 1;

	public static final int TPM_INCOMPATIBLE = 2;

	public static final int TPM_UNAVAILABLE = 3;

	/* BitLocker Availability Status*/
	public static final int BLM_AVAILABLE = 1;

	public static final int BLM_DISABLED = 2;

	public static final int BLM_UNAVAILABLE = 3;
	
	/**
	 * Extends the BitLocker availability group with 4, a value the TPM group, which stops at 3,
	 * does not use.
	 */
	public static final int WMI_FAILURE = 4;
	
	/* BIOS Mode Types*/
	public static final int LEGACY_BIOS_MODE = 1;
	
	public static final int UEFI_BIOS_MODE = 2;

	/* GPO Compatibility Status*/
	public static final int GPO_COMPATIBLE = 1;

	public static final int GPO_INCOMPATIBLE = 2;
	
	public static final String BITLOCKER_INCOMPATIBILITY_REPORT_VIEW = "EncryptionPrerequisitesIncompatibilityReportView";
	
	public static final String BIOS_MODE_INCOMPATIBILITY_REPORT_VIEW = "BIOSModeIncompatibilityReportView";
	
	/**
	 * Filter values differ from the status codes: BitLocker disabled is filtered with "0" although
	 * BLM_DISABLED is 2, and TPM incompatible with "3" although TPM_INCOMPATIBLE is 2, so a status
	 * number must be translated before it is used as a filter value.
	 */
	public static final String FILTER_VALUE_BITLOCKER_DISABLED = "0";

	public static final String FILTER_VALUE_BITLOCKER_UNAVAILABLE = "1";
	
	public static final String FILTER_VALUE_WMI_FAILED = "2";

	public static final String FILTER_VALUE_TPM_INCOMPATIBLE = "3";
	
	public static final String FILTER_VALUE_GPO_INCOMPATIBLE = "4";
	
	public static final String BLM_REPORT_USAGE_TASK = "BitlockerMeTrackTask";
	
	/**
	 * Holds the same view name as BITLOCKER_INCOMPATIBILITY_REPORT_VIEW, so changing one without
	 * the other makes them point at different views.
	 */
	public static final String BLM_ENCRYPTION_FAILED_VIEW = "EncryptionPrerequisitesIncompatibilityReportView";
	
	/**
	 * These computer codes are not contiguous (-1, 0, 61, 62), so none can be derived from another
	 * by arithmetic.
	 */
	public static final int REMOVED_COMPUTER = -1;
	
	public static final int SECURITY_ADDON_UNMANAGED_COMPUTER = 0;
	
	public static final int MANAGED_COMPUTER = 61;
	
	public static final int UNMANAGED_COMPUTER = 62;
	
	// Encryption Pre-requisites Failure Filter Code
	public static final String BITLOCKER_UNAVAILABLE = "bitlocker_unavailable";
	
	/**
	 * These string failure codes are separate from the numeric FILTER_VALUE_ strings above,
	 * although both sets name some of the same failures.
	 */
	public static final String BITLOCKER_INCOMPATIBILITY = "bitlocker_incompatible";
	
	public static final String BITLOCKER_DISABLED = "bitlocker_disabled";
	
	public static final String WMI_FAILED = "wmi_failed";
	
	public static final String TPM_OWNERSHIP = "tpm_ownership";

	public static final String GPO_INCOMPATIBILITY = "gpo_incompatible";

	public static final String BIOS_INCOMPATIBILITY = "bios_mode_incompatible";
	
	public static final int CONFIG_BITLOCKER = 1020;
	
	// Meta Key
	public static final String BLM_ALL_REC_KEY_META_KEY = "blm_all_rec_key";
	
	public static final String RETAIN_RECOVERYKEY_DAYS = "RETAIN_RECOVERYKEY_DAYS";
	
	public static final String RETAIN_RECOVERYKEY_ENABLED = "RETAIN_RECOVERYKEY_ENABLED";
}
