/*
 * Error type for Google sign-in failures, always carrying the NimbleGoogleError domain and a
 * numeric code taken from Code. The constructors pass the domain, the code's int value, the
 * description and an optional cause to Error. isError compares the stored code with a raw int.
 */
package com.ea.nimble;

public class NimbleGoogleError extends Error {
	public static final String NIMBLE_GOOGLE_ERROR_DOMAIN = "NimbleGoogleError";
	public static final String GOOGLE_COMMON_STATUS_CODES_ERROR_DOMAIN = "GoogleCommonStatusCodesError";
	public static final String GOOGLE_GAMES_ACITIVTY_RESULT_CODES_ERROR_DOMAIN = "GoogleGamesAcitivytResultCodesError";
	public static final String GOOGLE_API_CONNECTION_RESULT_ERROR_DOMAIN = "GoogleApiConnectionResultError";

	/**
	 * These numbers are what callers get from getCode; for example, ACCOUNT_LOGIN_CANCELLED yields
	 * 10002.
	 */
	public enum Code {
	    ACCOUNT_LOGIN_REQUIRED(10000),
	    ACCOUNT_ALREADY_LOGGED_IN(10001),
	    ACCOUNT_LOGIN_CANCELLED(10002),
	    ACCOUNT_LOGIN_FAILED(10003),
	

	    INVALID_PLAYER_ID_FROM_GOOGLE(10010),
	    GET_USER_INFO_FAIL(10011),
	    GET_SERVER_AUTH_CODE_FAIL(10012);
	    
	    private int m_value;

	    Code(int value) {
	        m_value = value;
	    }

	    public int intValue() {
	        return m_value;
	    }
	}

	// Generated serial version UID
	private static final long serialVersionUID = 1L;

	/****************************************************
	 * Constructors 
	 ****************************************************/
    public NimbleGoogleError() {
    }

    public NimbleGoogleError(Code reason, String description) {
    	super(NIMBLE_GOOGLE_ERROR_DOMAIN, reason.intValue(), description, null);
    }
    
    public NimbleGoogleError(Code reason, String description, Throwable throwable) {
    	super(NIMBLE_GOOGLE_ERROR_DOMAIN, reason.intValue(), description, throwable);
    }

    
    /****************************************************
	* member functions
	****************************************************/
    public boolean isError(int errorCode) {
    	// For an error built with ACCOUNT_LOGIN_FAILED, isError(10003) is true and isError(10002)
    	// is false.
    	return getCode() == errorCode;
    }
}
