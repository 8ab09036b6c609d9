/*
 * Renders device prerequisite columns (BIOS mode, TPM status, OS BitLocker support and Group
 * Policy support) as localized text. renderCell lets the superclass render first, then picks a
 * branch by column alias and maps the integer code to an I18N message stored in "VALUE". A null
 * value shows the unknown label in every branch. Unrecognised codes show unknown for BIOS and TPM,
 * unavailable for OS support and "Yes" for GPO support. Other columns keep the superclass output,
 * and an exception leaves "--".
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.smp.bitlockermanagement.core.constants.BLMConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BLMPrerequisitesTransformer extends NewViewRolecheckerTransformer {

    private static String sourceClass = BLMPrerequisitesTransformer.class.getName();
    private static Logger logger = Logger.getLogger("WebClientLogger");

    public void renderCell(TransformerContext tableContext){

        String sourceMethod = "renderCell";
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        // logp takes the source class and method names explicitly, so the log record does not
        // infer them from the call stack.
        logger.logp(Level.INFO,sourceClass,sourceMethod,"Entered into BLMPrerequisiteTransformer.renderCell() for the viewName:" + viewName + "and displayColumn:" + displayColumn);

        try {
            super.renderCell(tableContext);
            String columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            logger.logp(Level.INFO,sourceClass,sourceMethod,"Entered into BLMPrerequisiteTransformer.renderCell() for the viewName: " + columnAlias);
            // Each branch casts the value to Integer; a value of another type throws
            // ClassCastException and ends in the catch's "--".
            if(columnAlias.equalsIgnoreCase("BLMResourceDetailsExt.BIOS_TYPE")){
                if(presentValue!=null){
                    switch((Integer)presentValue){
                        case BLMConstants.LEGACY_BIOS_MODE:
                            columnProperties.put("VALUE", I18N.getMsg("blm.bios.legacy"));
                            break;
                        case BLMConstants.UEFI_BIOS_MODE:
                            columnProperties.put("VALUE", I18N.getMsg("blm.bios.UEFI"));
                            break;
                        default:
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                    }
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
            else if(columnAlias.equals("BLMResourceDetailsExt.TPM_STATUS")){
                if(presentValue!=null){
                    switch((Integer)presentValue){
                        // Three TPM codes are mapped: available, not ready for the incompatible
                        // code, and unavailable. Any other code shows unknown.
                        case BLMConstants.TPM_AVAILABLE:
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.AVAILABLE"));
                            break;
                        case BLMConstants.TPM_INCOMPATIBLE:
                            columnProperties.put("VALUE", I18N.getMsg("blm.status.not_ready"));
                            break;
                        case BLMConstants.TPM_UNAVAILABLE:
                            columnProperties.put("VALUE", I18N.getMsg("blm.unavailable"));
                            break;
                        default:
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                    }
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
            else if(columnAlias.equalsIgnoreCase("BLMResourceDetailsExt.OS_SUPPORT")){
                if(presentValue!=null){
                    switch((Integer)presentValue){
                        case BLMConstants.BLM_AVAILABLE:
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.AVAILABLE"));
                            break;
                        case BLMConstants.BLM_DISABLED:
                            columnProperties.put("VALUE", I18N.getMsg("blm.status.disabled"));
                            break;
                        case BLMConstants.WMI_FAILURE:
                            columnProperties.put("VALUE", I18N.getMsg("blm.status.wmi_failure"));
                            break;
                        // Unlike the other switches, an unrecognised OS support code shows
                        // "unavailable" rather than unknown.
                        default:
                            columnProperties.put("VALUE", I18N.getMsg("blm.unavailable"));

                    }
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
            else if(columnAlias.equalsIgnoreCase("BLMResourceDetailsExt.GPO_SUPPORT")){
                if(presentValue!=null){
                    // Only GPO_INCOMPATIBLE maps to "No"; every other non-null code shows "Yes".
                    if((Integer)presentValue==BLMConstants.GPO_INCOMPATIBLE){
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.NO"));
                    }
                    else{
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.YES"));
                    }
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }

        } catch (Exception e) {
            logger.logp(Level.SEVERE,sourceClass,sourceMethod,"Exception occurred while rendering cell value for BLMPrerequisiteTransformer: " + viewName, e);
            // Read again here because the earlier local exists only inside the try block.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

}
