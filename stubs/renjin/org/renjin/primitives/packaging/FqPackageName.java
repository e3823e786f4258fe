// Stand-in for Renjin's org.renjin.primitives.packaging.FqPackageName: a package's fully qualified name (nothing reads it here).
package org.renjin.primitives.packaging;

public class FqPackageName {

    /**
     * Arguments are ignored.
     */
    public FqPackageName(String groupId, String name) {
    }
}
