/*
 * Renders availability, component status and prerequisite status cells of managed-system views as
 * localized text. renderCell lets the superclass render first, then picks a branch by column alias
 * and overwrites the "VALUE" attribute. For prerequisite results it also adds "PREFIX_TEXT" and a
 * status CSS class. Null and unrecognised values show an unknown label, columns without a branch
 * keep the superclass output, and an exception anywhere leaves "--".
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

public class BLMManagedSystemTransformer extends NewViewRolecheckerTransformer {

    private static String sourceClass = BLMManagedSystemTransformer.class.getName();
    private static Logger logger = Logger.getLogger("WebClientLogger");

    public void renderCell(TransformerContext tableContext){

        String sourceMethod = "renderCell";
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        logger.log(Level.INFO,"{0} : {1} :: Entered into BLMManagedSystemTransformer.renderCell() for the viewName: {2} and displayColumn: {3}",
                new Object[]{sourceClass, sourceMethod, viewName, displayColumn});

        try {
            super.renderCell(tableContext);
            String columnAlias = tableContext.getPropertyName();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object presentValue = tableContext.getPropertyValue();
            logger.log(Level.INFO,"{0} : {1} :: Entered into BLMManagedSystemTransformer.renderCell() for the viewName:  {2}", new Object[]{sourceClass, sourceMethod, columnAlias});
            // This alias is matched case-sensitively, unlike the two aliases below.
            if(columnAlias.equals("BLMResourceDetail.IS_AVAILABLE")){
                if (presentValue != null) {
                    // The cast expects a Boolean: true shows available, false shows unavailable.
                    if((Boolean)presentValue){
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.AVAILABLE"));
                    }
                    else{
                        columnProperties.put("VALUE", I18N.getMsg("blm.unavailable"));
                    }
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
            else if(columnAlias.equalsIgnoreCase("BLM_STATUS")){
                // Reads the row's associated UES_STATUS value, not this cell's own value. It is
                // parsed from its string form, and a missing value counts as 0. Only 1 shows
                // "enabled"; 0 or 2, for example, shows "yet to enable".
                int componentStatus = tableContext.getAssociatedPropertyValue("UES_STATUS") != null ?Integer.parseInt(tableContext.getAssociatedPropertyValue("UES_STATUS").toString()) : 0;
                if(componentStatus == 1) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.security_addon.component.enabled"));
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.security_addon.component.yet_to_enable"));
                }
            }
            else if(columnAlias.equalsIgnoreCase("BLMResourceDetailsExt.PREREQUISITE_STATUS")){
                if(presentValue != null){
                    // Success and failure show an empty VALUE, with the text moved to PREFIX_TEXT
                    // and a matching status CSS class. Any other code shows the unknown label as
                    // plain text.
                    switch ((Integer) presentValue) {
                        case BLMConstants.COMPATIBLE:
                            columnProperties.put("VALUE", "");
                            columnProperties.put("PREFIX_TEXT", I18N.getMsg("dc.common.SUCCESS"));
                            columnProperties.put("PREFIX_TEXT_CSS", "smp-status--success");
                            break;
                        case BLMConstants.INCOMPATIBLE:
                            columnProperties.put("VALUE", "");
                            columnProperties.put("PREFIX_TEXT", I18N.getMsg("blm.status.failed"));
                            columnProperties.put("PREFIX_TEXT_CSS", "smp-status--failed");
                            break;
                        default:
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                            break;
                    }
                }
                else{
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.UNKNOWN"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + ":: Exception occured while rendering cell value for BLMManagedSystemTransformer: " + viewName, e);
            // Fetched again here because the earlier local exists only inside the try block.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

}
