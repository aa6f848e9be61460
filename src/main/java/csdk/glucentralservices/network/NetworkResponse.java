/*
 * Carries the outcome of one NetworkUtils call: the status code, an optional body, and the
 * response headers with one joined value per header name.
 */
package csdk.glucentralservices.network;

import java.util.Map;

public class NetworkResponse {
  /** HTTP status, or 0 when no response came (connection or file error). */
  public final int code;
  /** Response body; null for downloads and when no response came. */
  public final byte[] body;
  /**
   * Never null from NetworkUtils; it is an empty map when no response came.
   */
  public final Map<String, String> responseHeaders;

  public NetworkResponse(int code, byte[] body, Map<String, String> responseHeaders) {
    this.code = code;
    this.body = body;
    this.responseHeaders = responseHeaders;
  }
}
