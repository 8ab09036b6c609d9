/* Stand-in of the server's APIRequest: an API view request (its mapping and query parameters). */
package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.util.HashMap;

public class APIRequest {
    private final RequestMapper.Entity.Request request;
    private final HashMap parameters;

    public APIRequest(RequestMapper.Entity.Request request, HashMap parameters) {
        this.request = request;
        this.parameters = parameters == null ? new HashMap() : parameters;
    }

    /** Request for the named view with the given query parameters. */
    public APIRequest(String cvName, HashMap parameters) {
        this(new RequestMapper.Entity.Request(new RequestMapper.Entity.Request.ViewConfiguration(cvName)), parameters);
    }

    public RequestMapper.Entity.Request getRequest() {
        return request;
    }

    public HashMap getParameterList() {
        return parameters;
    }
}
