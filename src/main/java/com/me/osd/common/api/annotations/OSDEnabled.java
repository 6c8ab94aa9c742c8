package com.me.osd.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource class for the OSD request filter. With checkOSDEnabled set, the class answers
 * only while the OSD module is enabled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OSDEnabled {
	boolean checkOSDEnabled() default true;
}
