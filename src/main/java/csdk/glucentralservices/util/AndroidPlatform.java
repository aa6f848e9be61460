package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucentralservices.network.DownloadInfo;
import csdk.glucentralservices.network.Downloader;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;
import csdk.glucentralservices.webview.IWebViewListener;
import csdk.glucentralservices.webview.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Proxy between Java and C++ layers. All native functions should exists from here.
 */
public class AndroidPlatform {
  /**
   * Static, so the region result is shared by every instance for the life of the process. Once it
   * is set, requestCMPConsentInfo answers from this cache and does not ask the consent SDK again.
   */
  static boolean mCMPRegionDetected;
  /**
   * Only meaningful once mCMPRegionDetected is true. showCMPConsentForm reads it to decide whether
   * the consent info update can be skipped.
   */
  static boolean mCMPShouldShow;
  final Context mContext;
  private final Timer mTimer;
  private boolean mIsAvailable;
  private ActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
  private Downloader mDownloader;

  public AndroidPlatform(Context context) {
    // Get application context to avoid any Activity leaks
    mContext = context.getApplicationContext();
    // Cleared by destroy(). The lifecycle callback checks it so events arriving after teardown
    // never reach native code.
    mIsAvailable = true;
    // One background thread runs every scheduleEvent task, one after another in due order. After
    // destroy() cancels it, any further schedule call throws IllegalStateException.
    mTimer = new Timer("GluCentralServices-AndroidPlatform");
    mDownloader = null;
    StringStore.init(mContext);
  }

  /**
   * Creates the private directory if it does not exist and creation is requested.
   *
   * @param dirPath String
   * @param createIfNotExist boolean
   * @return boolean true only if the directory did not exist and was created
   */
  public boolean checkPrivateDirectoryExists(String dirPath, boolean createIfNotExist) {
    File dirObj = new File(dirPath);
    // Short-circuit order matters: mkdirs is tried only when the directory is missing and creation
    // was asked for. A directory that already exists returns false, so false does not mean
    // "missing".
    return !dirObj.exists() && createIfNotExist && dirObj.mkdirs();
  }

  /**
   * Destroy any resources associated to this instance.
   */
  public void destroy() {
    // Set first so lifecycle events that fire during the rest of teardown are already dropped.
    mIsAvailable = false;
    if (mDownloader != null) {
      mDownloader.destroy();
    }
    mTimer.cancel();
    if (mActivityLifeCycleCallbacks != null) {
      mActivityLifeCycleCallbacks.destroy();
    }
  }

