// Stand-in for Renjin's org.renjin.eval.SessionBuilder: GNU R starts with its default packages and loads others itself.
package org.renjin.eval;

import org.renjin.aether.AetherPackageLoader;

public class SessionBuilder {

    public SessionBuilder withDefaultPackages() {
        return this;
    }

    /**
     * The loader is ignored.
     */
    public SessionBuilder setPackageLoader(AetherPackageLoader packageLoader) {
        return this;
    }

    public Session build() {
        return new Session();
    }
}
