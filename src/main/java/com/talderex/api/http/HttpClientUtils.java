package com.talderex.api.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Builds the HttpClient that Api uses when it is given none.
 */
public class HttpClientUtils {

    /**
     * The same limit is used for the total and for each route, so requests to one host may take
     * all 20 connections.
     */
    private static final int MAX_CONNECTIONS = 20;

    /**
     * http on port 80 and https on port 443. The connection manager is thread safe, so AsyncTasks
     * of several screens can send requests through the one client at the same time.
     */
    public static DefaultHttpClient getHttpClient() {
        // These params serve both the connection manager and the client, so the limits set below
        // apply to the client that is returned.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // The default of 2 connections per route would make a third simultaneous request to the
        // API host wait.
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only these two schemes are registered, so a URL with any other scheme cannot be opened
        // by this client.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * The agent is stored in the client's own params, so it applies to every later request sent
     * through this client.
     */
    public static void setUserAgent(HttpClient client, String userAgent) {
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    }
}
