/* Stand-in of the server's SecurityUtil: normalized request URI. */
package com.me.devicemanagement.framework.server.util;

import java.net.URI;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        try {
            return URI.create(uri).normalize().getPath();
        } catch (Exception e) {
            return uri;
        }
    }
}
