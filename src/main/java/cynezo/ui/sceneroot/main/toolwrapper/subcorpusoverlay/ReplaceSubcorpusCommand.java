/*
 * Replaces one subcorpus of a corpus with an edited version. When the replacement fails, it shows
 * the user an error alert and then throws HandledException wrapping the cause.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.io.IOException;

import javafx.scene.control.Alert;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record ReplaceSubcorpusCommand(Corpus corpus, Subcorpus originalSubcorpus,
    Subcorpus newSubcorpus) implements Command {

  @Override
  public void execute() throws HandledException {
    try {
      this.corpus.replaceSubcorpus(this.originalSubcorpus, this.newSubcorpus);
    } catch (IllegalArgumentException e) {
      // The original subcorpus is no longer in the corpus
      Alerter.showAndWait(Alert.AlertType.ERROR,
          I18n.getMessageProperty("subcorpus.alreadyEdited"));
      // The alert is shown before the throw, so the user has already been informed by the time the
      // exception reaches the caller.
      throw new HandledException(e);
    } catch (IOException e) {
      Alerter.showErrorAndWait(I18n.getMessageProperty("subcorpus.couldNotDeleteTermList"),
          e);
      throw new HandledException(e);
    }
  }

  @Override
  public String getActivityDescription() {
    // The description names the new subcorpus, not the original.
    return I18n.getMessage("activity.editedSubcorpus", this.newSubcorpus.getInternationalName());
  }
}
