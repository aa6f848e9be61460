package csdk.glucentralservices.util;

/** The ads tree's two-argument action, under the name that the central services' files use. */
public interface IAction2<A, B> extends csdk.gluads.util.IAction2<A, B> {
}
