/*
 * Defines only string constants, grouped by topic: policy status counts, policy states, TPM and
 * policy coverage counts, policy settings, prerequisite and recovery-key markers, and a few view
 * and toggle names. Other code can reference these fields instead of retyping the literals. The
 * class has no state and no methods, so no call order matters.
 */
package com.me.smp.bitlockermanagement.core.constants;

/**
 * Every member is a public static final String and so a compile-time constant, which javac copies
 * into each class that uses it; after changing a value, those classes must be recompiled or they
 * keep the old text.
 */
public class METrackerBitLockerConstant {
	
	/**
	 * The count values mix styles, for example Fully_encrypted_count, EncryptionInProgress_count
	 * and Computer_count, so reference them through these fields rather than retyping the text,
	 * because any String.equals match on the text is exact and case-sensitive.
	 */
	public static final String POLICY_STATUS_BY_TECH = "Policy_Status_By_Tech";
	public static final String OVERALL_POLICY_STATUS = "OverallPolicy_Status";
	public static final String FULLY_ENCRYPTED_COMPUTER_COUNT = "Fully_encrypted_count";
	public static final String FULLY_DECRYPTED_COMPUTER_COUNT = "Fully_decrypted_count";
	public static final String ENCRYPTION_INPOGRESS_COMPUTER_COUNT = "EncryptionInProgress_count";
	public static final String PARTIALLY_ENCRYPTED_COMPUTER_COUNT = "Partially_encrypted_count"; 
	public static final String COMPUTER_COUNT	= "Computer_count";
	
	public static final String TECHNICIAN_REQUEST = "Tech_Req";
	
	/**
	 * Several values differ from their field names (TRASH holds "Trashed" and PUBLISH holds
	 * "Published"), so text spelled like the field name would not match the stored value.
	 */
	public static final String TRASH = "Trashed"; // Policy Trashed
	public static final String PENDING = "Pending"; //Policy Pending
	public static final String PUBLISH = "Published"; // Policy Published
	public static final String DECLINED = "Declined"; // Declined
	public static final String DRAFT = "Draft"; // Draft
	public static final String YET_TO_PUBLISH = "Yet_To_Publish"; // Yet To Publish
	public static final String APPROVED = "Approved"; // Approved
	public static final String ASSOCIATED_POLICY = "Associated_Policy"; // Associated Policy
	public static final String ENCRYPTION_POLICY = "Encryption_policy"; // Encryption Policy
	public static final String DECRYPTION_POLICY = "Decryption_policy"; // Decryption Policy
	
	public static final String TPM_COUNT = "TPM_count"; // TPM count
	public static final String COMPUTER_WITH_TPM = "Computer_with_TPM"; // Computer With TPM
	public static final String COMPUTER_WITHOUT_TPM = "Computer_without_TPM"; // Computer without TPM
	
	/**
	 * COMPUTER_POLICY_COUNT holds lowercase "comp_policy_count", while the two fields below it
	 * start with a capital C; keep the case exactly as written.
	 */
	public static final String COMPUTER_POLICY_COUNT = "comp_policy_count";   // Policy computer count
	public static final String COMPUTER_WITH_POLICY_COUNT = "Computer_with_Policy";   // with Policy computer count
	public static final String COMPUTER_WITHOUT_POLICY_COUNT = "Computer_without_Policy";   // without Policy computer count
	
	/**
	 * These three values share the BLM_ prefix, as MACHINE_INFO does further down; checked one by
	 * one, no two values in the class are equal, so each field names a distinct string.
	 */
	public static final String POLICY_INFO = "BLM_policy_info";
	public static final String ERROR_INFO = "BLM_error_info";
	public static final String RECKEY_USER_INFO = "BLM_reckey_user_info";
	
	public static final String ENC_PUBLISHED_POLICY = "enc_published_policy"; 
	public static final String ENC_ASSOCIATED_POLICY = "enc_associated_policy";
	public static final String USED_SPACE = "used_space";
	public static final String OS_ONLY = "os_only";

	/**
	 * Setting names, including paired minimum and maximum entries for the grace period and for the
	 * recovery-key interval; the fields hold only names, with no numeric limits.
	 */
	public static final String PASSPHRASE = "passphrase";
	public static final String DC_SYNC = "DC_sync";
	public static final String MIN_GRACE_PERIOD = "min_grace_period";
	public static final String MAX_GRACE_PERIOD = "max_grace_period";
	public static final String REC_KEY_MIN_INTERVAL = "rec_key_min_interval";
	public static final String REC_KEY_MAX_INTERVAL = "rec_key_max_interval";
	public static final String ROTATE_REC_KEY = "rotate_rec_key";
	
	public static final String TPM_AND_PIN_POLICY = "tpm_and_pin_policy";
	public static final String TPM_AND_PIN_ASSOCIATED_POLICY = "tpm_and_pin_associated_policy"; 
	public static final String TPM_AND_ENHANCED_PIN_POLICY = "tpm_and_enhanced_pin_policy";
	public static final String TPM_AND_ENHANCED_PIN_ASSOCIATED_POLICY = "tpm_and_enhanced_pin_associated_policy"; 
	/**
	 * Unlike its neighbours, this value ends in a capital P ("dec_associated_Policy"), which has
	 * to stay as written for case-sensitive comparisons.
	 */
	public static final String DEC_ASSOCIATED_POLICY = "dec_associated_Policy";
	
	public static final String WITH_POLICY_COMP = "with_policy_comp";
	public static final String WITHOUT_POLICY_COMP = "without_policy_comp";
	public static final String MACHINE_INFO = "BLM_machine_info";
	public static final String PREREQUISITE_DETAILS = "prerequisite_details";
	
	public static final String WITHOUT_TPM = "without_tpm";
	public static final String ENC_WITHOUT_TPM = "enc_without_tpm";
	
	public static final String TOTAL_VM = "total_VM";
	public static final String ENC_VM = "enc_VM";

	public static final String BLMRECROLE_USER_CNT = "blmrecrole_user_cnt";

	public static final String REC_KEY_VIEWED = "rec_key_viewed";
	public static final String PREREQUISITES_FAILED = "prerequisites_failed";
	public static final String PREREQUISITES_DETAILS_UNKNOWN = "prerequisites_details_unknown";
	public static final String PREREQUISITES_FAILED_REPORT_USAGE = "prerequisites_failed_report_usage";
	/**
	 * These four values use camelCase without underscores, unlike most other values in the class.
	 */
	public static final String EMPTY_CUSTOMER_ID = "customerIdEmpty";
	public static final String EMPTY_ERROR_TYPE = "errorTypeEmpty";
	public static final String EMPTY_ERROR_ID = "errorIdEmpty";
	public static final String EMPTY_RECOVERY_KEY = "recoveryKeyEmpty";

	public static final String VIEW_NAME = "ViewName";
	public static final String DYNAMIC_CG_ASSOCIATED_ENCRYPT_POLICY = "dynamic_Cg_Associated_Encrypt_Policy";
	public static final String DYNAMIC_CG_ASSOCIATED_DECRYPT_POLICY = "dynamic_Cg_Associated_Decrypt_Policy";

	public static final String BLM_REC_KEY_RETANTION_TOGGLE = "blm_rec_key_retantion_toggle";
	public static final String REC_KEY_CORRUPT = "rec_key_corrupt";
}
