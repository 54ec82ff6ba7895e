/*
 * Joins the failed-check messages with "; " into the exception message, e.g. errors a and b give
 * "a; b". It stores the list it receives, which is readable through the Lombok getter.
 */
package org.garvora;

import java.util.List;

import lombok.Getter;

/**
 * Thrown by validate() of a generated resource; carries one message per failed check.
 */
@Getter
public class KosValidationException extends Exception {

    private final List<String> errors;

    public KosValidationException(List<String> errors) {
        super(String.join("; ", errors));
        this.errors = errors;
    }
}
