/*
 * Tooltip that stays open while the mouse is over it, so its contents can be used. hide() does
 * nothing while the pointer is inside the tooltip's scene. Leaving the scene restarts a timer of
 * the hide delay, and the timer then calls hide(); forceHide skips the mouse check.
 */
package cynezo.ui.node;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.css.Styleable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

public class InteractiveTooltip extends Tooltip {

    /**
     * The single key frame starts at the current hide delay and is replaced in setUp whenever the
     * delay changes.
     */
    private final Timeline hideTimer = new Timeline(new KeyFrame(getHideDelay()));
    private boolean isMouseOverTooltip = false;

    public InteractiveTooltip() {
        super();
        setUp();
    }

    public InteractiveTooltip(String text) {
        super(text);
        setUp();
    }

    public void forceHide() {
        super.hide();
    }

    @Override
    public void hide() {
        if(!isMouseOverTooltip) {
            forceHide();
        }
    }

    @Override
    public Styleable getStyleableParent() {
        // CSS parent falls back from the owner node to the owner window's scene root and then to
        // the bridge's parent, so the owner's styles apply to the tooltip.
        Node ownerNode = getOwnerNode();
        if (ownerNode != null) return ownerNode;

        Window ownerWindow = getOwnerWindow();
        if (ownerWindow != null) {
            Scene ownerScene = ownerWindow.getScene();
            if (ownerScene != null) return ownerScene.getRoot();
        }

        return bridge.getParent();
    }

    private void setUp() {
        hideTimer.setOnFinished(e -> hide());
        hideDelayProperty().addListener((obs, oldDelay, newDelay) -> {
            hideTimer.getKeyFrames().setAll(new KeyFrame(newDelay));
        });
        // The tooltip's scene can change, so handlers go on the current scene and again on each
        // new one; the setOn methods replace any handlers set before.
        setSceneMouseEvents(getScene());
        sceneProperty().addListener(obs -> {
            setSceneMouseEvents(getScene());
        });
    }

    private void setSceneMouseEvents(Scene scene) {
        if(scene != null) {
            // Entering cancels a pending timed hide.
            scene.setOnMouseEntered(e -> {
                isMouseOverTooltip = true;
                hideTimer.stop();
            });

            scene.setOnMouseExited(e -> {
                isMouseOverTooltip = false;
                // Each exit restarts the full delay, so leaving and quickly re-entering never
                // hides the tooltip.
                hideTimer.playFromStart();
                // Start hiding when mouse exits
            });
        }
    }
}
