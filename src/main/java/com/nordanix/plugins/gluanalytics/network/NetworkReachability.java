/*
 * Reports the device's current connection type as one of seven fixed labels, returning "Unknown"
 * whenever it cannot tell. getNetworkType first requires the ACCESS_NETWORK_STATE permission and a
 * connected active network. On API 21 and later it then scans every network's transports. On older
 * releases it maps the legacy type, and for mobile the subtype, to a 2G, 3G or 4G generation.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

public class NetworkReachability {
    private static final String NetworkType_Unknown = "Unknown";
    private static final String NetworkType_Ethernet = "Ethernet";
    private static final String NetworkType_Wifi = "Wifi";
    private static final String NetworkType_Mobile = "Mobile";
    private static final String NetworkType_2G = "2G";
    private static final String NetworkType_3G = "3G";
    private static final String NetworkType_4G = "4G";

    private final Context mContext;
    /**
     * May be null if the system service is unavailable; getNetworkType checks for this before any
     * other use.
     */
    private final ConnectivityManager mConnectivityManager;

    public NetworkReachability(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressLint("ConstantLocation")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private String getNetworkTypeApi21() {
        // Returns the first match in array order, testing Ethernet, then Wi-Fi, then cellular
        // within each network. A device listing a cellular network before a Wi-Fi one therefore
        // reports "Mobile". Networks without capabilities are skipped.
        final Network[] networks = mConnectivityManager.getAllNetworks();
        for (Network network : networks) {
            final NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return NetworkType_Ethernet;
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkType_Wifi;
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkType_Mobile;
                }
            }
        }
        return NetworkType_Unknown;
    }

    /**
     * Any exception from the check is swallowed and treated as not granted.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        boolean hasPermission = false;
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        } catch (Exception ignored) {

        }
        return hasPermission;
    }

    @SuppressLint("MissingPermission")
    public String getNetworkType() {
        if (!isPermissionGranted(mContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return NetworkType_Unknown;
        }
        NetworkInfo networkInfo;
        if (mConnectivityManager != null) {
            networkInfo = mConnectivityManager.getActiveNetworkInfo();
        } else {
            networkInfo = null;
        }
        // A null manager leaves networkInfo null and returns here, so both branches below run only
        // with a non-null manager.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkType_Unknown;
        }
        // On API 21 and later, only Ethernet, Wifi, Mobile or Unknown can come back; the
        // generation labels come only from the legacy path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getNetworkTypeApi21();
        } else {
            return getNetworkType(networkInfo);
        }
    }

    private String getNetworkType(final NetworkInfo info) {
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType_Ethernet;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType_Wifi;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            @SuppressLint("ConstantLocation")
            final int networkType = info.getSubtype();
            // Subtypes are grouped by generation: for example, LTE and HSPAP give "4G", UMTS gives
            // "3G" and EDGE gives "2G".
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return NetworkType_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return NetworkType_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkType_4G;
                // Any mobile subtype not listed above, including unknown ones, falls back to the
                // plain "Mobile" label.
                default:
                    return NetworkType_Mobile;
            }
        }
        // Other legacy connection types, such as Bluetooth, give "Unknown".
        return NetworkType_Unknown;
    }
}
