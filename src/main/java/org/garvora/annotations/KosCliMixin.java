/*
 * Run-time marker on picocli mixin classes, read to decide which collector commands receive the
 * mixin.
 */
package org.garvora.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a picocli mixin that is added to collector commands. An empty appliesToCollectors means
 * every command; otherwise only commands assignable to one of the listed classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KosCliMixin {
    /**
     * Matched by assignability, so listing a base command class covers all of its subclasses.
     */
    Class<?>[] appliesToCollectors() default {};
}
