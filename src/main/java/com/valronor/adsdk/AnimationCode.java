/*
 * Builds the transition sets that ADSdkView.startTransition plays on its ad container. There are
 * four slides, which move the content one own width or height away while fading it out, a plain
 * fade, and a 3D flip. Each set is timed by ADCfg.animation_time and built fresh on every call, so
 * a change to that value affects the next transition. Every AnimationSet is created with a shared
 * interpolator, so its children animate in step.
 */
package com.valronor.adsdk;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import cn.obtevel.android.ad.animation.Rotate3dAnimation;

public class AnimationCode {
	
	static AnimationSet slideRightFade(){
		// Moves right by 100% of the view's own width (leftPush, value 1) while alpha goes from 1
		// to 0.
		TranslateAnimation leftFade = new TranslateAnimation (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		leftFade.setDuration(ADCfg.animation_time);
		AnimationSet leftFades = new AnimationSet(true);
		leftFades.addAnimation(leftFade);
		AlphaAnimation fadeOut = new AlphaAnimation (1.0f, 0f);
		fadeOut.setDuration(ADCfg.animation_time);
		leftFades.addAnimation(fadeOut);
		
		return leftFades;
	}
	
	static AnimationSet slideLeftFade(){
		// Moves left by one own width (rightPush, value 2) while fading out.
		TranslateAnimation rightFade = new TranslateAnimation (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		rightFade.setDuration(ADCfg.animation_time);
		AnimationSet rightFades = new AnimationSet(true);
		rightFades.addAnimation(rightFade);
		AlphaAnimation fadeOut2 = new AlphaAnimation (1.0f, 0f);
		fadeOut2.setDuration(ADCfg.animation_time);
		rightFades.addAnimation(fadeOut2);
		
		return rightFades;
	}
	
	static AnimationSet slideDownFade(){
		// Moves down by one own height (topPush, value 3) while fading out.
		TranslateAnimation bottomFade = new TranslateAnimation (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		bottomFade.setDuration(ADCfg.animation_time);
		AnimationSet bottomFades = new AnimationSet(true);
		bottomFades.addAnimation(bottomFade);
		AlphaAnimation fadeOut3 = new AlphaAnimation (1.0f, 0f);
		fadeOut3.setDuration(ADCfg.animation_time);
		bottomFades.addAnimation(fadeOut3);
		
		return bottomFades;
	}
	
	static AnimationSet slideUpFade(){
		// Moves up by one own height (bottomPush, value 4) while fading out.
		TranslateAnimation topFade = new TranslateAnimation (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		topFade.setDuration(ADCfg.animation_time);
		AnimationSet topFades = new AnimationSet(true);
		topFades.addAnimation(topFade);
		AlphaAnimation fadeOut4 = new AlphaAnimation (1.0f, 0f);
		fadeOut4.setDuration(ADCfg.animation_time);
		topFades.addAnimation(fadeOut4);
		
		return topFades;
	}
	
	static AnimationSet fadeOut(){
		AlphaAnimation fadeOuts = new AlphaAnimation (1.0f, 0f);
		fadeOuts.setDuration(ADCfg.animation_time);
		AnimationSet ans = new AnimationSet(true);
		ans.addAnimation(fadeOuts);
		
		return ans;
	}
	
	static AnimationSet rotateFlip(float center_x, float center_y, float width){
		// Rotate3dAnimation gets 90 then 0, the centre point and -0.4 times the width, which is
		// -192 for a 480 px view. Unlike the other sets it decelerates and keeps its end state
		// through setFillAfter(true).
		Rotate3dAnimation rotateFlip = new Rotate3dAnimation (90, 0, center_x, center_y, -0.4f * width, false);
		rotateFlip.setDuration(ADCfg.animation_time);
		rotateFlip.setFillAfter (true);
		rotateFlip.setInterpolator (new DecelerateInterpolator ());
		AnimationSet rotateFlips = new AnimationSet(true);
		rotateFlips.addAnimation(rotateFlip);
		
		return rotateFlips;
	}
}
