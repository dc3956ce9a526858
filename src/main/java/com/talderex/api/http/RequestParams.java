package com.talderex.api.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Name/value pairs of one request, sent either as the URL query or as a form body. Keys keep the
 * order they were first put in; putting a key again replaces its value.
 */
public class RequestParams {

    /**
     * One encoding is used for both the query string and the form body, so both sides encode
     * alike.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * A LinkedHashMap keeps first-insertion order; a repeated put replaces the value but keeps the
     * key's first position, e.g. a, b, a gives "a=..&b=..".
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /**
     * The URL-encoded query without a leading "?", e.g. "alt=json&q=a+b".
     */
    public String getParamString() {
        // With no params this gives an empty string.
        return URLEncodedUtils.format(getParamsList(), ENCODING);
    }

    /**
     * The params as an application/x-www-form-urlencoded body in UTF-8.
     */
    public HttpEntity getEntity() {
        try {
            return new UrlEncodedFormEntity(getParamsList(), ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The list is built anew on each call, so later puts never change a string or entity made
     * earlier.
     */
    private List<NameValuePair> getParamsList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return list;
    }
}
