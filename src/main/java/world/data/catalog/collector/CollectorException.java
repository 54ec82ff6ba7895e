/*
 * Subclass of the library's CollectorException, so any handler that catches the parent type also
 * catches this one.
 */
package world.data.catalog.collector;

/**
 * Unchecked failure of the command line around a collector.
 */
public class CollectorException extends org.garvora.CollectorException {

    public CollectorException(String message) {
        super(message);
    }

    public CollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
