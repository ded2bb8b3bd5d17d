/*
 * Kept at run time, so the long hash on an instrumented method or constructor can be read by
 * reflection.
 */
package com.raldavio.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The hash of an instrumented method or constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodMetadata {
    long method();
}
