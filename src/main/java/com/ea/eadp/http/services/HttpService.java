/*
 * Each call builds a new, unsent HttpRequest for the URL, so requests share no headers or body.
 */
package com.ea.eadp.http.services;

import com.ea.eadp.http.models.HttpRequest;

/**
 * Makes HTTP requests.
 */
public class HttpService
{
    public HttpRequest getResource(String url)
    {
        return new HttpRequest(url);
    }
}
