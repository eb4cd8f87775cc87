/*
 * Factory methods that give callers an unconfigured pooling connection manager and an Apache
 * client builder preset only with the given default request config. Callers add the rest and
 * build.
 */
package com.draralio.testengine.http;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/** Starting points for the engine's Apache clients; callers tune the pool and handlers. */
public final class DraralioHttpClientBuilder {

    private DraralioHttpClientBuilder() {
    }

    /**
     * Each call returns a new pool; sharing a pool across clients is left to the caller.
     */
    public static PoolingHttpClientConnectionManager createConnectionManager() {
        return new PoolingHttpClientConnectionManager();
    }

    public static HttpClientBuilder createHttpClientBuilder(RequestConfig requestConfig) {
        return HttpClients.custom().setDefaultRequestConfig(requestConfig);
    }
}
