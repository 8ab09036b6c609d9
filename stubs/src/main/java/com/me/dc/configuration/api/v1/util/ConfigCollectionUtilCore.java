/* Stand-in of the server's ConfigCollectionUtilCore: reads the API version from a request's content type. */
package com.me.dc.configuration.api.v1.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ws.rs.container.ContainerRequestContext;

public class ConfigCollectionUtilCore {
    private static final ConfigCollectionUtilCore INSTANCE = new ConfigCollectionUtilCore();
    private static final Pattern VERSION = Pattern.compile("\\.(v\\d+)(\\+|$|;)");

    public static ConfigCollectionUtilCore getInstance() {
        return INSTANCE;
    }

    /** "application/x.y.v2+json" -> "v2"; "v1" when the content type names no version. */
    public String getMimeVersionFromContentType(ContainerRequestContext requestContext) {
        String type = requestContext == null ? null : requestContext.getHeaderString("Content-Type");
        if (type != null) {
            Matcher m = VERSION.matcher(type);
            if (m.find()) return m.group(1);
        }
        return "v1";
    }
}
