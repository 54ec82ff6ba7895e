/*
 * Unchecked error for failed catalog API calls, with an optional cause; the dwcc error handler
 * prints it as one line without a stack trace.
 */
package world.data.catalog.api;

/**
 * A failed call to the catalog API. Unchecked, so callers may log and rethrow it.
 */
public class CatalogApiException extends RuntimeException {

    public CatalogApiException(String message) {
        super(message);
    }

    public CatalogApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
