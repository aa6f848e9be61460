/*
 * Builds a logger tagged with the owner class's simple name; every call returns a new instance.
 */
package csdk.gluads.util.log;

public final class YLoggerFactory {
    private YLoggerFactory() {}

    public static YLogger getLogger(Class<?> owner) {
        return new YLogger(owner.getSimpleName());
    }
}
