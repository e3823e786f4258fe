// Stand-in for Renjin's org.renjin.primitives.packaging.Package: a Renjin package loaded from a repository (never, here: GNU R loads its own packages with library()).
package org.renjin.primitives.packaging;

public class Package {
}
