/*
 * Adds a hopscotch to the stored preferences. It builds a fresh WordsPreferences whose hopscotch
 * list is the current list combined with newHopscotch, then installs it through
 * PreferencesManager.setWords.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch;

import java.util.List;

import cynezo.command.Command;
import cynezo.preferences.PreferencesManager;
import cynezo.preferences.WordsPreferences;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.collection.CollectionUtil;

/**
 * A {@link Command} that adds a new {@link Hopscotch} to the global preferences.
 */
public record AddHopscotchCommand(Hopscotch newHopscotch) implements Command {

    @Override
    public void execute() {
        var newWordsPreferences = new WordsPreferences();

        // The current list is read when execute runs, not when the command is created, so the
        // result builds on whatever is stored at that moment.
        List<Hopscotch> newHopscotches = CollectionUtil.withAll(PreferencesManager.getWords().getHopscotches(), newHopscotch);
        newWordsPreferences.setHopscotches(newHopscotches);
        PreferencesManager.setWords(newWordsPreferences);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.addedHopscotch", newHopscotch.name());
    }
}
