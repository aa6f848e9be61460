/*
 * Makes blocking HTTP requests with HttpURLConnection on the caller's thread. open() only
 * configures a connection with its method, headers, timeout and no caching. sendRequest() then
 * reads the whole reply into memory, while downloadIntoFile() streams a successful reply into a
 * file. Both turn any IOException into a response with code 0 and always disconnect in a finally
 * block, so callers need only look at the code. No state is shared between calls.
 */
package csdk.glucentralservices.network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {
  // Copies to end of stream in 1 KB chunks, and closes src even when a read throws.
  private static void copyAndClose(final InputStream src, final OutputStream dst) throws IOException {
    try {
      final byte[] buf = new byte[1024];
      int len;
      // read returns -1 only at end of stream; a read of zero bytes writes nothing and the loop
      // goes on.
      while ((len = src.read(buf)) >= 0) {
        dst.write(buf, 0, len);
      }
    } finally {
      src.close();
    }
  }

  /**
   * Nothing is sent here: the connection is made later, when the caller writes a body or asks for
   * the response code.
   */
  private static HttpURLConnection open(final String methodName, final URL url,
                                        final Map<String, String> headers, final long timeoutMS)
      throws IOException {
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod(methodName);
    // With a null map, no extra request properties are set.
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        conn.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }
    conn.setAllowUserInteraction(false);
    if (timeoutMS > 0) {
      // The same value, in milliseconds, is used for both connect and read. Zero or negative
      // leaves the platform defaults.
      conn.setConnectTimeout((int) timeoutMS);
      conn.setReadTimeout((int) timeoutMS);
    }
    // Turns off the response cache, so every call reaches the server.
    conn.setUseCaches(false);
    return conn;
  }

  // Each header name once; repeated headers are joined with ", ". The status line (null name) is
  // left out.
  private static Map<String, String> headersOf(final HttpURLConnection conn) {
    final Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
      if (entry.getKey() != null) {
        // For example, two Set-Cookie headers "a=1" and "b=2" become the single value "a=1, b=2".
        result.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
      }
    }
    return result;
  }

  // Never returns null and does not throw IOException: a failure before any response comes back
  // as code 0 with a null body and no headers. Status 400 and above carry the error body.
  public static NetworkResponse sendRequest(final String methodName, final URL url,
                                            final Map<String, String> headers, final String body,
                                            final long timeoutMS) {
    HttpURLConnection conn = null;
    try {
      conn = open(methodName, url, headers, timeoutMS);
      // Only POST and PUT send a body. For any other method, or when the body is null, the body
      // argument is ignored.
      if (body != null && (TextUtils.equals(methodName, "POST") || TextUtils.equals(methodName, "PUT"))) {
        conn.setDoOutput(true);
        final OutputStream os = conn.getOutputStream();
        try {
          // Encoded as UTF-8. No Content-Type is added here, so a caller that needs one passes it
          // in headers.
          os.write(body.getBytes("UTF-8"));
        } finally {
          // Closed before getResponseCode, which completes the request.
          os.close();
        }
      }

      final int responseCode = conn.getResponseCode();
      // getInputStream throws for 400 and above, so the error stream is read instead. It can be
      // null when the server sent no body.
      final InputStream is = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
      final ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (is != null) {
        copyAndClose(is, data);
      }
      // When no stream came, the body is an empty array rather than null.
      return new NetworkResponse(responseCode, data.toByteArray(), headersOf(conn));
    } catch (IOException e) {
      return new NetworkResponse(0, null, new HashMap<String, String>());
    } finally {
      if (conn != null) {
        // Runs on every path, success or failure, so the connection is released.
        conn.disconnect();
      }
    }
  }

  // Streams a 2xx body into the file. Other codes leave the file untouched; a connection or file
  // error gives code 0 and removes what was partly written.
  public static NetworkResponse downloadIntoFile(final URL url, final File file, final long timeoutMS) {
    HttpURLConnection conn = null;
    try {
      conn = open("GET", url, null, timeoutMS);
      final int responseCode = conn.getResponseCode();
      // For example, 200 writes the file, while 304 or 404 return their code and leave any
      // existing file as it was.
      if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
        // FileOutputStream truncates an existing file, so a full 2xx reply replaces its old
        // contents.
        final OutputStream os = new FileOutputStream(file);
        try {
          copyAndClose(conn.getInputStream(), os);
        } catch (IOException e) {
          os.close();
          file.delete();
          throw e;
        }
        os.close();
      }
      // The body stays null because the data went into the file.
      return new NetworkResponse(responseCode, null, headersOf(conn));
    } catch (IOException e) {
      return new NetworkResponse(0, null, new HashMap<String, String>());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
