package com.nordanix.plugins.gluanalytics.network;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings({"WeakerAccess", "ExtractMethodRecommender", "resource", "IfCanBeSwitch"})
public class NetworkUtils {
    // Reads to end of stream in 1 KB chunks, and closes src even when a read throws.
    private static byte[] readAsByteArrayAndClose(final InputStream src) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            final byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) >= 0) {
                os.write(buf, 0, len);
            }
            return os.toByteArray();
        } finally {
            os.close();
            src.close();
        }
    }

    private static String readAsStringAndClose(final InputStream src) throws IOException {
        Reader in = null;
        try {
            final StringBuilder sb = new StringBuilder();
            final char[] chars = new char[1024];
            int len;
            in = new BufferedReader(new InputStreamReader(src, Charset.forName("UTF-8")));
            while ((len = in.read(chars)) >= 0) {
                sb.append(chars, 0, len);
            }
            return sb.toString();
        } finally {
            if (in != null) {
                in.close();
            }
            src.close();
        }
    }

    // Does not throw IOException. Any I/O failure comes back as status -1 with null data and the
    // exception. The url must be https, because the connection is cast to HttpsURLConnection.
    public static NetworkResponse sendRequest(final String methodName, final URL url, final Map<String, String> headers,
                                              final String postData, final int timeout) {
        // Attempt to create a connection to the url with a given method and headers and postdata
        final boolean hasPostData = TextUtils.equals(methodName, "POST") || TextUtils.equals(methodName, "PUT");
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Fix TLS ...
            GluTLS12SocketFactory.fixTLSPre21(conn);

            // Method, headers and the options below must all be set before connect();
            // HttpURLConnection rejects them once connected.
            conn.setRequestMethod(methodName);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Turn off user interaction
            conn.setAllowUserInteraction(false);

            // Set timeout
            if (timeout > 0) {
                // The same value, in milliseconds, is used for both connect and read. Zero or
                // negative leaves the platform defaults.
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            // Disable the use of caches
            conn.setUseCaches(false);

            if (hasPostData) {
                // Output must be enabled before connecting. The body is sent only for POST and
                // PUT, UTF-8 encoded, and postData is ignored for other methods.
                conn.setDoOutput(true);
                conn.connect();
                final OutputStream os = conn.getOutputStream();
                try {
                    os.write(postData.getBytes("UTF-8"));
                } finally { // Always attempt to close the output stream
                    os.close();
                }
            } else {
                conn.connect();
            }

            // Send request
            final int responseCode = conn.getResponseCode();
            final byte[] data;
            InputStream is = null;
            try {
                // Status 400 and above carry their body on the error stream; getInputStream throws
                // for them. An error with no body has no error stream, and gives empty data.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    is = conn.getErrorStream();
                } else {
                    is = conn.getInputStream();
                }
                data = is == null ? new byte[0] : readAsByteArrayAndClose(is);
            } finally { // Always attempt to close the streams
                if (is != null) {
                    is.close();
                }
            }

            // Build the response from the status, body and nonce header
            return new NetworkResponse(responseCode, data, conn.getHeaderField("nonce"), null);
        } catch (IOException e) {
            // Pass back the IOException for attempt to connect failure (no response header and data received)
            return new NetworkResponse(-1, null, null, e);
        } finally { // Always attempt to close the connection
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
