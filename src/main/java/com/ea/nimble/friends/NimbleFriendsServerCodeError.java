package com.ea.nimble.friends;

/**
 * Error in the NimbleFriendsServerCodeError domain, carrying a server error code.
 */
public class NimbleFriendsServerCodeError extends com.ea.nimble.Error {

    private static final long serialVersionUID = 1L;
    /**
     * Every instance shares this domain, so callers distinguish server failures by the error code
     * alone.
     */
    public static final String NIMBLE_FRIENDS_SERVER_CODE_ERROR_DOMAIN = "NimbleFriendsServerCodeError";
    
    /**
     * Create a NimbleFriendsServerCodeError.
     * 
     * @param code - error code.
     * @param message - String of error message.
     */
    public NimbleFriendsServerCodeError(int code, String message) {
        super(NIMBLE_FRIENDS_SERVER_CODE_ERROR_DOMAIN, code, message);
    }

    /**
     * Create a NimbleFriendsServerCodeError.
     * 
     * @param code - error code.
     * @param message - String of error message.
     * @param t - Throwable object associate with this error.
     */
    public NimbleFriendsServerCodeError(int code, String message, Throwable t) {
        super(NIMBLE_FRIENDS_SERVER_CODE_ERROR_DOMAIN, code, message, t);
    }
    
}
