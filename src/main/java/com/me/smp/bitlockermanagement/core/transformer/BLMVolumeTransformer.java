/*
 * Formats BitLocker volume cells. The persistent volume id has its braces stripped and long ids
 * are trimmed for hover display, and the version number is shown as a decimal. Empty values become
 * "--" or "None". Other aliases keep the parent's output, and exceptions are only logged.
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transformer for BLM volume columns
 */
public class BLMVolumeTransformer extends NewViewRolecheckerTransformer {
	
	private Logger logger = Logger.getLogger("WebClientLogger");
	private static String sourceClass = BLMVolumeTransformer.class.getName();

	@Override
	public void renderCell(TransformerContext tableContext) {

		String sourceMethod = "renderCell";
		String columnAlias = null;
		try {
			super.renderCell(tableContext);

			columnAlias = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object presentValue = tableContext.getPropertyValue();
			
			logger.log(Level.INFO, "{0} : {1} :: Entered into BLMVolumeTransformer.renderCell() for the viewName: {2}",
					new Object[]{sourceClass, sourceMethod, columnAlias});

			 
			
			if(columnAlias.equals("BitLockerStatus.PERSISTENT_VOLUME_ID")) {
				if(presentValue!=null && !presentValue.equals("")) {
					String value = presentValue.toString();
					// Every brace is removed, not just the outer pair; for example, "{AB-12}"
					// becomes "AB-12".
					columnProperties.put("VALUE", value.replace("{", "").replace("}", ""));
					// Ids longer than 25 characters show the first 25 plus "...", with the full id
					// kept in ACTUAL_VALUE for the mouse-over.
					if(String.valueOf(columnProperties.get("VALUE")).length()>25){
						columnProperties.put("TRIMMED_VALUE",String.valueOf(columnProperties.get("VALUE")).substring(0, 25)+"...");
						columnProperties.put("ACTUAL_VALUE",columnProperties.get("VALUE"));
						columnProperties.put("MESSAGE_DISPLAYER","showMessageOnTextMouseOver");
					}
				}
				else {
					columnProperties.put("VALUE", "--");
				}	
	        	  
			}
			
			else if(columnAlias.equals("BitLockerStatus.VERSION")) {
				// equals(0) matches only an Integer zero, so null, an empty string and that zero
				// all show "None".
				if(presentValue!=null && !presentValue.equals("") && !presentValue.equals(0)) {
					Integer value = Integer.parseInt(presentValue+"");
					// Adding 0.0 widens the int to a double, so version 2 is stored as 2.0. A
					// non-numeric value throws, and VALUE keeps the parent's rendering.
					columnProperties.put("VALUE", value+0.0);
				}
				else {
					columnProperties.put("VALUE", "None");
				}	
	        	  
			}
			
		}catch(Exception e) {
			
			logger.log(Level.SEVERE, sourceClass+" : " + sourceMethod +":: Exception while using transformer for the column name: "+columnAlias, e);
		}

	}
	
}
