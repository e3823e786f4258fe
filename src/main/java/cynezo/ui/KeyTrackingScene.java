/*
 * A Scene that records which keys are pressed, and also handles zoom shortcuts and the base
 * font-size style. Event filters on every key and mouse event feed two sets. downKeys holds keys
 * currently pressed, and heldKeys holds keys that sent a second KEY_PRESSED without a release, as
 * auto-repeat does. On every event the modifier keys are resynced from the event's own modifier
 * flags, so a missed release is corrected by the next mouse move. When the window loses focus,
 * both sets are cleared. All access to the sets goes through synchronized methods, so readers on
 * other threads see a consistent state.
 */
package cynezo.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import cynezo.preferences.Preferences;
import cynezo.preferences.PreferencesManager;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

/**
 * A scene that keeps track of which keyboard keys are pressed.
 */
public class KeyTrackingScene extends Scene {

    /**
     * When zooming to and from a certain value, the requested zoom will not be exactly met unless small inaccuracies are allowed for.
     */
    private static final double EPSILON = 0.0001;

    /**
     * The full set of modifiers resynced on each event. Any of these not flagged as down by an
     * event is removed from downKeys.
     */
    private static final List<KeyCode> MODIFIER_KEYS = List.of(KeyCode.SHIFT, KeyCode.CONTROL, KeyCode.ALT, KeyCode.META, KeyCode.SHORTCUT);

    private final Set<KeyCode> downKeys = new HashSet<>();
    /**
     * Always a subset of downKeys, because keys only enter it when they are already down and leave
     * both sets on release.
     */
    private final Set<KeyCode> heldKeys = new HashSet<>();

