package cynezo.ui.util;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import cynezo.util.BindingUtil;

/**
 * A set of utility methods for working with tooltips.
 */
public class TooltipUtil {
    public static Tooltip createTooltip(ObservableValue<String> stringProperty) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(stringProperty);
        return tooltip;
    }

    /**
     * Corrects the height of a tooltip whose graphic is a {@link Region}.
     * <p>When the graphic's height plus 40 is smaller than the tooltip window's height, the tooltip's max height and
     * the window's height are set to the graphic's height plus 40. This involves two steps:</p>
     * <ol>
     *     <li>The first time the tooltip is shown, it is closed and re-shown at the same anchor later on the
     *     JavaFX application thread.</li>
     *     <li>Every time its height changes, the correction is applied again.</li>
     * </ol>
     *
     * @param tooltip the tooltip to apply the fix to
     */
    public static void fixHeightBug(Tooltip tooltip) {
        // The flag lives in the handler's closure, so each tooltip passed in cycles only on its
        // first showing.
        AtomicBoolean shownBefore = new AtomicBoolean(false);

        // Apply the correction every time the tooltip is shown
        tooltip.addEventHandler(WindowEvent.WINDOW_SHOWN, windowEvent -> {
            // The owner and anchor are captured before the deferred hide, so the tooltip can be
            // re-shown at the same place.
            Node ownerNode = tooltip.getOwnerNode();
            Window ownerWindow = tooltip.getOwnerWindow();

            double anchorX = tooltip.getAnchorX();
            double anchorY = tooltip.getAnchorY();

            correctTooltipHeight(tooltip);

            Platform.runLater(() -> {
                // First time only, we cycle the tooltip by closing and then reopening it
                if (!shownBefore.get()) {
                    tooltip.hide();
                    // The tooltip is re-shown against its owner node when it has one, and against
                    // the owner window otherwise.
                    if (ownerNode != null) {
                        tooltip.show(ownerNode, anchorX, anchorY);
                    } else {
                        tooltip.show(ownerWindow, anchorX, anchorY);
                    }
                    shownBefore.set(true);
                }
            });
        });

        // Reapply the correction whenever the height of the tooltip changes
        BindingUtil.addEagerListener(tooltip.heightProperty(), () ->
                                     correctTooltipHeight(tooltip));
    }

    private static void correctTooltipHeight(Tooltip tooltip) {
        PlatformUtil.runNowOrLater(() -> {
                    Window tooltipWindow = tooltip.getScene().getWindow();
                    // A graphic that is not a Region would fail this cast. A missing graphic gives
                    // height 0, which skips the correction.
                    double height = tooltip.getGraphic() == null ? 0 : ((Region) tooltip.getGraphic()).getHeight();
                    // The 40 pixel margin is added to the graphic height. Example: a graphic of
                    // height 100 in a window of height 200 sets the window to 140. A window of
                    // height 130 is left as it is, since 100 is not below 90.
                    if (height > 0 && height < tooltipWindow.getHeight() - 40) {
                        tooltip.setMaxHeight(height + 40);
                        tooltipWindow.setHeight(height + 40);
                    }
        });

    }
}
