/*
 * Kept at run time so it can be read by reflection. Each instrumented class carries two long
 * hashes and a flag for whether it is the app's own code.
 */
package com.raldavio.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on each instrumented class: its own hash, the hash of the container that hooks name, and
 * whether it is the app's own code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassMetadata {
    long clazz();

    long container();

    boolean user();
}
