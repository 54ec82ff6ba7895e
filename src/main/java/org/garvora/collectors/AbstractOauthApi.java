/*
 * Caches the header produced by the OAuth token supplier and serves it to getObject. A new header
 * is fetched only when none is held or when the last request failed with 401 or 403.
 */
package org.garvora.collectors;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;

import org.garvora.KosCollectorLogMessageHandler;

/**
 * An API whose requests carry an OAuth token. The token supplier is called by authenticate and
 * again whenever a request fails with an authorization error; otherwise the stored header is
 * reused.
 */
public abstract class AbstractOauthApi extends AbstractApi {

    /**
     * Null until authenticate runs, and null again whenever the supplier returns null, so the next
     * request authenticates anew.
     */
    private String authenticationToken;

    protected AbstractOauthApi(Client client, Consumer<ApiHealthCheck> healthCheckConsumer, int maxRetries, long retryDelay,
                               KosCollectorLogMessageHandler logMessageHandler) {
        super(client, healthCheckConsumer, maxRetries, retryDelay, logMessageHandler);
    }

    /**
     * Supplies the Authorization header value, or null when authentication fails.
     */
    protected abstract Supplier<String> getAuthenticationTokenSupplier();

    /**
     * Fetches a new token and returns its header value, or null.
     */
    public String authenticate() {
        authenticationToken = getAuthenticationTokenSupplier().get();
        return authenticationToken;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @Override
    protected String getAuthorizationHeader(Supplier<String> authHeaderSupplier, boolean renew) {
        // Compared by identity: only the exact instance that getAuthenticationTokenSupplier
        // returns uses the cache, so caching applies only if a subclass returns the same supplier
        // every time. Any other supplier gets the base behavior.
        if (authHeaderSupplier != getAuthenticationTokenSupplier()) {
            return super.getAuthorizationHeader(authHeaderSupplier, renew);
        }
        return renew || authenticationToken == null ? authenticate() : authenticationToken;
    }
}
