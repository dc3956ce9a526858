/*
 * Lists the HTTP verbs passed to URLClient.fetch to choose the request method.
 */
package com.talderex.amonsul.http;

/**
 * 网络请求方法
 */
public enum Method {
    GET,
    POST,
    PUT,
    DELETE
}
