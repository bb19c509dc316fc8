/*
 * Builds the entrance and exit animations for an ad view from an integer type code. Types 1 and 2
 * are a paired quarter turn about the vertical axis through the view's centre, 3 and 4 fade, 5
 * grows the view from nothing and 7 slides it in from one side. Only the two rotations read the
 * view, taking its current width and height for the pivot, so a view not yet laid out gives a
 * pivot of (0, 0); the other types ignore the view. Any other code, including 6, gives null, so
 * callers must check the result.
 */
package cn.obtevel.android.ad.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import cn.obtevel.android.ad.UMOBAdView;

import java.util.Random;

/**
 * This class is the animation factory;
 * 
 * */
public final class AnimationFactory {

	/** 
	 * create an animation using type,
	 * supported types: 1 rotate out, 2 rotate in, 3 fade out,
	 * 4 fade in, 5 scale, 7 translate; other types give null
	 * 
	 * @param type which is the animation style
	 * @param adView the view for animation
	 * */
	public static Animation createAnimation(int type, UMOBAdView adView) {
		
		switch(type){
			case 1:{
				//animation created
				float centerX = adView.getWidth() / 2.0f;
				float centerY = adView.getHeight() / 2.0f;
				// Turns from facing the viewer to edge-on (0 to -90 degrees) while speeding up,
				// and fillAfter keeps the view edge-on once it ends. Example: a 320x50 view pivots
				// at (160, 25).
				Rotate3dAnimation animation = new Rotate3dAnimation(0f, -90f, centerX, centerY, 0.0f, true );
				animation.setDuration(500);	//animation duration
				animation.setFillAfter(true);				
				animation.setInterpolator(new AccelerateInterpolator());			
				return animation;
				
			}
				
			case 2:{
				float centerX = adView.getWidth() / 2.0f;
				float centerY = adView.getHeight() / 2.0f;
				// Mirror of case 1: starts edge-on at +90 degrees, the side opposite case 1's end
				// angle, and slows down back to 0 so the view turns in to face the viewer.
				Rotate3dAnimation animation = new Rotate3dAnimation(90f, 0f, centerX, centerY, 0.0f, false );
				animation.setDuration(500);
				animation.setFillAfter(true);				
				animation.setInterpolator(new DecelerateInterpolator());
				return animation;				
			}
				
			case 3:
				return createFadeOutAnimation();
				
			case 4:
				return createFadeInAnimation();
				
			case 5:
				return createScaleAnimation();
				
			case 7:
				return createTranslateAnimation();
				
			default:
				return null;
		}
	}
	
	/** create the fade out animation*/
	private static Animation createFadeOutAnimation() {
		// Dims only to 20% opacity rather than to fully transparent, and fillAfter holds that
		// level after the one second ends.
		AlphaAnimation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
	
	/** create the fade in animation*/
	private static Animation createFadeInAnimation() {
		// Starts at 30% opacity rather than at zero, so the view is partly visible from the first
		// frame.
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setDuration(1600);
		animation.setFillAfter(true);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
	
	/** create the scale animation*/ 
	private static Animation createScaleAnimation() {
		// Grows from zero size to full size on both axes about the view's centre (0.5 of its own
		// width and height). fillAfter is false, which changes nothing visible because the end
		// state equals the view's normal size.
		ScaleAnimation animation = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setFillAfter(false);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
		
	
	/** create a translate animation*/
	private static Animation createTranslateAnimation() {
		
		Animation animation = null;
		
		// random use left/right
		boolean useLeft = new Random().nextInt(3) == 0 ? true : false;
		if (useLeft) {
			// Starts one full view width to the left (-1.0 of its own width) and slides to its
			// resting place; the vertical offset stays 0 throughout.
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		
		} else {
			// Starts one full view width to the right (+1.0 of its own width) and slides left to
			// its resting place.
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		}
		
		animation.setDuration(1500);
		animation.setFillAfter(false);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
	
	
}
