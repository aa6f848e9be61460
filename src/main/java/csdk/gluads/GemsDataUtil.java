/*
 * Base64-encodes strings and JSON maps and builds or splits the JSON payloads attached to ads.
 * buildSplitIDCustomData combines the encoded SDK map with caller JSON under size limits and logs
 * anything it drops, while gemsCustomData and gemsPlayerIDEncoded split one JSON string into
 * everything except playerId and an encoded playerId-only map.
 */
package csdk.gluads;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;

import java.nio.charset.Charset;
import java.util.Map;

public class GemsDataUtil {

    public static final String PLAYER_ID = "playerId";

    public static String base64Encode(@Nullable String str) {
        // Null and empty input come back unchanged; anything else is encoded as UTF-8 with no line
        // breaks.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        byte[] data = str.getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(data, Base64.NO_WRAP).trim();
    }

    public static String base64EncodeMap(@Nullable Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        return base64Encode(JsonUtil.toJson(map));
    }

    public static String buildSplitIDCustomData(@Nullable String customData, @NonNull Map<String, Object> gemsData, @NonNull String splitId, @NonNull YLogger logger) {
        final Map<String, Object> result = Common.createMap();
        final String base64GemsData = GemsDataUtil.base64EncodeMap(gemsData);
        // Both limits count characters of the encoded text. The 6K check counts the encoded SDK
        // data even when it was dropped for passing 1K, so 2000 encoded characters allow at most
        // 4144 of custom data.
        if(base64GemsData.length() <= 1024) {
            result.put("sdkData", base64GemsData);
        } else {
            logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", splitId, "m", "SDK custom data exceeds 1K size limit");
        }
        if(!TextUtils.isEmpty(customData)) {
            if((base64GemsData.length() + customData.length()) <= 6*1024) {
                try {
                    JsonUtil.parseJsonObject(customData);
                } catch (Throwable ex) {
                    logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", splitId, "m", "Custom data is not a valid json");
                    // When the custom data is not valid JSON, the result keeps only sdkData.
                    return JsonUtil.toJson(result);
                }
                result.put("customData", customData);
            } else {
                logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", splitId, "m", "Overall custom data exceeds 6K size limit");
            }
        }
        return JsonUtil.toJson(result);
    }

    public static Map<String, Object> gemsCustomData(String json) {
        // Returns null for empty or unparsable input; otherwise returns the parsed map with
        // playerId removed.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Map<String, Object> map;
        try {
            map = JsonUtil.parseJsonObject(json);
        } catch (Throwable ex) {
            return null;
        }
        if (map != null) {
            map.remove(PLAYER_ID);
        }
        return map;
    }

    public static String gemsPlayerIDEncoded(String json) {
        // Unparsable input comes back unchanged, while valid JSON without playerId gives the
        // encoding of an empty map.
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        Map<String, Object> map;
        try {
            map = JsonUtil.parseJsonObject(json);
        } catch (Throwable ex) {
            return json;
        }
        Map<String, Object> playerIdOnly = Common.createMap();
        if (map != null && map.containsKey(PLAYER_ID)) {
            playerIdOnly.put(PLAYER_ID, map.get(PLAYER_ID));
        }
        return base64EncodeMap(playerIdOnly);
    }

}
