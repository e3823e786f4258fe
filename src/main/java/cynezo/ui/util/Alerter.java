/*
 * Builds and shows JavaFX alerts whose header and content are bound to observable strings, so the
 * shown text follows later changes such as a new language pack. Alerts are built on the FX thread
 * through PlatformUtil.getValueFromFxThread. The showAndWait variants block and return the chosen
 * button, while the show variants open a non-modal alert and return it at once. Every alert comes
 * from the shared createAlert, which trims long text, wraps it in a scrollable label, sets the
 * main stage as owner when possible, and applies the theme stylesheets and base font size.
 */
package cynezo.ui.util;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

public class Alerter {

    /**
     * The stack trace is printed first. The message then shows the given text followed by
     * tab-indented lines with the exception's type and message, and runNowOrLater lets this be
     * called from any thread.
     */
    public static void showErrorAndWait(final ObservableValue<String> text, final Throwable e) {
        e.printStackTrace();
        PlatformUtil.runNowOrLater(() -> showAndWait(Alert.AlertType.ERROR, BindingUtil.concatObservably(
                text, "\n\t", I18n.getMessageProperty("error.type", e.getClass()), "\n\t",
                I18n.getMessageProperty("error.message", e.getMessage()))));
    }

    public static Optional<ButtonType> showAndWait(final Alert.AlertType alertType, final ObservableValue<String> text,
            final ButtonType... buttonTypes) {
        final Alert alert = createAlert(alertType, text, buttonTypes);
        return showAndWait(alert);
    }

    public static Optional<ButtonType> showAndWait(final Alert.AlertType alertType, final ObservableValue<String> header,
            final ObservableValue<String> text, final ButtonType... buttonTypes) {
        final Alert alert = createAlert(alertType, header, text, buttonTypes);
        return showAndWait(alert);
    }

    public static Optional<ButtonType> showAndWait(final Alert.AlertType alertType, final ObservableValue<String> header,
            final Node content, final ButtonType... buttonTypes) {
        // An empty text is passed because the given node replaces the content that createAlert
        // built.
        final Alert alert = createAlert(alertType, header, new SimpleStringProperty(""), buttonTypes);
        alert.getDialogPane().setContent(content);
        return showAndWait(alert);
    }

    public static Alert show(final Alert.AlertType alertType, final ObservableValue<String> header,
            final ObservableValue<String> text, final ButtonType... buttonTypes) {
        return show(alertType, header, text, Optional.empty(), buttonTypes);
    }

    public static Alert show(final Alert.AlertType alertType, final ObservableValue<String> header,
            final ObservableValue<String> text, final Optional<ButtonType> defaultButtonType,
            final ButtonType... buttonTypes) {
        return PlatformUtil.getValueFromFxThread(() -> {
            final Alert alert = createAlert(alertType, header, text, buttonTypes);
            // With no modality the user can keep working in other windows while the alert is open.
            alert.initModality(Modality.NONE);
            // Without a default button type the alert keeps the default-button setup that Alert
            // gives it.
            defaultButtonType.ifPresent(buttonType -> DialogUtil.setDefaultButton(alert, buttonType));
            alert.show();
            return alert;
        });
    }

    public static Alert show(final Alert.AlertType alertType, final ObservableValue<String> header, final Node content,
            final ButtonType... buttonTypes) {
        return PlatformUtil.getValueFromFxThread(() -> {
            // The empty text is built and then discarded when setContent swaps in the given node.
            final Alert alert = createAlert(alertType, header, new SimpleStringProperty(""), buttonTypes);
            alert.initModality(Modality.NONE);
            alert.getDialogPane().setContent(content);
            alert.show();
            return alert;
        });
    }

    private static Alert createAlert(final Alert.AlertType alertType, final ObservableValue<String> header,
            final ObservableValue<String> text, final ButtonType... buttonTypes) {
        final Alert alert = createAlert(alertType, text, buttonTypes);
        // The header binding is added on top of the alert that the text-only overload built on the
        // FX thread.
        alert.headerTextProperty().bind(header);
        return alert;
    }

    private static Alert createAlert(final Alert.AlertType alertType, final ObservableValue<String> text,
            final ButtonType... buttonTypes) {
        return PlatformUtil.getValueFromFxThread(() -> {
            final Alert alert = new Alert(alertType, "", buttonTypes);
            // Recomputes when the text or the language pack changes, so the trimming note is
            // translated as well. A 12000-character text shows its first 10000 characters followed
            // by "... (", the note and ")"; a text of 10000 characters or fewer is shown
            // unchanged.
            alert.contentTextProperty().bind(Bindings.createStringBinding(() -> text.getValue().length() <= 10000
                            ? text.getValue()
                            : text.getValue().substring(0, 10000) + "... (" +
                            I18n.getMessage("alert.trimmedForPerformance") + ")",
                    text, PreferencesManager.getLanguagePackProperty()));
            final Label label = LabelUtil.createLabel(alert.contentTextProperty());
            label.getStyleClass().add("content-text");
            // Long content scrolls inside the dialog, and the Vgrow setting lets the scroll pane
            // take the extra height when the dialog is resized.
            final ScrollPane scrollPane = new ScrollPane(label);
            scrollPane.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            final VBox paddingBox = new VBox(scrollPane);
            final DialogPane dialogPane = alert.getDialogPane();
            dialogPane.setContent(paddingBox);

            final Stage stage = CyneZoXApplication.getStage();
            // The owner is set only when the main stage exists and already has a scene; otherwise
            // the alert opens without an owner.
            if (stage != null && stage.getScene() != null) {
                alert.initOwner(stage);
            }

            // Tracks the base font-size preference, so open alerts restyle when it changes.
            dialogPane.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
            dialogPane.getStylesheets().addAll(Styles.THEME_STYLESHEET, Styles.SPECIFICS_STYLESHEET);

            DialogHandler.limitInitialSize(dialogPane);

            alert.setResizable(true);
            dialogPane.setMinHeight(Double.NEGATIVE_INFINITY); // minimum height follows the preferred height

            return alert;
        });
    }

    private static Optional<ButtonType> showAndWait(final Alert alert) {
        // Showing and waiting both happen on the FX thread, and the caller receives the button
        // result.
        return PlatformUtil.getValueFromFxThread(alert::showAndWait);
    }
}
