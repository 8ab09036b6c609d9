/*
 * Decides which columns of the BitLocker views a user may see. The decision uses the
 * DataEncryption_Admin and DataEncryption_Write roles, the view name and whether the request is an
 * export.
 */
package com.me.smp.bitlockermanagement.core.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;

import javax.servlet.http.HttpServletRequest;

public class BLMRoleTransformer extends NewViewRolecheckerTransformer {

    /**
     * Checks run in order, and the export exclusion comes first, even for admins. Admins then see
     * every column. Other users never see CHECKBOX in the two policy list views. They see
     * STATUS_ACTION only in BitLockerPolicyListView and only with the write role, and every other
     * column defers to the superclass check.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext vc = tableContext.getViewContext();
        String viewName = vc.getUniqueId();
        HttpServletRequest request=vc.getRequest();

        Boolean isAdmin = request.isUserInRole("DataEncryption_Admin");
        Boolean isWrite = request.isUserInRole("DataEncryption_Write");

        // A missing parameter, or any value other than "true" in any letter case, counts as a
        // normal page render.
        String isExport = request.getParameter("isExport");

        String columnAlias = tableContext.getPropertyName();

        // Selection and action columns are never part of an export
        if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias != null) && (columnAlias.equals("CHECKBOX")|| columnAlias.equals("STATUS_ACTION")))
            return false;

        if(isAdmin) {
            return true;
        }

       else if(columnAlias.equalsIgnoreCase("CHECKBOX") && (viewName.equalsIgnoreCase("BitLockerPolicyListView") || viewName.equalsIgnoreCase("BitLockerPolicyTrashListView"))) {
            return false;
        }

        else if(columnAlias.equalsIgnoreCase("STATUS_ACTION") && viewName.equalsIgnoreCase("BitLockerPolicyListView")) {
            if(isWrite) {
                return true;
            }
            else {
                return false;
            }

        }

        else if(columnAlias.equalsIgnoreCase("STATUS_ACTION")) {
            return false;
        }

	else {
	    return super.checkIfColumnRendererable(tableContext);
        }

    }
}
