/*
 * Collects a URL, headers and an optional JSON body, then sends them through the private send,
 * either synchronously with get or on a new named thread with postAsync. send opens a fresh
 * connection each time and writes the body if one is set. It then reads the status and either the
 * response or the error stream as UTF-8 text, and disconnects in every case. A failed POST is not
 * thrown to the caller: the listener receives a response with code 0 instead.
 */
package com.ea.eadp.http.models;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to one URL with its headers and an optional JSON body, sent over HttpURLConnection.
 */
public class HttpRequest
{
    private final String url;
    /**
     * LinkedHashMap keeps headers in the order they were set; setting the same name again replaces
     * the value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Null means no body: send then writes nothing and sets no Content-Type. A body that is set is
     * written for any method, GET included.
     */
    private String jsonBody;

    public HttpRequest(String url)
    {
        this.url = url;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setJsonBody(String json)
    {
        jsonBody = json;
    }

    /** Sends a GET and waits for the response. */
    public HttpResponse get() throws IOException
    {
        return send("GET");
    }

    /** Sends a POST on a thread of its own; a failure to connect answers code 0 with the failure as message. */
    public void postAsync(final HttpRequestListener listener)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                HttpResponse response;
                try
                {
                    response = send("POST");
                }
                catch (IOException e)
                {
                    // Only IOException is caught, including MalformedURLException from a bad URL.
                    // Code 0 marks that no status arrived, and the message is the exception's
                    // toString, that is, its class name and detail.
                    response = new HttpResponse(0, e.toString(), null);
                }
                // Runs on the worker thread, not the caller's, exactly once whether the send
                // succeeded or failed.
                listener.onComplete(response);
            }
        }, "HttpRequest " + url).start();
    }

    private HttpResponse send(String method) throws IOException
    {
        // Lies outside the try, so a failure to open throws before any connection exists to
        // disconnect.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (jsonBody != null)
            {
                // Set after the custom headers, so it replaces any Content-Type given through
                // setHeader.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Must come before getOutputStream, which otherwise throws ProtocolException.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // For status 400 and up the body is on the error stream, and getInputStream would
            // throw. getErrorStream can return null, which read turns into a null body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, connection.getResponseMessage(), read(in));
        }
        finally
        {
            // Runs on success and on failure, so the connection is released even when writing or
            // reading throws.
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, closes it and decodes the bytes
     * as UTF-8. A null stream gives a null body, not an empty one.
     */
    private static String read(InputStream in) throws IOException
    {
        if (in == null)
        {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
