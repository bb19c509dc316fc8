/*
 * Turns a view about a vertical line through the given pivot, moving the angle linearly from the
 * start to the end degrees and projecting it with a Camera for perspective. The Camera is created
 * in initialize, which the animation framework calls before applyTransformation, so the transform
 * relies on that order.
 */
package cn.obtevel.android.ad.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * This class is a 3D rotate animation around the Y axis
 */
public final class Rotate3dAnimation extends Animation {
	
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depth;
	private final boolean reverse;
	private Camera camera  = null;

	/** the depth argument is ignored, the depth is always 0 */
	public Rotate3dAnimation(float aFromDegrees, float aToDegrees, float centerX, float centerY, float depth, boolean reverse) {
		this.fromDegrees = aFromDegrees;
		this.toDegrees   = aToDegrees;
		this.centerX     = centerX;
		this.centerY     = centerY;
		this.depth       = 0f;
		this.reverse     = reverse;
	}

	/** overwrite the applyTransform method to do animation*/
	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
		final float fromDegrees = this.fromDegrees;
		// Example: from 0 to -90 at interpolatedTime 0.5 gives -45 degrees.
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
		final float centerX = this.centerX;
		final float centerY = this.centerY;
		final Camera camera = this.camera;

		final Matrix matrix = transformation.getMatrix();

		// save and restore bracket the camera changes, so each frame starts from the untouched
		// camera instead of adding to the last frame's rotation.
		camera.save();
		if(reverse){
			// With depth fixed at 0, both branches move the camera by zero, so reverse does not
			// change the result.
			camera.translate(0.0f, 0.0f, depth * interpolatedTime);
		}else{
			camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
		}
		
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// The camera rotates about the origin, so the pivot is moved to the origin before the
		// rotation and back after it. This makes the view turn about (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
	
	@Override
	public final void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		this.camera=new Camera();
	}

}
