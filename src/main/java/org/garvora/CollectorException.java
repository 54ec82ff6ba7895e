/*
 * Keeps the message, and in the two-argument form the cause, so the wrapped stack trace is
 * preserved.
 */
package org.garvora;

/**
 * Unchecked failure of a collector or of one of its command's steps.
 */
public class CollectorException extends RuntimeException {

    public CollectorException(String message) {
        super(message);
    }

    public CollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
