/*
 * Immutable holder for one response, built by HttpRequest's send or, after a connection failure,
 * by postAsync. The body is null when no stream was available.
 */
package com.ea.eadp.http.models;

/**
 * A response: the status code (0 when none came), its message and the body.
 */
public class HttpResponse
{
    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(int code, String message, String body)
    {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public String getBody()
    {
        return body;
    }
}
