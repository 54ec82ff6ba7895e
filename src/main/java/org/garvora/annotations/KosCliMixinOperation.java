/*
 * Run-time marker on mixin methods that gives the phase they run in and their order within that
 * phase.
 */
package org.garvora.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument mixin method that runs before or after collection. Operations of one phase
 * run in ascending priority.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KosCliMixinOperation {

    /**
     * Required, with no default, so every marked method must name its phase.
     */
    CollectionPhase executeAt();

    int priority() default 0;

    enum CollectionPhase {
        PRE_COLLECTION,
        POST_COLLECTION
    }
}
