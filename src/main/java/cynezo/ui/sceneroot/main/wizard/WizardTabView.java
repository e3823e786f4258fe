/*
 * Wizard tab controller that exposes its action button.
 */
package cynezo.ui.sceneroot.main.wizard;

import javafx.scene.control.Button;

public interface WizardTabView {
    Button getButton();
}
