/* Stand-in of the server's SYMClientUtil: request body reader in the request's charset (UTF-8 by default) and the request's login (the current login). */
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {
    private static final SYMClientUtil INSTANCE = new SYMClientUtil();

    public static SYMClientUtil getInstance() {
        return INSTANCE;
    }

    public static Long getLoginId(HttpServletRequest request) {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }

    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) {
        String enc = request.getCharacterEncoding();
        Charset cs = enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc);
        try {
            return new BufferedReader(new InputStreamReader(request.getInputStream(), cs));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
