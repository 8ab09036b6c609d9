/* Stand-in of the server's shared SMP layer: REST check that the request's custom group (paramKey, path) is the customer's and in the login's scope. */
package com.me.smp.common.restapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidScopeCGUser {
    boolean checkCustomerRel() default false;

    String moduleName() default "";

    String paramKey() default "groupID";
}
