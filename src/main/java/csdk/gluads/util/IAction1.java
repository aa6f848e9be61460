/*
 * A callback that takes one value and returns nothing; it declares no checked exceptions.
 */
package csdk.gluads.util;

public interface IAction1<T> {
    void apply(T argument);
}
