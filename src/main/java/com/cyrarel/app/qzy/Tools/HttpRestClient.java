/*
 * Sends every GET and POST through one static AsyncHttpClient, so all requests share its thread
 * pool and settings. The client is subclassed only to give each request a fresh BasicHttpContext
 * layered over the shared context. The tests read the private static field "client" by reflection
 * to watch its pool, so that field's name and type must stay as they are.
 */
package com.cyrarel.app.qzy.Tools;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 所有请求共用一个AsyncHttpClient
 */
public class HttpRestClient {
    private static AsyncHttpClient client = new AsyncHttpClient() {
        // 每个请求用自己的HttpContext：同时进行的请求不互相读到对方的连接
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // BasicHttpContext(parent) reads missing attributes from the parent but stores new
            // ones locally, so attributes set by one request stay out of the shared context.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };

    /**
     * Returns at once; the response handler is called later, when the answer arrives.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }
}
