// Stand-in for the host's marker of customer-bound endpoints; the host's filter refuses requireCustomerID endpoints without a customer.
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface CustomerSegmented {

	boolean requireCustomerID() default false;
}
