/*
 * Two-argument counterpart of IAction1; ConfigGetterEventHandler and GluActivityLifecycleCallbacks
 * use it for their callbacks.
 */
package csdk.gluads.util;

public interface IAction2<A, B> {
    void apply(A first, B second);
}
