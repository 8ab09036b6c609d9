/*
 * Converts TPM detail cells into localized text. After the parent renders, the code branches on
 * the column alias and rewrites VALUE for three boolean flags, TPM availability, the manufacturer
 * name and an integer TPM status. Aliases not handled here keep the parent's output. An exception,
 * such as a value that is not the expected Boolean or Integer, is logged, and whatever attributes
 * were set before it stay as they are.
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.bitlockermanagement.api.v1.service.BitLockerBeanUtil;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMTpmTransformer  extends NewViewRolecheckerTransformer{

	
	
	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMTpmTransformer.class.getName();

	@Override
	public void renderCell(TransformerContext tableContext) {

		String sourceMethod = "renderCell";
		String columnAlias = null;
		try {
			super.renderCell(tableContext);

			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();
			
			logger.log(Level.INFO, "{0} : {1} :: Entered into BLMTpmTransformer.renderCell() for the viewName:  {2}",
					new Object[]{sourceClass, sourceMethod, columnAlias});

			// For these three flags a null value leaves the parent's VALUE untouched, unlike
			// IS_AVAILABLE, which shows null as unavailable.
			if(columnAlias.equals("BLMTPMDetail.IS_ENABLED") || columnAlias.equals("BLMTPMDetail.IS_ACTIVATED") || columnAlias.equals("BLMTPMDetail.IS_OWNED") ){
								
					if(presentValue!=null) {
						
						// The value must be a Boolean; any other type throws ClassCastException
						// into the catch.
						if((Boolean)presentValue) {
							columnProperties.put("VALUE", I18N.getMsg("dc.common.YES"));
						}
						else {
							columnProperties.put("VALUE", I18N.getMsg("dc.common.NO"));
						}
					}
				}
			
			else if(columnAlias.equals("BLMTPMDetail.IS_AVAILABLE")){
					
				if(presentValue!=null) {
					
					if((Boolean)presentValue) {
						columnProperties.put("VALUE", I18N.getMsg("dc.common.AVAILABLE"));
					}
					else {
						columnProperties.put("VALUE", I18N.getMsg("blm.unavailable"));
					}
				}
				else {
					columnProperties.put("VALUE", I18N.getMsg("blm.unavailable"));
				}
			}
			else if(columnAlias.equals("BLMTPMDetail.MANUFACTURER_ID_TXT")) {
				if(presentValue!=null) {
					// The vendor name from the associated column and the trimmed short id are both
					// handed over, and the util picks the display name.
					Object manufacturerFullName = tableContext.getAssociatedPropertyValue("BLMTPMVendor.MANUFACTURER_NAME");
					String manufacturerShortName = presentValue.toString().trim();
					columnProperties.put("VALUE", BitLockerBeanUtil.getInstance().getTPMManufacturerName(manufacturerFullName, manufacturerShortName));
					// For example, a 26-character name gets TRIMMED_VALUE set to its first 20
					// characters plus "...", with the full name in ACTUAL_VALUE for the hover
					// message.
					if(String.valueOf(columnProperties.get("VALUE")).length()>20){ //Long names are trimmed for display
						columnProperties.put("TRIMMED_VALUE",String.valueOf(columnProperties.get("VALUE")).substring(0, 20)+"...");
						columnProperties.put("ACTUAL_VALUE",columnProperties.get("VALUE"));
						columnProperties.put("MESSAGE_DISPLAYER","showMessageOnTextMouseOver");
					}
				}
				else {
					columnProperties.put("VALUE", "--");
				}
			}
		
			else if(columnAlias.equals("BLMResourceDetailsExt.TPM_STATUS")) {
				if(presentValue!=null) {
					Integer tpmStatus=(Integer) presentValue;
					// Both the available and the incompatible codes display as Available. Any
					// other code, or a null, shows Unknown.
					if(tpmStatus == BLMConstants.TPM_AVAILABLE || tpmStatus == BLMConstants.TPM_INCOMPATIBLE) {
						columnProperties.put("VALUE", I18N.getMsg("dc.common.AVAILABLE"));
					}
					else if(tpmStatus == BLMConstants.TPM_UNAVAILABLE) {
						columnProperties.put("VALUE", I18N.getMsg("blm.unavailable"));
					}
					else {
					columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
					}
				}
				else {
					columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
				}
				}
			
		}catch(Exception e) {
			
			logger.log(Level.SEVERE, sourceClass+" : " + sourceMethod +":: Exception while using transformer for the column name: "+columnAlias, e);
		}
	
	
	}

}
