package cynezo.ui.node.pathchooser;

import java.io.File;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * A {@link javafx.event.Event} that represents a path being chosen.
 */
public class PathChosenEvent extends Event {

    /**
     * This is a subtype of Event.ANY, so handlers registered for ANY also receive it.
     */
    public static final EventType<PathChosenEvent> PATH_CHOSEN = new EventType<>(ANY, "PATH_CHOSEN");
    public final List<File> files;

    /**
     * Create a new {@link PathChosenEvent}.
     *
     * @param sourceAndTarget the source and target of the event
     * @param files           the files affected by this event
     */
    public PathChosenEvent(PathChooser sourceAndTarget, List<File> files) {
        super(sourceAndTarget, sourceAndTarget, PATH_CHOSEN);
        // The list is stored as passed. MultiPathChooser passes only newly added files, which may
        // be an empty list.
        this.files = files;
    }
}
