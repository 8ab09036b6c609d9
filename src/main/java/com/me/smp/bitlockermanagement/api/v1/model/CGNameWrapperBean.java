/*
 * Wraps a list of custom groups under the property cgroGroupBeanList. The test helper groupIds
 * reads that exact JSON key and each entry's resourceID, so renaming these accessors changes the
 * response the callers parse.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import com.me.smp.common.api.v1.model.CustomGroupBean;
import java.util.List;

/**
 * Response of GET customgroups.
 */
public class CGNameWrapperBean {

    private List<CustomGroupBean> cgroGroupBeanList;

    public List<CustomGroupBean> getCgroGroupBeanList() {
        return cgroGroupBeanList;
    }

    public void setCgroGroupBeanList(List<CustomGroupBean> cgroGroupBeanList) {
        this.cgroGroupBeanList = cgroGroupBeanList;
    }
}
