package com.me.osd.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names where the OSD request filter finds the ids of one resource type (a path parameter, a query
 * parameter or a JSON body field) and whether they must belong to the current customer. An empty
 * name is not looked up. dependencyResource and dependencyResourceLocation are parallel arrays.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OSDValidationContainer.class)
public @interface OSDValidation {
	boolean checkCustomerRel() default true;

	String pathParam() default "";

	String queryParam() default "";

	String payload() default "";

	String resourceType() default "";

	String[] dependencyResource() default {};

	String[] dependencyResourceLocation() default {};
}
