/*
 * Wraps the category list with an overall failed computer count.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.List;

/**
 * Response of GET prerequisite/categories.
 */
public class BLMPrerequisitesWrapperBean {

    /**
     * Stored as given, not computed from the category counts; the bean does not check it against
     * their sum.
     */
    private Long totalPrerequisitesFailedMachineCount;
    /**
     * Top level list only; sub categories live inside each element.
     */
    private List<BLMPrerequisitesBean> blmPrerequisitesBeans;

    public Long getTotalPrerequisitesFailedMachineCount() {
        return totalPrerequisitesFailedMachineCount;
    }

    public void setTotalPrerequisitesFailedMachineCount(Long totalPrerequisitesFailedMachineCount) {
        this.totalPrerequisitesFailedMachineCount = totalPrerequisitesFailedMachineCount;
    }

    public List<BLMPrerequisitesBean> getBlmPrerequisitesBeans() {
        return blmPrerequisitesBeans;
    }

    public void setBlmPrerequisitesBeans(List<BLMPrerequisitesBean> blmPrerequisitesBeans) {
        this.blmPrerequisitesBeans = blmPrerequisitesBeans;
    }
}
