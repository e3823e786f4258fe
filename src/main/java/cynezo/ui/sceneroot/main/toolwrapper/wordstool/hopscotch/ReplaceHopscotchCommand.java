/*
 * Swaps a saved hopscotch for its edited version in the words preferences. It copies the current
 * hopscotch list, finds the original by equality and puts the new one at the same position. It
 * then stores a fresh WordsPreferences holding that list. If the original is absent, it shows an
 * error alert and throws HandledException, so nothing is stored.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;

import cynezo.command.Command;
import cynezo.preferences.PreferencesManager;
import cynezo.preferences.WordsPreferences;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record ReplaceHopscotchCommand(Hopscotch originalHopscotch, Hopscotch newHopscotch)
		implements Command {
	
	@Override
	public void execute() throws HandledException {
		List<Hopscotch> hopscotches =
				new ArrayList<>(PreferencesManager.getWords().getHopscotches());
		
		// indexOf compares with equals, so the first equal entry is replaced and the list keeps
		// its order.
		int indexOfOriginal = hopscotches.indexOf(originalHopscotch);
		
		if (indexOfOriginal < 0) { // Original hopscotch not found; nothing to replace
			Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty(
					originalHopscotch.isNGram() ? "nGram.editingUnsuccessful"
							: "skipGram.editingUnsuccessful"));
			
			throw new HandledException();
		}
		
		hopscotches.set(indexOfOriginal, newHopscotch);
		
		WordsPreferences newWordsPreferences = new WordsPreferences();
		newWordsPreferences.setHopscotches(hopscotches);
		PreferencesManager.setWords(newWordsPreferences);
	}
	
	@Override
	public String getActivityDescription() {
		return I18n.getMessage("activity.editedHopscotch", newHopscotch.name());
	}
	
}
