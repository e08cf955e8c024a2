/*
 * Marks a handler's method that the library's entry runs every milliseconds while the handler is
 * added.
 */
package com.welrerio.hagallbjarkan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PeriodCheck {
    long milliseconds();
}
