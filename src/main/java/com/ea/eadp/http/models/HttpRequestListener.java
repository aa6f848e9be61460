/*
 * Called once per postAsync, on that request's worker thread, with either a real response or one
 * with code 0.
 */
package com.ea.eadp.http.models;

/**
 * Hears the response of an asynchronous request.
 */
public interface HttpRequestListener
{
    void onComplete(HttpResponse response);
}
