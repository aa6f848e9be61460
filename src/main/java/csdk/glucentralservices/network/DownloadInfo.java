/*
 * Holds one download's URL and destination path, handed back unchanged to the listener with the
 * result.
 */
package csdk.glucentralservices.network;

public class DownloadInfo {
  public final String url;
  public final String destinationPath;

  public DownloadInfo(String url, String destinationPath) {
    this.url = url;
    this.destinationPath = destinationPath;
  }
}
