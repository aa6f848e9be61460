/*
 * Builds ad errors from a code, an optional message and substitution values, with each static
 * factory fixing the code for one failure. Factories that take placementInfo pass
 * placementInfo.c() and placementInfo.d() ahead of the message as substitutions. getDomain is
 * overridden for every instance.
 */
package com.unity3d.scar.adapter.common;

public class GMAAdsError extends m_2 {
    public GMAAdsError(c_2 code, String message, Object... substitutions) {
        super(code, message, substitutions);
    }

    public GMAAdsError(c_2 code, Object... substitutions) {
        // Leaves the message null, so only the code and the substitutions describe the error.
        this(code, null, substitutions);
    }

    /**
     * The formatted message is passed both as the message and as the last substitution, after the
     * two placement values.
     */
    public static GMAAdsError a(x4.c_2 placementInfo) {
        String message = String.format("Cannot show ad that is not loaded for placement %s", placementInfo.c());
        return new GMAAdsError(c_2.AD_NOT_LOADED_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    public static GMAAdsError b(String message) {
        // The message is set, but no substitutions are passed.
        return new GMAAdsError(c_2.SCAR_UNSUPPORTED, message);
    }

    public static GMAAdsError c(x4.c_2 placementInfo, String message) {
        // Same layout as a, but with the caller's message for a failed load; d does the same for a
        // failed show.
        return new GMAAdsError(c_2.INTERNAL_LOAD_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    public static GMAAdsError d(x4.c_2 placementInfo, String message) {
        return new GMAAdsError(c_2.INTERNAL_SHOW_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    /**
     * Signals errors have no placement, so the message is the only substitution.
     */
    public static GMAAdsError e(String message) {
        return new GMAAdsError(c_2.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static GMAAdsError f(String placement, String adUnitId, String message) {
        // Takes placement and ad unit as plain strings instead of placementInfo; ScarAdapterBase.c
        // uses it when no ad is stored.
        return new GMAAdsError(c_2.NO_AD_ERROR, message, placement, adUnitId, message);
    }

    public static GMAAdsError g(x4.c_2 placementInfo) {
        String message = String.format("Missing queryInfoMetadata for ad %s", placementInfo.c());
        return new GMAAdsError(c_2.QUERY_NOT_FOUND_ERROR, message, placementInfo.c(), placementInfo.d(), message);
    }

    /**
     * Every error built by this class reports the GMA domain.
     */
    @Override
    public String getDomain() {
        return "GMA";
    }
}
