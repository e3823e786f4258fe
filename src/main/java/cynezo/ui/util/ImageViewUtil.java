package cynezo.ui.util;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageViewUtil {

    /**
     * Loads the image at the given class path location at the size the image view is fitted to (keeping the image's
     * proportions), so that it is drawn smoothly rather than scaled by the image view, and shows it in the image view.
     */
    public static void setImageMatchingViewSize(ImageView imageView, String imagePath) {
        // The fit sizes must be set before this call. If both are 0, the image is loaded at its
        // own size.
        imageView.setImage(new Image(imagePath, imageView.getFitWidth(), imageView.getFitHeight(), true, true));
    }
}
