/* Stand-in of the server's shared SMP layer: a custom group in REST answers. */
package com.me.smp.common.api.v1.model;

public class CustomGroupBean {
    private Long resourceID;
    private String name;
    private Integer cgCategory;
    private Boolean targetComputable;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

    public Boolean getTargetComputable() {
        return targetComputable;
    }

    public void setTargetComputable(Boolean targetComputable) {
        this.targetComputable = targetComputable;
    }
}
