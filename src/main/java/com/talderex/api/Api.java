/*
 * Wraps an Apache HttpClient for a REST service, turning each GET, POST, PUT or DELETE reply into
 * a JSONObject or an ApiError. The constructor installs a request interceptor. It adds every
 * header set through addHeader and, for https requests while a Session is stored for the context,
 * a Bearer token from that session. login and relogin post OAuth2 password and refresh-token
 * grants to the token URL and store the reply with Session.save; from then on the interceptor
 * authorizes https requests. Every verb method passes its response through parseResponse, so
 * status handling lives in one place.
 */
package com.talderex.api;

import android.content.Context;

import com.talderex.api.http.HttpClientUtils;
import com.talderex.api.http.RequestParams;
import com.talderex.model.Session;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * Used to look up the stored Session on each intercepted request and to save new tokens after
     * login or relogin.
     */
    private Context context;
    private HttpClient client;
    /**
     * Headers copied onto every request by the interceptor; filled through addHeader.
     */
    private final Map<String, String> clientHeaderMap;

    // Web Config
    private static final String VERSION = "1.0";
    /**
     * key, secret and redir are sent as client_id, client_secret and redirect_uri in both token
     * grants; key is also added as apikey to non-https GETs.
     */
    private String key;
    private String secret;
    private String redir;
    private static final String API_HOST = "api.talderex.com";
    /**
     * Base host for url(); setApiHost affects only URLs built after the call.
     */
    private String host = API_HOST;
    private static final String API_TOKEN_URL = "https://www.talderex.com/service/auth2/token";
    private String tokenUrl = API_TOKEN_URL;

    private static final String TAG = "Api";

    /**
     * A null client is replaced by the one from HttpClientUtils; either way the user agent is set
     * on it.
     */
    public Api(Context context, String apiKey, String apiSecret,
               String redirectUrl, HttpClient client) {
        this.context = context;
        this.key = apiKey;
        this.secret = apiSecret;
        this.redir = redirectUrl;
        this.client = client;

        if (this.client == null) {
            this.client = HttpClientUtils.getHttpClient();
        }

        HttpClientUtils.setUserAgent(this.client, String.format("douban-android-api/%s", VERSION));
        // 设置 Generic HttpRequestInterceptor 来为所有的 Request 添加 header

        if (this.client instanceof DefaultHttpClient) {
            // Only a DefaultHttpClient takes the interceptor; with any other client neither the
            // added headers nor the Authorization header are sent.
            DefaultHttpClient dc = (DefaultHttpClient) this.client;
            // The interceptor reads clientHeaderMap when each request runs, not when it is
            // registered, so the map assigned at the end of the constructor is in place by the
            // first request.
            dc.addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) {
                    // Add headers
                    for (String header : clientHeaderMap.keySet()) {
                        request.addHeader(header, clientHeaderMap.get(header));
                    }
                    // Add Authorization header if it is https request
                    HttpUriRequest req = null;
                    // The client passes interceptors a wrapper around the caller's request, so the
                    // original is unwrapped to read the URI it was built with; a request that is
                    // not a wrapper gets no Authorization header.
                    if (request instanceof EntityEnclosingRequestWrapper) {
                        req = (HttpUriRequest) ((EntityEnclosingRequestWrapper) request).getOriginal();
                    } else if (request instanceof RequestWrapper) {
                        req = (HttpUriRequest) ((RequestWrapper) request).getOriginal();
                    }
                    if (req != null) {
                        URI u = req.getURI();
                        if (u != null) {
                            String scheme = u.getScheme();
                            Session session = Session.get(Api.this.context);
                            if (scheme != null && scheme.equals("https") && session != null
                                    && !request.containsHeader("Authorization")) {
                                request.addHeader("Authorization", String.format("Bearer %s", session.accessToken));
                            }
                        }
                    }
                }
            });
        }

        clientHeaderMap = new HashMap<String, String>();
    }

    public Api(Context context, String apiKey, String apiSecret, String redirectUrl) {
        this(context, apiKey, apiSecret, redirectUrl, null);
    }

    public HttpClient getHttpClient() {
        return this.client;
    }

    /**
     * The new client is used as given: the constructor's user agent and interceptor are not
     * applied to it.
     */
    public void setHttpClient(HttpClient client) {
        this.client = client;
    }

    public void addHeader(String header, String value) {
        this.clientHeaderMap.put(header, value);
    }

    public void setApiHost(String host) {
        this.host = host;
    }

    public void setOAuth2Url(String url) {
        this.tokenUrl = url;
    }

    /**
     * Password grant. On a reply below 300 whose body parses as JSON, the reply is stored via
     * Session.save and true is returned; a non-JSON body gives false, and a status of 300 or more
     * propagates as ApiError.
     */
    public boolean login(final String name, final String password)
            throws ApiError, IOException {
        RequestParams p = new RequestParams();
        p.put("client_id", this.key);
        p.put("client_secret", this.secret);
        p.put("redirect_uri", this.redir);
        p.put("grant_type", "password");
        p.put("username", name);
        p.put("password", password);
        try {
            JSONObject json = post(tokenUrl, p);
            if (json != null) {
                Session.save(context, json);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean relogin() throws ApiError, IOException{
        Session session = Session.get(context);
        // Without a stored refresh token no request is made and false is returned.
        if (session != null && session.refreshToken != null) {
            RequestParams p = new RequestParams();
            p.put("client_id", this.key);
            p.put("client_secret", this.secret);
            p.put("redirect_uri", this.redir);
            p.put("grant_type", "refresh_token");
            p.put("refresh_token", session.refreshToken);
            try {
                JSONObject json = post(tokenUrl, p);
                if (json != null) {
                    Session.save(context, json);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The entity is buffered so the body can be read once as text; for a status of 300 or more
     * that text goes into the ApiError, e.g. a 404 with body {"code":1001} yields status 404 and
     * code 1001.
     */
    public JSONObject parseResponse(HttpResponse response) throws ApiError, IOException, JSONException {
        HttpEntity entity = null;
        StatusLine status = response.getStatusLine();
        int code = status.getStatusCode();
        HttpEntity temp = response.getEntity();
        if (temp != null) {
            entity = new BufferedHttpEntity(temp);
        }
        // A reply without a body, such as 204, reads as an empty one.
        String body = entity == null ? "" : EntityUtils.toString(entity);
        if (code >= 300) {
            throw new ApiError(code, body);
        }

        // A success reply with no body gives "", which org.json rejects with JSONException rather
        // than returning an empty object.
        return new JSONObject(body);
    }

    public String url(String path) {
        return url(path, true);
    }

    public String url(String path, boolean https) {
        return https ? String.format("https://%s/%s", host, path) : String.format("http://%s/%s", host, path);
    }

    private String urlWithQueryString(String url, RequestParams params) {

        if (params != null) {
            String paramString = params.getParamString();
            url += "?" + paramString;
        }
        return url;
    }

    public JSONObject get(String url) throws ApiError, IOException, JSONException {
        return get(url, null);
    }

    public JSONObject get(String url, RequestParams params) throws ApiError, IOException, JSONException {
        // Plain http requests carry no Bearer token, so they send the apikey instead; the caller's
        // params object is modified and keeps that entry afterwards.
        if (!url.startsWith("https")) {
            if (params == null) {
                // make sure not be null
                params = new RequestParams();
            }
            params.put("apikey", key);
        }

        HttpGet req = new HttpGet(urlWithQueryString(url, params));
        return parseResponse(client.execute(req));
    }

    /**
     * A null params sends a POST with no body; otherwise the body is whatever
     * RequestParams.getEntity produces.
     */
    public JSONObject post(String url, RequestParams params) throws ApiError, IOException, JSONException {
        HttpPost req = new HttpPost(url);

        if (params != null) {
            req.setEntity(params.getEntity());
        }

        return parseResponse(client.execute(req));
    }

    public JSONObject put(String url, RequestParams params) throws ApiError, IOException, JSONException {
        HttpPut req = new HttpPut(url);

        if (params != null) {
            req.setEntity(params.getEntity());
        }

        return parseResponse(client.execute(req));
    }

    public JSONObject delete(String url) throws ApiError, IOException, JSONException {
        HttpDelete req = new HttpDelete(url);
        return parseResponse(client.execute(req));
    }

}
