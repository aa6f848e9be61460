package com.unity3d.scar.adapter.common;

public class b_2 extends m_2 {
    public b_2(c_2 code, String message, Object... substitutions) {
        super(code, message, substitutions);
    }

    public b_2(c_2 code, Object... substitutions) {
        this(code, null, substitutions);
    }

    /**
     * The formatted message is passed both as the message and as the last substitution, after the
     * two placement values.
     */
    public static b_2 a(x4.c_2 placementInfo) {
        String message = String.format("Cannot show ad that is not loaded for placement %s", placementInfo.c());
        return new b_2(c_2.AD_NOT_LOADED_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    public static b_2 b(String message) {
        return new b_2(c_2.SCAR_UNSUPPORTED, message);
    }

    public static b_2 c(x4.c_2 placementInfo, String message) {
        return new b_2(c_2.INTERNAL_LOAD_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    public static b_2 d(x4.c_2 placementInfo, String message) {
        return new b_2(c_2.INTERNAL_SHOW_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    /**
     * Signals errors have no placement, so the message is the only substitution.
     */
    public static b_2 e(String message) {
        return new b_2(c_2.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static b_2 f(String placement, String adUnitId, String message) {
        return new b_2(c_2.NO_AD_ERROR, message, placement, adUnitId, message);
    }

    public static b_2 g(x4.c_2 placementInfo) {
        String message = String.format("Missing queryInfoMetadata for ad %s", placementInfo.c());
        return new b_2(c_2.QUERY_NOT_FOUND_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    /**
     * Every error built by this class reports the GMA domain.
     */
    @Override
    public String getDomain() {
        return "GMA";
    }
}
