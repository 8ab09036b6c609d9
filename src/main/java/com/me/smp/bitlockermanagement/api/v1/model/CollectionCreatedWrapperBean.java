/*
 * Carries the id of a created or updated collection and the resource it belongs to. The deployment
 * test reads collectionID from this body, so the accessor name fixes that JSON key.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Response of the policy collection create/update endpoints.
 */
public class CollectionCreatedWrapperBean {

    private Long collectionID;
    private Long resourceID;

    public Long getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(Long collectionID) {
        this.collectionID = collectionID;
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }
}
