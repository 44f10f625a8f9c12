package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark method as json-rpc api method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JRPCMethod {
    /**
     * These are the JavaScript parameter names, in order; the generator appends callback after
     * them.
     */
    String[] description() default {};
}
