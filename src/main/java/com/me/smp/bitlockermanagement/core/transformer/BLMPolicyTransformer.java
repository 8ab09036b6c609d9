/*
 * Renders policy list cells: the encryption level and drive scope, which apply only to encrypt
 * policies, the policy action label, and a JSON payload for the policy name column. renderCell
 * reads the row's associated ACTION value to decide whether the level and scope columns apply, and
 * tracks the outcome in a local flag.
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BLMPolicyTransformer extends NewViewRolecheckerTransformer {

	private static String sourceClass = BLMPolicyTransformer.class.getName();
	private Logger logger = Logger.getLogger("WebClientLogger");

	public void renderCell(TransformerContext tableContext) throws Exception {
		String sourceMethod = "renderCell";
		String columnAlias = null;
		Integer policyAction = null;
		// 0 means the column is neither level nor scope; 1 means it is but the action is not
		// encrypt; 2 means it was rendered from its value.
		int flag = 0;
		try {
			logger.log(Level.INFO, "{0} : {1} :: invoked", new Object[] { sourceClass, sourceMethod });
			super.renderCell(tableContext);
			columnAlias = tableContext.getPropertyName();
			policyAction = (Integer) tableContext.getAssociatedPropertyValue("BitLockerMgmtPolicy.ACTION");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();
			if (columnAlias.equals("BitLockerMgmtPolicy.ENCRYPTION_LEVEL")) {
				flag = 1;
				// For example, a level cell in a decrypt policy leaves flag at 1 and shows "--"
				// below. In an encrypt policy flag becomes 2 and the value selects used-space or
				// full-space text.
				if (policyAction == BLMConstants.ENCRYPT) {
					flag = 2;
					if (presentValue != null && presentValue.equals(BLMConstants.USED_SPACE)) {
						columnProperties.put("VALUE", I18N.getMsg("blm.policy.usedencryption"));
					} else if (presentValue != null && presentValue.equals(BLMConstants.FULL_SPACE)) {
						columnProperties.put("VALUE", I18N.getMsg("blm.policy.fullencryption"));
					} else {
						columnProperties.put("VALUE", "--");
					}
				}
			}
			if (columnAlias.equals("BitLockerMgmtPolicy.DRIVE_TYPE")) {
				flag = 1;
				if (policyAction == BLMConstants.ENCRYPT) {
					flag = 2;
					if (presentValue != null && presentValue.equals(BLMConstants.ONLY_OS)) {
						columnProperties.put("VALUE", I18N.getMsg("blm.policy.onlyos"));
					} else if (presentValue != null && presentValue.equals(BLMConstants.FULL_DEVICE)) {
						columnProperties.put("VALUE", I18N.getMsg("blm.policy.fulldevice"));
					} else {
						columnProperties.put("VALUE", "--");
					}
				}
			}
			// Covers both columns above, so non-encrypt policies show "--" instead of the raw
			// stored value.
			if (flag == 1) {
				columnProperties.put("VALUE", "--");
			}
			if(columnAlias.equals("BitLockerMgmtPolicy.ACTION")){
				if (presentValue != null && presentValue.equals(BLMConstants.ENCRYPT)) {
					columnProperties.put("VALUE", I18N.getMsg("blm.encrypion"));
				} else if (presentValue != null && presentValue.equals(BLMConstants.DECRYPT)) {
					columnProperties.put("VALUE", I18N.getMsg("blm.decryption"));
				} else {
					columnProperties.put("VALUE", "--");
				}
			}
			if(columnAlias.equals("BLM_POLICY_NAME"))
			{
				JSONObject jsonObject = new JSONObject();
				// Sets no VALUE, only a PAYLOAD whose isPolicyEmpty is true when the name value is
				// null.
				jsonObject.put("isPolicyEmpty",presentValue==null);
				columnProperties.put("PAYLOAD", jsonObject);
			}

		} catch (Exception ex) {
			// An exception here is only logged and no "--" fallback is written, so the cell keeps
			// whatever was set before the failure.
			logger.log(Level.SEVERE, "{0} : {1} :: Exception occurred while rendering cell : {2} : \n {3}", new Object[] { sourceClass, sourceMethod, columnAlias, ex });
		}
	}
}
