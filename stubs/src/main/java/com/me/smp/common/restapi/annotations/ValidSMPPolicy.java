/* Stand-in of the server's shared SMP layer: REST check that the path's policyID is a policy of the type (and status) of the customer. */
package com.me.smp.common.restapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidSMPPolicy {
    boolean checkCustomerRel() default false;

    /** Required Policy.STATUS; -1 = any. */
    int policyStatus() default -1;

    String policyType() default "";
}
