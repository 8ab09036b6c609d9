/* Stand-in of the server's DCAPIException: a REST API error carrying its HTTP status, error code and message. */
package com.me.dc.common.api.utils;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import java.text.MessageFormat;
import javax.ws.rs.core.Response;

public class DCAPIException extends Exception {
    private final Response.Status status;
    private final Long errorCode;

    public DCAPIException(Long errorCode, String message) {
        this(statusOf(errorCode), errorCode, message, null);
    }

    public DCAPIException(Long errorCode, String message, String[] args) {
        this(statusOf(errorCode), errorCode, message, args);
    }

    public DCAPIException(Response.Status status, Long errorCode, String message) {
        this(status, errorCode, message, null);
    }

    public DCAPIException(Response.Status status, long errorCode, String message, String[] args) {
        super(args == null || args.length == 0 ? message : MessageFormat.format(message, (Object[]) args));
        this.status = status;
        this.errorCode = errorCode;
    }

    /** HTTP status of a code given without one; a code that is itself an HTTP status stands for it. */
    static Response.Status statusOf(Long code) {
        if (code == null) return Response.Status.INTERNAL_SERVER_ERROR;
        if (code >= 100 && code < 600 && Response.Status.fromStatusCode(code.intValue()) != null) {
            return Response.Status.fromStatusCode(code.intValue());
        }
        if (code.equals(DCAPIErrorCodes.NO_CONTENT)) return Response.Status.NO_CONTENT;
        if (code.equals(DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE)) return Response.Status.NOT_FOUND;
        if (code.equals(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE) || code.equals(DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE)) return Response.Status.FORBIDDEN;
        if (code.equals(DCAPIErrorCodes.UAC_AUTHENTICATION_FAILED)) return Response.Status.UNAUTHORIZED;
        if (code.equals(DCAPIErrorCodes.INTERNAL_ERROR)) return Response.Status.INTERNAL_SERVER_ERROR;
        return Response.Status.BAD_REQUEST;
    }

    public Response.Status getStatus() {
        return status;
    }

    /** The JAX-RS answer for this error: its status and {"error_code", "error_description"}. */
    public Response toResponse() {
        org.json.JSONObject body = new org.json.JSONObject();
        body.put("error_code", String.valueOf(errorCode));
        body.put("error_description", getMessage());
        return Response.status(status).entity(body.toString()).type("application/json").build();
    }
}
