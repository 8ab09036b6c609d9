/* Stand-in of the server's DCAPIErrorCodes: the error codes of the REST API (their HTTP status is chosen in DCAPIException). */
package com.me.dc.common.api.response;

public class DCAPIErrorCodes {
    public static final Long INCORRECT_REQUEST_DATA = 10001L;
    public static final Long INCORRECT_PATH_PARAM = 10002L;
    public static final Long INVALID_DATA = 10003L;
    public static final Long INVALID_ENTITY = 10004L;
    public static final Long CONFIG_INVALID_INPUT_DATA = 10005L;
    public static final Long CONFIG_TARGET_OUT_OF_SCOPE = 10006L;
    public static final Long RESOURCE_NOT_IN_SCOPE = 10007L;
    public static final Long RESOURCE_NOT_AVAILABLE = 10008L;
    public static final Long UAC_AUTHENTICATION_FAILED = 10009L;
    public static final Long NO_CONTENT = 10010L;
    public static final Long INTERNAL_ERROR = 10500L;
}
