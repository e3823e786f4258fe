package cynezo.ui.util;

import com.sun.javafx.scene.control.LabeledText;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import cynezo.ui.util.i18n.I18n;

/**
 * A wrapper for the separate fxml and controller classes needed for FX dialogs.
 *
 * @param <C> The controller type
 * @param <N> The root node type
 */
public class ControlledFxml<C, N extends Parent> {

    /**
     * Resolves every key to "%" + key, so FXMLLoader leaves "%key" texts as they are and no key
     * can be missing during load; updateTextPropertyBindings later binds them to I18n message
     * properties. The key set is that of the fallback language pack.
     */
    private static final ResourceBundle IDENTITY_MAPPING_BUNDLE = new ResourceBundle() {
        private final Enumeration<String> keys =
                ResourceBundle.getBundle("messages", I18n.FALLBACK_LANGUAGE_PACK).getKeys();

        @Override
        protected Object handleGetObject(String key) {
            return "%" + key;
        }

        @Override
        public Enumeration<String> getKeys() {
            return keys;
        }
    };

    private final C controller;
    private final N root;

    /**
     * The class is used only to locate the FXML in its package; the controller is whatever the
     * FXML's fx:controller creates.
     */
    public <D extends C> ControlledFxml(Class<D> controllerClass, String fxmlResourceName) throws IOException {
        this(controllerClass.getResource(fxmlResourceName));
    }

    /**
     * Create a new instance of a controlled fxml.
     * XXX: This method expects the fxml file to exist in the same package as the provided controller.
     *
     * @param controller      The controller instance to load the fxml with
     * @param fxmlResourceName The resource name of the fxml file
     * @param <D>             The subclass of {@code C} to be provided as the controller
     * @throws IOException If loading the fxml file fails
     */
    public <D extends C> ControlledFxml(D controller, String fxmlResourceName) throws IOException {
        this(controller, controller.getClass().getResource(fxmlResourceName));
    }

    /**
     * Without a supplied controller, getController returns what FXMLLoader created, or null if the
     * FXML names none.
     */
    public ControlledFxml(URL fxmlUrl) throws IOException {
        this(Optional.empty(), fxmlUrl);
    }

    /**
     * Create a new instance of a controlled fxml.
     */
    public <D extends C> ControlledFxml(D controller, URL fxmlUrl) throws IOException {
        this(Optional.ofNullable(controller), fxmlUrl);
    }

    /**
     * Create a new instance of a controlled fxml.
     */
    public <D extends C> ControlledFxml(Optional<D> controller, URL fxmlUrl) throws IOException {
        // setController has to happen before load(), which is where fields are injected into the
        // controller.
        FXMLLoader loader = new FXMLLoader(fxmlUrl, IDENTITY_MAPPING_BUNDLE);
        controller.ifPresent(loader::setController);
        root = loader.load();
        this.controller = loader.getController();

        updateTextPropertyBindings();

        // Update the bindings once more on the second animation frame
        AnimationTimer timer = new AnimationTimer() {
          private int count = 0;

          @Override
          public void handle(long now) {
            // The first frame only counts; the pass on the second frame catches nodes added after
            // loading, and stop() keeps it to a single run.
            if (count == 1) {
              updateTextPropertyBindings();
              stop();
            } else {
              ++count;
            }
          }
        };

        timer.start();
    }

    public C getController() {
        return controller;
    }

    public N getRoot() {
        return root;
    }

    /**
     * Binds every text in the subgraph that starts with "%" to the i18n message property
     * whose key follows the "%".
     */
    private void updateTextPropertyBindings() {
        NodeUtil.forEverythingInSubgraph(root, node -> {
                    if (node instanceof Labeled) {
                        Labeled text = (Labeled) node;
                        updateTextPropertyBinding(text.textProperty());
                    } else if (node instanceof Text && !(node instanceof LabeledText)) { // LabeledText belongs to a Labeled, which is handled above
                        Text text = (Text) node;
                        updateTextPropertyBinding(text.textProperty());
                    } else if (node instanceof Tooltip) {
                        Tooltip text = (Tooltip) node;
                        updateTextPropertyBinding(text.textProperty());
                    } else if (node instanceof MenuItem) {
                        MenuItem text = (MenuItem) node;
                        updateTextPropertyBinding(text.textProperty());
                    } else if (node instanceof TextInputControl) {
                        TextInputControl text = (TextInputControl) node;
                        updateTextPropertyBinding(text.promptTextProperty());
                    }
                }
        );
    }

    private void updateTextPropertyBinding(StringProperty textProperty) {
        String text = textProperty.get();
        // Null texts and texts without the "%" prefix are left alone; "%save" binds to the key
        // "save".
        if (text != null && text.startsWith("%")) {
            String key = text.substring(1);
            // Without this check, the repeated pass would rebind; a property already bound
            // elsewhere is also left untouched.
            if (!textProperty.isBound()) {
                textProperty.bind(I18n.getMessageProperty(key));
            }
        }
    }
}
