// Stand-in for Renjin's org.renjin.eval.Session: the settings of an R session (the GNU R process keeps its own).
package org.renjin.eval;

public class Session {
}
