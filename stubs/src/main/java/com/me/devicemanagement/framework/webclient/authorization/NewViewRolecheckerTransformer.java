/* Stand-in of the server's NewViewRolecheckerTransformer: base cell transformer of web-client views (renders the raw value as VALUE; every column renderable). */
package com.me.devicemanagement.framework.webclient.authorization;

import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

public class NewViewRolecheckerTransformer {
    public NewViewRolecheckerTransformer() {
    }

    @SuppressWarnings("unchecked")
    public void renderCell(TransformerContext tableContext) throws Exception {
        HashMap attributes = tableContext.getRenderedAttributes();
        if (attributes != null) {
            Object value = tableContext.getPropertyValue();
            attributes.put("VALUE", value == null ? "" : value);
        }
    }

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }

    /** Stand-in member: lets the view layer ask checkIfColumnRendererable from outside the package. */
    public boolean isColumnRenderable(TransformerContext tableContext) throws Exception {
        return checkIfColumnRendererable(tableContext);
    }
}
