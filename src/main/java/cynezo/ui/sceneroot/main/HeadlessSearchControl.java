/*
 * Shows a running headless search as a cancel button, whose graphic stacks the tool's icon under a
 * cancel icon, overlaid by a ring-shaped progress indicator bound to the search's progress.
 * Clicking the button cancels the search. The indicator's clip is rebuilt whenever its width
 * changes.
 */
package cynezo.ui.sceneroot.main;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Path;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.ImageViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

public class HeadlessSearchControl extends StackPane {

  private final ImageView toolIcon = new ImageView();
  private final FontSizeFontIcon cancelIcon = new FontSizeFontIcon("fas-times");
  private final StackPane buttonGraphic = new StackPane(toolIcon, cancelIcon);
  private final Button cancelButton =
      ButtonUtil.createButton(
          buttonGraphic,
          TooltipUtil.createTooltip(I18n.getMessageProperty("cancelButton.tooltip")),
          "cancel-button",
          "icon-button");
  private final ProgressIndicator progressIndicator = new ProgressIndicator();

  public HeadlessSearchControl(HeadlessSearch headlessSearch) {
    getStyleClass().add("headless-search-control");

    // Let mouse events pass through transparent parts of the control
    setPickOnBounds(false);

    toolIcon.getStyleClass().add("tool-icon");
    toolIcon.setPickOnBounds(false);
    // Icon edge is twelve times the zoom preference, so a zoom of 1.5 gives an 18-pixel square
    // icon that follows later zoom changes.
    DoubleBinding imageSizeBinding = PreferencesManager.getZoomProperty().multiply(12);
    toolIcon.fitWidthProperty().bind(imageSizeBinding);
    toolIcon.fitHeightProperty().bind(imageSizeBinding);
    ImageViewUtil.setImageMatchingViewSize(toolIcon, headlessSearch.getToolType().getIconPath());

    cancelIcon.getStyleClass().add("cancel-icon");
    cancelIcon.setPickOnBounds(false);

    buttonGraphic.setPickOnBounds(false);

    // Cancelling is delegated to the search itself; this control holds no state of its own about
    // it.
    cancelButton.setOnAction(actionEvent -> headlessSearch.cancel());

    progressIndicator.progressProperty().bind(headlessSearch.progressProperty());
    // Clip the indicator to a ring with a whole-pixel thickness
    progressIndicator
        .clipProperty()
        .bind(
            BindingUtil.createEagerProperty(
                () -> {
                  double radius = progressIndicator.getWidth() * 0.5;
                  Circle outerCircle = new Circle(radius, radius, radius * 0.9);
                  double innerRadius = radius * 0.8;
                  // Keeps the outer radius and rounds the ring thickness to whole pixels: width 35
                  // gives radius 17.5, outer 15.75 and tentative inner 14; the 1.75 gap rounds to
                  // 2, so inner becomes 13.75.
                  innerRadius = outerCircle.getRadius() - Math.round(outerCircle.getRadius() - innerRadius);
                  Circle innerCircle = new Circle(radius, radius, innerRadius);
                  return Path.subtract(outerCircle, innerCircle);
                },
                progressIndicator.widthProperty()));

    // The indicator is added after the button and so sits on top of it; making it
    // mouse-transparent lets clicks reach the cancel button.
    progressIndicator.setMouseTransparent(true);

    getChildren().addAll(cancelButton, progressIndicator);
  }
}
