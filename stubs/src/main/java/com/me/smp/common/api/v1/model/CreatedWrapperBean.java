/* Stand-in of the server's shared SMP layer: REST answer carrying the id of what was created or changed. */
package com.me.smp.common.api.v1.model;

public class CreatedWrapperBean {
    private Long iD;

    public Long getiD() {
        return iD;
    }

    public void setiD(Long iD) {
        this.iD = iD;
    }
}
