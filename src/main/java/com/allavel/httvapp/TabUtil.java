package com.allavel.httvapp;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.allavel.R;

/**
 * The look of the tabs on the asset pages.
 */
public class TabUtil {

	/**
	 * Gives a tab label the TabWidgetText style and centres it; call once for each tab's text
	 * view.
	 */
	public static void setTabStyle(Activity activity, TextView tab) {
		tab.setTextAppearance(activity, R.style.TabWidgetText);
		tab.setGravity(Gravity.CENTER);
	}
}
