// Stand-in for Renjin's org.renjin.aether.AetherPackageLoader: loads no package (GNU R's library() loads the packages installed in R).
package org.renjin.aether;

import java.util.List;
import java.util.Optional;

import org.eclipse.aether.repository.RemoteRepository;
import org.renjin.primitives.packaging.FqPackageName;
import org.renjin.primitives.packaging.Package;

public class AetherPackageLoader {

    public AetherPackageLoader() {
    }

    public AetherPackageLoader(ClassLoader parentClassLoader) {
    }

    public AetherPackageLoader(ClassLoader parentClassLoader, List<RemoteRepository> remoteRepositories) {
    }

    /**
     * Always empty, unlike Renjin, which loads it.
     */
    public Optional<Package> load(String packageName) {
        return Optional.empty();
    }

    public Optional<Package> load(FqPackageName name) {
        return Optional.empty();
    }
}
