/*
 * Unchecked, so config-building code can throw it without declaring it; the message is the only
 * detail it carries.
 */
package csdk.gluads.impl;

/**
 * The ads config asks for something that cannot be built.
 */
public class IllegalConfigurationException extends RuntimeException {
    public IllegalConfigurationException(String message) {
        super(message);
    }
}
