package com.allavel.user;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Suggests the last account that logged in on this device for a name field.
 */
public class AutoCompleteBuilder {

	public static void build(int autoCompleteTextViewId, Activity activity) {
		AutoCompleteTextView view = (AutoCompleteTextView) activity.findViewById(autoCompleteTextViewId);
		// Only one name is kept, under "his_username". A missing entry or a missing view leaves
		// the field without suggestions.
		String last = activity.getSharedPreferences(UserService.PROKEY_HISTORY, 0).getString("his_username", null);
		if (view != null && last != null) {
			view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line,
					new String[] {last}));
			// With threshold 1 the suggestion appears after the first typed character.
			view.setThreshold(1);
		}
	}
}
