/*
 * Checked exception that carries a domain and an integer code next to its message. The Code enum
 * supplies the framework's own codes, and every constructor ends in the four-argument one.
 */
package com.ea.nimble;

/**
 * An error of the framework: a domain, a code within it and a message.
 */
public class Error extends Exception {
    private static final long serialVersionUID = 1L;

    public static final String ERROR_DOMAIN = "NimbleError";

    /** The framework's own error codes, in domain ERROR_DOMAIN. */
    public enum Code {
        SYSTEM_UNEXPECTED(100),
        NOT_AVAILABLE(101),
        UNSUPPORTED(102),
        INVALID_ARGUMENT(300);

        private final int m_value;

        Code(int value) {
            m_value = value;
        }

        public int intValue() {
            return m_value;
        }
    }

    private final String m_domain;
    private final int m_code;

    /**
     * Domain ERROR_DOMAIN, code 0, no message and no cause.
     */
    public Error() {
        this(ERROR_DOMAIN, 0, null, null);
    }

    public Error(Code code, String message) {
        this(ERROR_DOMAIN, code.intValue(), message, null);
    }

    public Error(String domain, int code, String message) {
        this(domain, code, message, null);
    }

    public Error(String domain, int code, String message, Throwable cause) {
        super(message, cause);
        m_domain = domain;
        m_code = code;
    }

    public int getCode() {
        return m_code;
    }

    @Override
    public String toString() {
        // For example, new Error(Code.INVALID_ARGUMENT, "bad id") prints as Error
        // NimbleError(300): bad id. With no message, the text ends in null.
        return "Error " + m_domain + "(" + m_code + "): " + getMessage();
    }
}
