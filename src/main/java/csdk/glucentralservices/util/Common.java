package csdk.glucentralservices.util;

/** The ads tree's helpers (propagate, runOnUIThread), under the name that the central services' files use. */
public class Common extends csdk.gluads.util.Common {
}