    public KeyTrackingScene(Parent root) {
        super(root);

        // Tracks the focus of whichever window currently holds the scene, and stays false while
        // the scene has no window.
        ObservableValue<Boolean> hasFocusProperty = BindingUtil.mapToCollapsedProperty(
                windowProperty(),
                window -> window == null
                        ? new SimpleBooleanProperty(false)
                        : window.focusedProperty()
        );
        hasFocusProperty.addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                clearKeysDownAndHeld(); // Avoid keys being stuck as down when they can't really be pressed if there is no focus
            }
        });
        // Filters run in the capture phase, before any node can consume the event, so tracking
        // sees every key and mouse event.
        addEventFilter(KeyEvent.ANY, this::updateKeysDown);
        addEventFilter(MouseEvent.ANY, this::updateKeysDown);

        // Rebinds the style whenever the root changes, so a replaced root also gets the base
        // font-size style.
        BindingUtil.addEagerListenerAndFire(
                rootProperty(),
                () -> getRoot().styleProperty().bind(
                        PreferencesManager.getBaseFontSizeStyleProperty()
                )
        );
        // PLUS, EQUALS and the numpad ADD all count as zoom in, and MINUS and the numpad SUBTRACT
        // as zoom out. The EPSILON margin means a zoom that sits a rounding error below the
        // maximum counts as at the maximum, so no further step is taken.
        addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (PreferencesManager.getZoom() < Preferences.MAX_ZOOM - EPSILON && (
                new KeyCodeCombination(KeyCode.PLUS, KeyCombination.SHORTCUT_DOWN).match(keyEvent) ||
                new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN).match(keyEvent) ||
                new KeyCodeCombination(KeyCode.ADD, KeyCombination.SHORTCUT_DOWN).match(keyEvent)
            )) {
                PreferencesManager.setZoom(PreferencesManager.getZoom() + Preferences.ZOOM_STEP);
            } else if (PreferencesManager.getZoom() > Preferences.MIN_ZOOM + EPSILON && (
                new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN).match(keyEvent) ||
                new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.SHORTCUT_DOWN).match(keyEvent)
            )) {
                PreferencesManager.setZoom(PreferencesManager.getZoom() - Preferences.ZOOM_STEP);
            }
        });
    }

    /**
     * True from the first press until release, or until focus is lost.
     */
    public synchronized boolean isKeyDown(KeyCode keyCode) {
        return downKeys.contains(keyCode);
    }

    /**
     * True only once the key has auto-repeated.
     */
    public synchronized boolean isKeyHeld(KeyCode keyCode) {
        return heldKeys.contains(keyCode);
    }

    private synchronized void clearKeysDownAndHeld() {
        downKeys.clear();
        heldKeys.clear();
    }

    private synchronized void updateKeysDown(KeyEvent keyEvent) {
        // Runs for every key event type, including KEY_TYPED, before the press/release logic.
        updateModifierKeys(keyEvent);
        if (keyEvent.getEventType() == KeyEvent.KEY_PRESSED) {
            // add returns false when the key was already down. For example, pressing A gives down
            // {A}, a repeat press adds A to held, and a release removes A from both.
            boolean wasNotDown = downKeys.add(keyEvent.getCode());
            if (!wasNotDown) {
                heldKeys.add(keyEvent.getCode());
            }
        } else if (keyEvent.getEventType() == KeyEvent.KEY_RELEASED) {
            downKeys.remove(keyEvent.getCode());
            heldKeys.remove(keyEvent.getCode());
        }
    }

    private synchronized void updateKeysDown(MouseEvent mouseEvent) {
        updateModifierKeys(mouseEvent);
    }

    private synchronized void updateModifierKeys(InputEvent inputEvent) {
        // For example, an event with Shift and the platform shortcut down on Windows gives [SHIFT,
        // CONTROL, SHORTCUT]. ALT and META are then removed from downKeys, and the three flagged
        // keys are added.
        List<KeyCode> modifierKeysDown = getModifierKeysDown(inputEvent);
        List<KeyCode> modifierKeysUp = CollectionUtil.withoutAll(MODIFIER_KEYS, modifierKeysDown);
        // Removal happens before addition, so a key present in both lists ends up down. Modifiers
        // changed here never enter heldKeys.
        downKeys.removeAll(modifierKeysUp);
        downKeys.addAll(modifierKeysDown);
    }

    private List<KeyCode> getModifierKeysDown(InputEvent inputEvent) {
        if (inputEvent instanceof KeyEvent keyEvent) {
            return getModifierKeysDown(keyEvent);
        } else if (inputEvent instanceof MouseEvent mouseEvent) {
            return getModifierKeysDown(mouseEvent);
        } else {
            // Both filters pass only KeyEvent or MouseEvent, so this branch is reached only by
            // other callers.
            throw new IllegalArgumentException(
                    "Event should be a KeyEvent or MouseEvent, but was a " + inputEvent.getClass() + "."
            );
        }
    }

    /**
     * The list follows the order of MODIFIER_KEYS and has at most five entries.
     */
    private List<KeyCode> getModifierKeysDown(KeyEvent keyEvent) {
        List<KeyCode> modifiersDown = new ArrayList<>();
        if (keyEvent.isShiftDown()) {
            modifiersDown.add(KeyCode.SHIFT);
        }
        if (keyEvent.isControlDown()) {
            modifiersDown.add(KeyCode.CONTROL);
        }
        if (keyEvent.isAltDown()) {
            modifiersDown.add(KeyCode.ALT);
        }
        if (keyEvent.isMetaDown()) {
            modifiersDown.add(KeyCode.META);
        }
        if (keyEvent.isShortcutDown()) {
            modifiersDown.add(KeyCode.SHORTCUT);
        }
        return modifiersDown;
    }

    private List<KeyCode> getModifierKeysDown(MouseEvent mouseEvent) {
        List<KeyCode> modifiersDown = new ArrayList<>();
        if (mouseEvent.isShiftDown()) {
            modifiersDown.add(KeyCode.SHIFT);
        }
        if (mouseEvent.isControlDown()) {
            modifiersDown.add(KeyCode.CONTROL);
        }
        if (mouseEvent.isAltDown()) {
            modifiersDown.add(KeyCode.ALT);
        }
        if (mouseEvent.isMetaDown()) {
            modifiersDown.add(KeyCode.META);
        }
        if (mouseEvent.isShortcutDown()) {
            modifiersDown.add(KeyCode.SHORTCUT);
        }
        return modifiersDown;
    }
}
