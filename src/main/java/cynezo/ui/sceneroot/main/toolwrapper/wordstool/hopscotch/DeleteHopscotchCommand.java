/*
 * Removes a hopscotch from the stored preferences. It builds a fresh WordsPreferences whose
 * hopscotch list is the current list without the given hopscotch, then installs it through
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
 * A {@link Command} that deletes an existing {@link Hopscotch} from the preferences.
 */
public record DeleteHopscotchCommand(Hopscotch hopscotch) implements Command {

    @Override
    public void execute() {
        var newWordsPreferences = new WordsPreferences();

        // The current list is read when execute runs, so the removal applies to whatever
        // hopscotches are stored at that moment.
        List<Hopscotch> newHopscotches = CollectionUtil.withoutAll(PreferencesManager.getWords().getHopscotches(), hopscotch);
        newWordsPreferences.setHopscotches(newHopscotches);
        PreferencesManager.setWords(newWordsPreferences);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.deletedHopscotch", hopscotch.name());
    }
}
