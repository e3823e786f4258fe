package cynezo.ui.node.pathchooser;

import javafx.event.EventTarget;

/**
 * A common interface for the path choosers.
 */
public interface PathChooser extends EventTarget {
}
