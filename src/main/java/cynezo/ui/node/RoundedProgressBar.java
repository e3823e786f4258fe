/*
 * ProgressBar whose filled bar is clipped to a shape with rounded ends matching the track height.
 * The skin's track and bar nodes are looked up on the first layout, and the clip lives in
 * shapeProperty, recomputed when the bar's width or x-translation changes. The clip binding is
 * removed before each layout pass and restored after it. If a progress change leaves a different
 * bar node in the skin, the listeners and the clip move from the old node to the new one.
 */
package cynezo.ui.node;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class RoundedProgressBar extends ProgressBar {
	
	private StackPane track;
	private Region bar;
	private ObjectProperty<Shape> shapeProperty;
	
	/**
	 * Fires only after layoutChildren has created shapeProperty, because that is where this
	 * listener is attached.
	 */
	private final InvalidationListener shapeUpdater = change -> this.shapeProperty.set(getDesiredBarClip());
	
	public RoundedProgressBar() {
		this(-1.0);
	}
	
	public RoundedProgressBar(double progress) {
		super(progress);
	}

	@Override
    protected void layoutChildren() {
        // The track and bar nodes exist only once the skin is built, so lookup waits for the first
        // layout.
        if(this.track == null) {
        	this.track = (StackPane) this.lookup(".track");
            this.bar = (Region) this.lookup(".bar");
            this.shapeProperty = new SimpleObjectProperty<>(getDesiredBarClip());
            this.bar.widthProperty().addListener(this.shapeUpdater);
            this.bar.translateXProperty().addListener(this.shapeUpdater);
            this.progressProperty().addListener((obsProgress, oldProgress, newProgress) -> {
				Region currentBar = (Region) this.lookup(".bar");
				// Moves the clip only when the skin now holds a different bar node; the old node's
				// clip is unbound and cleared so it no longer shows the rounded shape.
				if(this.bar != currentBar) {
					this.bar.widthProperty().removeListener(shapeUpdater);
		            this.bar.translateXProperty().removeListener(shapeUpdater);
		            this.bar.clipProperty().unbind();
		            this.bar.setClip(null);
		            this.bar = currentBar;
		            this.bar.widthProperty().addListener(shapeUpdater);
		            this.bar.translateXProperty().addListener(shapeUpdater);
		            this.bar.clipProperty().bind(this.shapeProperty);
		            this.shapeProperty.set(getDesiredBarClip());
            }});
        }
        // A bound property cannot be set, so the binding is dropped while the skin lays out and
        // could assign the bar's clip; rebinding afterwards replaces whatever the skin set.
        this.bar.clipProperty().unbind();
        super.layoutChildren();
        this.bar.clipProperty().bind(this.shapeProperty);
    }

    private Shape getDesiredBarClip() {
    	// Indeterminate mode moves a short bar along the track, so the clip is the whole track
    	// shifted against the bar's movement to keep the rounded ends at the track edges. For
    	// example, with scaleX 1 and translateX 20, the clip is shifted by -20.
    	if(this.getProgress() == ProgressBar.INDETERMINATE_PROGRESS) {
    		// bar is the indeterminate bar
    		Rectangle trackShape = getTrackShape();
    		if(this.bar.getScaleX() == 1) {
    			trackShape.setTranslateX(-this.bar.getTranslateX());
    		} else {
    			// With any scaleX other than 1 the offset is measured from the bar's far edge:
    			// e.g. a track of width 100, bar of width 30 and translateX 20 give 20 + 30 - 100
    			// = -50.
    			trackShape.setTranslateX(this.bar.getTranslateX() + this.bar.getWidth() - trackShape.getWidth());
    		}
    		return trackShape;
    	} else {
    		return getDesiredBarShape();
    	}
    }
    
    private Shape getDesiredBarShape() {
    	Rectangle trackShape = getTrackShape();
    	// Rectangle shifted left by (trackWidth - barWidth)
		Rectangle trackShapeShiftedLeft = getTrackShape();
		// Example: track 100 wide and bar 40 wide give x = -60, so this rectangle spans -60..40;
		// intersected with the track at 0..100 it leaves 0..40 with round ends at both 0 and 40.
		trackShapeShiftedLeft.setX(this.bar.getWidth() - this.track.getWidth());
		// Return the intersection, i.e., a rounded shape with width barWidth and height trackHeight
		return Shape.intersect(trackShape, trackShapeShiftedLeft);
	}
	
	private Rectangle getTrackShape() {
		// Determine round ends by creating a round rect with boundaries equal to the track
		// height being exactly half the arc size
		double trackHeight = this.track.getHeight();
		Rectangle trackShape = new Rectangle(this.track.getWidth(), trackHeight);
		// An arc equal to the height makes each end a full semicircle.
		trackShape.setArcWidth(trackHeight);
		trackShape.setArcHeight(trackHeight);
		return trackShape;
	}
}
