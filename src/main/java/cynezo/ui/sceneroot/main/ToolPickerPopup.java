/*
 * Shows an auto-hiding popup of four icon buttons, one per ToolType, near an owner node and
 * reports which one the user clicks. The constructor builds the buttons once and ties icon size
 * and font size to the zoom and font preferences. Each show call rewires the button actions to the
 * given receiver, loads the icons and positions the popup. A click hides the popup first and then
 * hands the chosen ToolType to the receiver.
 */
package cynezo.ui.sceneroot.main;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.stage.Popup;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.util.ImageViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;

public class ToolPickerPopup extends Popup {
    
    /**
     * Image views are kept as fields so that show can load images into them after their fit size
     * has been bound to the zoom.
     */
    private final ImageView kwicButtonImageView = new ImageView();
    private final ImageView graphCollButtonImageView = new ImageView();
    private final ImageView wordsButtonImageView = new ImageView();
    private final ImageView textButtonImageView = new ImageView();
    
    private final Button kwicButton = new Button("", kwicButtonImageView);
    private final Button graphCollButton = new Button("", graphCollButtonImageView);
    private final Button wordsButton = new Button("", wordsButtonImageView);
    private final Button textButton = new Button("", textButtonImageView);
    
    public ToolPickerPopup() {
        List<ImageView> imageViews = List.of(kwicButtonImageView, graphCollButtonImageView, wordsButtonImageView, textButtonImageView);
        List<Button> buttons = List.of(kwicButton, graphCollButton, wordsButton, textButton);
        
        // Auto-hide closes the popup when the user clicks elsewhere, and in that case the receiver
        // passed to show is never called.
        setAutoHide(true);
        
        buttons.forEach(button -> {
            // Only respond to clicks on the button's visible shape
            button.setPickOnBounds(false);
        });
        
        // Bind image sizes to zoom
        DoubleBinding imageSizeBinding = PreferencesManager.getZoomProperty().multiply(16);
        // Each icon's fit box is 16 pixels times the zoom, so a zoom of 1.5 gives 24 by 24. The
        // binding keeps the size in step if the zoom changes while the popup exists.
        imageViews.forEach(imageView -> {
            imageView.fitWidthProperty().bind(imageSizeBinding);
            imageView.fitHeightProperty().bind(imageSizeBinding);
        });
        
        // Apply CSS
        kwicButton.getStyleClass().add("kwic-tool-button");
        graphCollButton.getStyleClass().add("graphcoll-tool-button");
        wordsButton.getStyleClass().add("words-tool-button");
        textButton.getStyleClass().add("text-tool-button");
        
        // Add tooltips
        kwicButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("kwic.toolName")));
        graphCollButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("graphColl.toolName")));
        wordsButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("wordsTool.toolName")));
        textButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("textTool.toolName")));
        
        getContent().addAll(buttons);
        
        // The popup's scene root holds the buttons, so styling it here lets the popup's CSS rules
        // and the base font size preference reach all of them.
        Node popupRoot = getScene().getRoot();
        popupRoot.getStyleClass().add("new-tool-popup");
        popupRoot.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
    }
    
    /**
     * Can be called again on the same instance. Each call replaces the button handlers, so only
     * the receiver from the latest call is notified.
     */
    public void show(Node ownerNode, Consumer<ToolType> resultReceiver) {
        // Hiding before calling the receiver means the receiver always runs with the popup already
        // closed.
        Consumer<ToolType> hideThenPassResult = toolType -> {
            hide();
            resultReceiver.accept(toolType);
        };
        
        kwicButton.setOnAction(actionEvent -> hideThenPassResult.accept(ToolType.KWIC));
        graphCollButton.setOnAction(actionEvent -> hideThenPassResult.accept(ToolType.GRAPHCOLL));
        wordsButton.setOnAction(actionEvent -> hideThenPassResult.accept(ToolType.WORDS));
        textButton.setOnAction(actionEvent -> hideThenPassResult.accept(ToolType.TEXT));
        
        // Apply CSS before sizing the icons
        getScene().getRoot().applyCss();
        
        // Set icons
        ImageViewUtil.setImageMatchingViewSize(kwicButtonImageView, ToolType.KWIC.getIconPath());
        ImageViewUtil.setImageMatchingViewSize(graphCollButtonImageView, ToolType.GRAPHCOLL.getIconPath());
        ImageViewUtil.setImageMatchingViewSize(wordsButtonImageView, ToolType.WORDS.getIconPath());
        ImageViewUtil.setImageMatchingViewSize(textButtonImageView, ToolType.TEXT.getIconPath());
        
        // Show relative to the owner node
        Bounds nodeBounds = ownerNode.localToScreen(ownerNode.getLayoutBounds());
        // Layout bounds are converted to screen coordinates because Popup.show takes a screen
        // position. The popup's corner is placed up and to the left of the owner's centre, by 13
        // and 3 pixels plus 60 per zoom unit. At zoom 1 that is 73 left and 63 up; at zoom 2 it is
        // 133 and 123.
        super.show(ownerNode, nodeBounds.getCenterX() - (13 + 60 * PreferencesManager.getZoom()), nodeBounds.getCenterY() - (3 + 60 * PreferencesManager.getZoom()));
    }
    
}
