package com.allavel;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host support: Robolectric cannot launch an embedded activity through ActivityThread, so an activity that an
 * ActivityGroup starts is built and resumed by Robolectric, and its window handed back as the platform would.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	/**
	 * Keyed by the id passed to startActivity; a repeated id replaces the earlier activity.
	 */
	private final Map<String, Activity> activities = new HashMap<String, Activity>();

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// The activity runs its lifecycle through resume before its window is returned, so the
		// embedded screen is built like a started one. An intent without a component fails here.
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().start().postCreate(null).resume().get();
		activities.put(id, activity);
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		// Null for an id that was never started.
		return activities.get(id);
	}
}
