/*
 * Mutable pair of strings with public fields, so holders may change the name or the source after
 * construction.
 */
package csdk.gluads.util;

/**
 * The name of a show placement and where that name came from.
 */
public class PlacementInfo {
    public String mSource;
    public String mName;

    public PlacementInfo(String source, String name) {
        mSource = source;
        mName = name;
    }
}
