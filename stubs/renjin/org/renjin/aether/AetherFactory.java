// Stand-in for Renjin's org.renjin.aether.AetherFactory: the package repositories, by name only (nothing is downloaded from them).
package org.renjin.aether;

import org.eclipse.aether.repository.RemoteRepository;

public class AetherFactory {

    public static RemoteRepository renjinRepo() {
        // Empty URL, unlike Renjin.
        return new RemoteRepository.Builder("renjin", "default", "").build();
    }

    public static RemoteRepository mavenCentral() {
        return new RemoteRepository.Builder("central", "default", "").build();
    }
}
