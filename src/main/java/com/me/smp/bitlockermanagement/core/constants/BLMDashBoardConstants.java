/*
 * Holds the string identifiers of BitLocker dashboard cards and charts. Near-identical pairs such
 * as ENCRYPTION_STATUS and ENCRYPTION_STATUS_BLM, or the two TPM donut names, hold different
 * values (encryption_status versus encryption_status_blm), so each pair names two separate
 * widgets.
 */
package com.me.smp.bitlockermanagement.core.constants;

public class BLMDashBoardConstants {
	
	public static final String CARD_NAME_ENC_PARTIAL_COMPUTERS_COUNT = "encrypted_partial";
	
	public static final String CARD_NAME_INPROGRESS_UNENC_COMPUTERS_COUNT = "in_progress_unencrypted";
	
	public static final String COMPUTER_WITH_WITHOUT_POLICY_SEMIDONUT ="computer_with_without_policy";
	
	public static final String COMPUTER_WITH_WITHOUT_TPM_DONUT = "computer_with_without_tpm";
	
	public static final String COMPUTER_WITH_WITHOUT_TPM_BLM_DONUT = "computer_with_without_tpm_blm";
	
	public static final String AVAILABLE_AUTHENTICATION_METHOD_TPM_DONUT = "authentication_method";

	public static final String DRIVE_ENCRYPTION_METHOD_DONUT = "encryption_method";
	
	public static final String ENCRYPTION_STATUS = "encryption_status";
	
	public static final String ENCRYPTION_STATUS_BLM = "encryption_status_blm";
	
	public static final String ENCRYPTION_SUMMARY_CARD = "encryption_summary";
	
	public static final String PREREQUISITE_CATEGORIES = "prerequisite_categories";

}