  /**
   * Downloads a file.
   *
   * @param url String
   * @param destinationPath String
   * @param timeoutMS long
   * @param receiver long
   * @param useDownloader boolean
   * @throws MalformedURLException The Malformed URL
   */
  public void downloadFile(final String url, final String destinationPath,
                           final long timeoutMS,
                           final long receiver,
                           final boolean useDownloader)
      throws MalformedURLException {
    // Parsed before either branch so a malformed URL throws to the caller synchronously, even
    // though the Downloader path only uses the string.
    final URL urlObj = new URL(url);

    if (useDownloader) {
      // Created lazily on first use, reused for later downloads, and released in destroy().
      if (mDownloader == null) {
        mDownloader = new Downloader(mContext);
        mDownloader.init();
      }

      Downloader.DownloadListener listener = new Downloader.DownloadListener() {
        @Override
        public void onDownloadComplete(boolean success, DownloadInfo downloadInfo) {
          // Failure is reported as code 0 with an empty path. Success is always reported as 200,
          // whatever status the server actually sent.
          int code = 0;
          String filepath = "";

          if (success) {
            filepath = downloadInfo.destinationPath;
            code = HttpURLConnection.HTTP_OK;
          }

          onDownloadResponse(receiver, code, filepath);    // Downloader callback
        }
      };
      mDownloader.download(url, destinationPath, listener);
      return;
    }

    // Direct download on a background thread
    runAsync(new Runnable() {
      @Override
      public void run() {
        // Ensure destinationPath exists
        final File destinationFile = new File(destinationPath);
        // Creates the destination's parent folders. If that fails, native gets code 0 and an empty
        // path, the same signal as a Downloader failure.
        if (!destinationFile.getParentFile().exists()
            && !destinationFile.getParentFile().mkdirs()) {
          onDownloadResponse(receiver, 0, "");    // Failed to create folder
          return;
        }

        NetworkResponse response = NetworkUtils.downloadIntoFile(urlObj,
                                                                 new File(destinationPath),
                                                                 timeoutMS);
        int code = response.code;
        String filepath = "";
        // Only 2xx codes yield a path. For example, 206 returns the path, while 404 returns code
        // 404 with an empty path. A nonzero code therefore separates HTTP failures from local
        // ones.
        if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
          filepath = destinationPath;
        }
        onDownloadResponse(receiver, code, filepath);
      }
    });
  }

  /**
   * Notifies native code of an application life-cycle event.
   *
   * @param type Event type ("resume" or "pause")
   */
  private native void onApplicationEvent(String type);

  /**
   * Generate and returns a (nearly) guaranteed unique identifier.
   *
   * @return String
   */
  public String generateUUID() {
    return UUID.randomUUID().toString();
  }

  /**
   * Returns the application identifier as known by GTS.
   *
   * @return String
   */
  public String getApplicationID() {
    return mContext.getPackageName();
  }

  /**
   * Returns the application version name.
   *
   * @return String
   */
  public String getApplicationVersion() {
    try {
      return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /**
   * Returns the number of cores of the CPU.
   *
   * @return int
   */
  public int getCpuCoreCount() {
    return DeviceUtil.getCpuCount();
  }

  /**
   * Returns the CPU name.
   *
   * @return String
   */
  public String getCpuName() {
    // The first ABI is the device's most preferred one, for example "arm64-v8a".
    return Build.SUPPORTED_ABIS[0];
  }

  /**
   * Return the device tier
   *
   * @return int Device tier.
   */
  public int getDeviceTier() {
    DeviceTier tier = DeviceTiers.getDeviceTier(mContext);
    // The tier goes in the low byte and the fallback flag in bit 8. Tier 3 with fallback gives
    // 0x103 = 259; without it gives 3. Tiers must stay below 256 or they collide with the flag.
    return tier.tier | (tier.fallback ? 0x100 : 0);  // Fallback bit in the second byte
  }

  /**
   * ETC2 Texture format is supported.
   *
   * @return String
   */
  public String getETC2IfSupported() {
    DeviceUtil.GlesData data = DeviceUtil.getGlesData();
    // Returns an empty string when GLES data is unavailable, while the GPU name and vendor getters
    // return "Unknown" instead.
    return data == null ? "" : data.supportedTextureFormat;
  }

  /**
   * Returns a string associated to a key from storage.
   *
   * @param key The key of the property to read.
   * @return String  The value of the property.
   */
  public String getFromStringStore(String key) {
    return StringStore.get(key);
  }

  /**
   * Returns the graphics processing unit (GPU).
   *
   * @return String
   */
  public String getGpuDeviceName() {
    DeviceUtil.GlesData data = DeviceUtil.getGlesData();
    return data == null ? "Unknown" : data.gpuRenderer;
  }

  /**
   * Returns the Gpu vendor
   *
   * @return String
   */
  public String getGpuDeviceVendor() {
    DeviceUtil.GlesData data = DeviceUtil.getGlesData();
    return data == null ? "Unknown" : data.gpuVendor;
  }

  /**
   * Returns the language code.
   * - 2 letter ISO 639-1 lowercase for most languages
   * - Add "-hant" to Chinese Traditional for Taiwan and Hong Kong
   * - Add "-" + country to pt and es languages
   *
   * @return String
   */
  public String getLanguage() {
    Locale locale = Locale.getDefault();

    // Chinese in Taiwan or Hong Kong, so zh_TW gives "zh-hant" and en_HK gives "en".
    if (locale.getLanguage().equalsIgnoreCase("zh")
        && (locale.getCountry().equalsIgnoreCase("tw") || locale.getCountry().equalsIgnoreCase("hk"))) {
      return locale.getLanguage() + "-hant";
    }
    // The country is appended as is, in upper case: es_MX gives "es-MX". A locale with no country
    // gives "es-".
    if (locale.getLanguage().equalsIgnoreCase("es") || locale.getLanguage().equalsIgnoreCase("pt")) {
      return locale.getLanguage() + "-" + locale.getCountry();
    }

    return locale.getLanguage();
  }

  /**
   * Returns the device's default locale, for example "en_US".
   *
   * @return String
   */
  public String getLocale() {
    return Locale.getDefault().toString();
  }

  /**
   * RAM amount in MB.
   *
   * @return double
   */
  public double getRamAmount() {
    try {
      long totalMemory;
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

      ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
      totalMemory = memoryInfo.totalMem;

      // totalMem is in bytes. 4294967296 bytes gives 4096.0 MB. Any failure reading it returns
      // 0.0.
      return totalMemory / 1024.0 / 1024.0; // in MB.
    } catch (Exception e) {
      return 0.0;
    }
  }

  /**
   * Returns the Screen size.
   *
   * @return String
   */
  public String getScreenSize() {
    Point size = DeviceUtil.getScreenSize(mContext);
    // The smaller side comes first so orientation does not matter: 1920x1080 and 1080x1920 both
    // give "1080x1920".
    return Math.min(size.x, size.y) + "x" + Math.max(size.x, size.y);
  }

  /**
   * Check if this's a new install.
   *
   * @return boolean
   */
  public boolean isNewInstall() {
    // An install counts as new while no "tags" entry exists in the files directory. This method
    // never creates it.
    return !new File(privateFilePath() + "/tags").exists();
  }

  /**
   * Writes the data's 16-byte MD5 digest into output.
   *
   * @param data ByteBuffer
   * @param output ByteBuffer
   * @throws NoSuchAlgorithmException Is thrown to indicate that a particular cryptographic algorithm is not.
   */
  public void md5(ByteBuffer data, ByteBuffer output) throws NoSuchAlgorithmException {
    final int BUFFER_SIZE = 1024;
    byte[] buffer = new byte[BUFFER_SIZE];

    MessageDigest md = MessageDigest.getInstance("MD5");

    // Consumes data from its position up to its limit and leaves the position at the limit.
    // Copying in chunks works for direct buffers that have no backing array.
    while (data.remaining() > 0) {
      int size = Math.min(BUFFER_SIZE, data.remaining());
      data.get(buffer, 0, size);
      md.update(buffer, 0, size);
    }

    // output needs at least 16 bytes remaining, or this throws BufferOverflowException. Its
    // position advances by 16.
    output.put(md.digest()); // 16-bytes
  }

  /**
   * Opens an url.
   *
   * @param url String
   */
  public void openURL(final String url) {
    Common.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        final Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from a non-Activity context.
        mContext.startActivity(intent);
      }
    });
  }

  /**
   * Show toast.
   *
   * @param message Message to show in the toast.
   */
  public void presentToast(final String message) {
    Common.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Gets the private path of the current application.
   *
   * @return String
   */
  public String privateFilePath() {
    return mContext.getFilesDir().toString();
  }

  /**
   * Read the content of the asset
   *
   * @param filename Name of the file to read.
   * @return String, or null if the asset could not be opened
   * @throws IOException Thrown if reading the asset fails
   */
  public String readAssetAsString(final String filename) throws IOException {
    Reader reader;
    AssetManager assetManager = mContext.getAssets();
    InputStream is;

    try {
      is = assetManager.open(filename);
    } catch (Exception e) {
      // A missing asset returns null instead of throwing. Errors while reading an asset that did
      // open still throw IOException.
      return null;
    }

    reader = new BufferedReader(new InputStreamReader(is));

    try {
      // available() only sizes the initial capacity. The builder grows as needed, so an estimate
      // of 0 is harmless.
      final StringBuilder outputBuilder = new StringBuilder(is.available());
      final char[] buffer = new char[16384];
      int length;

      // read returns -1 only at end of stream. A 0-length read just loops again.
      while ((length = reader.read(buffer)) >= 0) {
        outputBuilder.append(buffer, 0, length);
      }

      return outputBuilder.toString();
    } finally {
      reader.close();
    }
  }

  /**
   * Reads a set of properties.
   *
   * @param group    The group (or file) of the properties
   * @param keys The properties to retrieve
   * @return The values of the properties relative to the supplied keys array
   */
  public String[] readProperties(final String group, final String[] keys) {
    SharedPreferences prefs = mContext.getSharedPreferences(group, Context.MODE_PRIVATE);
    // The result is a flat [key, value, ...] array holding only the keys that have a value. With
    // keys {"a", "b"} and only "b" stored, it is {"b", value}, so positions do not line up with
    // the input keys.
    List<String> rawKeyValues = new ArrayList<>(keys.length * 2);

    for (String key : keys) {
      String value = prefs.getString(key, null);
      if (value != null) {
        rawKeyValues.add(key);
        rawKeyValues.add(value);
      }
    }

    return rawKeyValues.toArray(new String[rawKeyValues.size()]);
  }

  /**
   * Reads a boolean shared property as "true", "false", or "" if missing or not a boolean.
   *
   * @param key String reference to property
   * @return String
   */
  public String readSharedProperty(final String key) {
    SharedPreferences prefs = mContext.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
    // The contains check separates a missing key from a stored false, since getBoolean would
    // return the default for both.
    if (prefs.contains(key)) {
      try {
        return prefs.getBoolean(key, false) ? "true" : "false";
      } catch (ClassCastException e) {
        // Value is not a boolean
        return "";
      }
    }
    return "";
  }

  /**
   * Register life-cycle callbacks to allow new events of GTS.
   */
  public void registerApplicationEvent() {
    mActivityLifeCycleCallbacks = new ActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
      @Override
      public void apply(String event, Activity activity) {
        if (!mIsAvailable) {
          return;
        }

        // All other lifecycle events are ignored.
        if ("onApplicationResumed".equals(event)) {
          onApplicationEvent("resume");
        } else if ("onApplicationPaused".equals(event)) {
          onApplicationEvent("pause");
        }
      }
    });
  }

  /**
   * Remove files associated to the gts data: the files in the directory. Returns true when there
   * were files and each was deleted.
   *
   * @param directoryPath String
   * @return boolean
   */
  public boolean removePrivateData(String directoryPath) {
    final File rootDirectory = new File(directoryPath);
    boolean removed = false;
    if (rootDirectory.isDirectory() && rootDirectory.list().length > 0) {
      removed = true;
      for (final String fileName : rootDirectory.list()) {
        removed &= new File(rootDirectory, fileName).delete();
      }
    }
    return removed;
  }

  /**
   * Checks if Consent Management Form is needed to be shown.
   *
   * @param receiver Receiver
   * @param activity Activity
   */
  public void requestCMPConsentInfo(final long receiver, final Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("activity can't be null");
    }

    // A cached answer is delivered synchronously on the caller's thread. Otherwise the callback
    // arrives later, from the consent SDK on the UI thread.
    if (mCMPRegionDetected) {
      onRequestCMPConsentInfoComplete(receiver, mCMPShouldShow);
      return;
    }

    Common.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        try {
          ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

            ConsentInformation consentInformation =
                    UserMessagingPlatform.getConsentInformation(mContext);
          consentInformation.requestConsentInfoUpdate(
                  activity,
                  params,
                  new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                      // Every status other than NOT_REQUIRED counts as "should show", including
                      // UNKNOWN and OBTAINED.
                      boolean shouldShow = consentInformation.getConsentStatus() !=
                              ConsentInformation.ConsentStatus.NOT_REQUIRED;
                      onCMPRegionDetected(receiver, shouldShow);
                    }
                  },
                  new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError error) {
                      // A failure is also cached as detected with false, so later calls in this
                      // process do not retry.
                      onCMPRegionDetected(receiver, false);
                    }
                  });
        } catch (Exception e) {
          onCMPRegionDetected(receiver, false);
        }
      }
    });
  }

  /**
   * Schedule a one-shot timer that notifies the receiver after the delay.
   *
   * @param delayMS  long
   * @param receiver long
   */
  public void scheduleEvent(final long delayMS, final long receiver) {
    TimerTask timerTask =
        new TimerTask() {
          @Override
          public void run() {
            onTimerEvent(receiver);
          }
        };
    // Runs once after delayMS milliseconds on the timer thread. A negative delay throws
    // IllegalArgumentException.
    mTimer.schedule(timerTask, delayMS);
  }

  /**
   * Sends HTTP request.
   *
   * @param url      the URL
   * @param method   HTTP method
   * @param requestHeaders HTTP request headers key value.
   * @param body     HTTP body
   * @param timeoutMS    timeout in milliseconds
   * @param receiver Native callback reference.
   * @throws MalformedURLException The Malformed URL
   */
  public void sendHTTPRequest(final String url, final String method,
                              final String[] requestHeaders,
                              final String body, final long timeoutMS,
                              final long receiver)
      throws MalformedURLException {
    final URL urlObj = new URL(url);
    final Map<String, String> headers = new HashMap<String, String>();

    if (requestHeaders != null) {
      // Headers arrive as a flat key/value array that must have even length. An odd length throws
      // ArrayIndexOutOfBoundsException on the caller's thread. For a repeated key, the later value
      // wins.
      for (int i = 0; i < requestHeaders.length; i += 2) {
        headers.put(requestHeaders[i], requestHeaders[i + 1]);
      }
    }

    // The response is delivered to native on the worker thread, not the caller's thread.
    runAsync(
        new Runnable() {
          @Override
          public void run() {
            NetworkResponse response = NetworkUtils.sendRequest(method, urlObj, headers, body, timeoutMS);
            onHTTPResponse(
                receiver, response.code, response.body, response.responseHeaders);
          }
        });
  }

  private native void onRequestCMPConsentInfoComplete(long receiver, boolean shouldShow);

  /**
   * The cache is written before native is notified, so any request native makes from inside the
   * callback already sees the cached answer.
   */
  private void onCMPRegionDetected(long receiver, boolean shouldShow) {
    mCMPShouldShow = shouldShow;
    mCMPRegionDetected = true;

    onRequestCMPConsentInfoComplete(receiver, shouldShow);
  }

  /**
   * Called when response for sendHTTPRequest has been received. Propagates the response to native.
   *
   * @param receiver HTTPURLResponse
   */
  private native void onHTTPResponse(long receiver, int code, byte[] byteBuffer, Map<String, String> headers);

  private native void onDownloadResponse(long receiver, int code, String filePath);

  /**
   * Native Callback function that will be activated when the showCompleteCMPConsentForm process is
   * complete.
   *
   * @param receiver      long
   * @param isPrivacySettingRequired boolean
   * @param purposeConsents String
   * @param legitimateInterests String
   * @param vendorConsents String
   * @param additionalConsent String
   * @param error String
   */
  final native void onShowCMPConsentFormComplete(long receiver, boolean isPrivacySettingRequired,
                                 String purposeConsents, String legitimateInterests,
                                 String vendorConsents, String additionalConsent, String error);

  final void processCMPConsentResult(long receiver, @Nullable FormError formError) {
    ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
    // The privacy-options requirement is reported even when the form returned an error.
    boolean isPrivacySettingsRequired = consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    if (formError != null) {
      onShowCMPConsentFormComplete(receiver, isPrivacySettingsRequired,null, null, null, null,
              String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
      return;
    }

    // Reads the IAB TCF strings from the default shared preferences. Each one is an empty string
    // if it was never written.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    onShowCMPConsentFormComplete(receiver, isPrivacySettingsRequired,
            prefs.getString("IABTCF_PurposeConsents", ""),
            prefs.getString("IABTCF_PurposeLegitimateInterests", ""),
            prefs.getString("IABTCF_VendorConsents", ""),
            prefs.getString("IABTCF_AddtlConsent", ""),
            null
    );
  }

  /**
   * Native callback function on showConsent method
   *
   * @param receiver    long
   * @param status String
   */
  private native void onShowConsentComplete(long receiver, String status);

  /**
   * Native callback function on showConsent method that notifies of an event happening in the
   * WebView.
   *
   * @param receiver long
   * @param event    String
   */
  private native void onConsentEvent(long receiver, String event);

  /**
   * Deletes C++ callbacks.
   *
   * @param receiver      long
   * @param eventReceiver long
   */
  private native void deleteConsentCallbacks(long receiver, long eventReceiver);

  /**
   * Native callback function on showWebView method
   *
   * @param receiver    long
   * @param status String
   * @param error  String
   */
  private native void onShowWebViewComplete(long receiver, String status, String error);

  /**
   * Native Callback function that will be activated when a scheduled timer is activated.
   *
   * @param receiver long
   */
  private native void onTimerEvent(long receiver);

  private void runAsync(Runnable runnable) {
    // Each call starts a fresh thread that is not pooled, so every request or download gets its
    // own thread.
    new Thread(runnable).start();
  }

  /**
   * Show CMP Consent Form, should show only if it is required.
   *
   * @param receiver Receiver
   * @param activity Activity
   * @param forcePrivacySettings Boolean to force only privacy options
   * @param isUnderAgeOfConsent Boolean to tag the request as under age of consent
   *
   * @hide
   */
  public void showCMPConsentForm(final long receiver, final Activity activity, final boolean forcePrivacySettings, final boolean isUnderAgeOfConsent) {
    if (activity == null) {
      throw new IllegalArgumentException("activity can't be null");
    }

    Common.runOnUIThread(
      new Runnable() {
        @Override
        public void run() {
          try {
            // Branch order matters. Forcing privacy settings wins over everything. A cached
            // "should show" for an adult loads the form directly. Otherwise, including every
            // under-age request, consent info is refreshed with the under-age tag first.
            if (forcePrivacySettings) {
              UserMessagingPlatform.showPrivacyOptionsForm(
                      activity,
                      new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(
                                @Nullable final FormError formError) {
                          processCMPConsentResult(receiver, formError);
                        }
                      }
              );
            } else if (mCMPShouldShow && !isUnderAgeOfConsent) {
              UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                      activity,
                      new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(
                                @Nullable final FormError formError) {
                          processCMPConsentResult(receiver, formError);
                        }
                      }
              );
            } else {
              ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                      .setTagForUnderAgeOfConsent(isUnderAgeOfConsent)
                      .build();

              UserMessagingPlatform.getConsentInformation(mContext).requestConsentInfoUpdate(
                      activity,
                      params,
                      new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                          // The consent information state was updated.
                          // You are now ready to check if a form is available.
                          UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                  activity,
                                  new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(
                                            @Nullable final FormError formError) {
                                      processCMPConsentResult(receiver, formError);
                                    }
                                  }
                          );
                        }
                      },
                      new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(@NonNull final FormError formError) {
                          processCMPConsentResult(receiver, formError);
                        }
                      });
            }
          } catch (Exception e) {
            // A thrown exception is reported as "privacy settings not required" with no consent
            // strings.
            onShowCMPConsentFormComplete(receiver, false, null, null, null, null, e.getMessage());
          }
        }
      }
    );
  }

  /**
   * Displays consent UI.
   *
   * @param receiver      Native callback reference.
   * @param eventReceiver Native callback reference, event callback.
   * @param activity      Activity
   * @param rawParams     Json encoded string with the parameters for the widget.
   */
  public void showConsent(final long receiver, final long eventReceiver, final Activity activity, final String rawParams) {
    if (activity == null) {
      throw new IllegalArgumentException("activity can't be null");
    }

    Common.runOnUIThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              new ConsentUI(activity)
                  .showConsent(
                      rawParams, new IConsentListener() {
                        @Override
                        public void onConsentEventReceived(String event) {
                          onConsentEvent(eventReceiver, event);
                        }

                        @Override
                        public void onConsentStatusReceived(String json, Throwable error) {
                          if (error != null) {
                            onShowConsentComplete(receiver, error.getMessage());
                          } else {
                            onShowConsentComplete(receiver, json);
                          }
                          // Native callbacks are released exactly once, after the final status, on
                          // both the listener path and the exception path. Neither receiver may be
                          // used after that.
                          deleteConsentCallbacks(receiver, eventReceiver);
                        }
                      });
            } catch (Exception e) {
              onShowConsentComplete(receiver, e.getMessage());
              deleteConsentCallbacks(receiver, eventReceiver);
            }
          }
        });
  }

  /**
   * Displays WebView.
   *
   * @param receiver  Native callback reference.
   * @param activity  Activity
   * @param url       the URL.
   * @param rawParams Json encoded.
   */
  public void showWebView(final long receiver, final Activity activity, final String url, final String rawParams) {
    if (activity == null) {
      throw new IllegalArgumentException("activity can't be null");
    }

    Common.runOnUIThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              new WebView(activity)
                  .show(url, rawParams, new IWebViewListener() {
                    @Override
                    public void onStatusReceived(String json, Throwable error) {
                      // json and the error message are passed together, so either one may be null.
                      onShowWebViewComplete(receiver, json, (error != null) ? error.getMessage() : null);
                    }
                  });
            } catch (Exception e) {
              onShowWebViewComplete(receiver, null, e.getMessage());
            }
          }
        });
  }

  /**
   * Stores strings to a private file.
   *
   * @param key   String
   * @param value String
   */
  public void setToStringStore(String key, String value) {
    StringStore.set(key, value);
  }

  /**
   * Writes a set of properties.
   *
   * @param group    The group (or file) of the properties
   * @param keyValue The keys and values to write. Even indices contain keys.
   */
  public void writeProperties(final String group, final String[] keyValue) {
    SharedPreferences.Editor editor =
        mContext.getSharedPreferences(group, Context.MODE_PRIVATE).edit();

    try {
      // keyValue must have even length, or the last key throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < keyValue.length; i += 2) {
        editor.putString(keyValue[i], keyValue[i + 1]);
      }
    } finally {
      // Runs in finally, so pairs put before an exception are still committed. apply() writes to
      // disk asynchronously.
      editor.apply();
    }
  }
}
