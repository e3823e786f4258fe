// Stand-in for luceneupgrader's org.trypticon.luceneupgrader.InfoStream: receives the upgrade's log messages.
package org.trypticon.luceneupgrader;

public abstract class InfoStream {

    public abstract void message(String component, String message);

    public abstract boolean isEnabled(String component);
}
