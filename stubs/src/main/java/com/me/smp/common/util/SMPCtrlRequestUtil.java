/* Stand-in of the server's shared SMP layer: customer and user of a REST request. */
package com.me.smp.common.util;

import com.me.dc.uac.api.v1.model.DCUser;

import javax.ws.rs.container.ContainerRequestContext;
import java.security.Principal;

public class SMPCtrlRequestUtil {
    private static final SMPCtrlRequestUtil INSTANCE = new SMPCtrlRequestUtil();

    public static SMPCtrlRequestUtil getInstance() {
        return INSTANCE;
    }

    /** The request's customer (one customer, not MSP: the current customer). */
    public Long getCustomerIdFromReq(ContainerRequestContext requestContext) {
        return SMPDB.customerId();
    }

    /** The request's signed-in user (the security context's principal), or null. */
    public DCUser getUser(ContainerRequestContext requestContext) {
        Principal principal = requestContext == null || requestContext.getSecurityContext() == null ? null : requestContext.getSecurityContext().getUserPrincipal();
        return principal instanceof DCUser ? (DCUser) principal : null;
    }
}
