/*
 * Shared Intent extra keys and result and request codes; each key is the class's simple name plus
 * a suffix, for example "Constants.url".
 */
package com.ea.nimble;

class Constants {
    public static final String EXTRA_URL = Constants.class.getSimpleName() + ".url";
    public static final String EXTRA_REDIRECT_URL = Constants.class.getSimpleName() + ".redirect_url";
    public static final String EXTRA_ERROR = Constants.class.getSimpleName() + ".error";
    public static final String CUSTOM_TAB_REDIRECT_ACTION = Constants.class.getSimpleName() + ".customTabRedirectAction";
    public static final int CUSTOM_TAB_REQUEST_CODE = 100;
    public static final int RESULT_ERROR = 10;
}
