/* Stand-in of the server's ConfigCollection: a configuration collection as the REST layer hands it to a config handler. */
package com.me.dc.configuration.api.v1.model;

import java.util.Map;

public class ConfigCollection {
    public Boolean isUserDefTemplate = Boolean.FALSE;
    /** Platform id (Integer; 1 = Windows). */
    public Object platform;
    /** The target as JSON text, e.g. {"cgList":[12]}. */
    public String targetData;

    /** The caller's field map (label, configType, configDetails, retry settings, ...). */
    public Map fields;
    public Integer configId;
    public Long customerId;
    public Long userId;
    /** Set when an existing collection is modified. */
    public Long collectionId;
}
