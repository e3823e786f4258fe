// Stand-in for Renjin's org.renjin.packaging.ResolvedDependency: a package found in a Renjin package repository.
package org.renjin.packaging;

public class ResolvedDependency {

    private final String groupId;
    private final String name;

    public ResolvedDependency(String groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }
}
