/*
 * Loads a Renjin package from a bare package name. FixedPackageRepoClient resolves the name to a
 * group id and a package name, and the inherited fully qualified load then fetches the package.
 * The constructors only pass their arguments to the superclass.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.aether.repository.RemoteRepository;
import org.renjin.aether.AetherPackageLoader;
import org.renjin.packaging.ResolvedDependency;
import org.renjin.primitives.packaging.FqPackageName;

public class FixedAetherPackageLoader extends AetherPackageLoader {

    public FixedAetherPackageLoader() {
        super();
    }

    public FixedAetherPackageLoader(ClassLoader parentClassLoader) {
        super(parentClassLoader);
    }

    public FixedAetherPackageLoader(ClassLoader parentClassLoader, List<RemoteRepository> remoteRepositories) {
        super(parentClassLoader, remoteRepositories);
    }

    @Override
    public Optional<org.renjin.primitives.packaging.Package> load(String packageName) {
        FixedPackageRepoClient client = new FixedPackageRepoClient();
        Map<String, ResolvedDependency> resolution;
        try {
            // Resolves a one-element list. An IOException is rethrown as a RuntimeException, so
            // callers get an exception rather than an empty result.
            resolution = client.resolve(Collections.singletonList(packageName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (resolution.containsKey(packageName)) {
            ResolvedDependency resolvedDependency = resolution.get(packageName);
            // This calls the inherited load(FqPackageName) overload, not this method, so there is
            // no recursion.
            return load(new FqPackageName(resolvedDependency.getGroupId(), resolvedDependency.getName()));
        } else {
            // A name missing from the resolution map gives an empty Optional.
            return Optional.empty();
        }
    }
}
