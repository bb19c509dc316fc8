/*
 * Fetches the friend list from UserMessageService in onCreate, before the list is shown, and puts
 * each entry's "name" in a row.
 */
package com.allavel.user.message;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.allavel.R;

import org.json.JSONArray;

/**
 * The user's friends by name.
 */
public class UserFriendListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagefriendlist);
		String[] names;
		try {
			// Any failure, whether the request, the parse or a missing name field, leaves the list
			// empty rather than partly filled.
			JSONArray friends = UserMessageService.getInstance().list("friends");
			names = new String[friends.length()];
			for (int i = 0; i < names.length; i++) {
				names[i] = friends.getJSONObject(i).getString("name");
			}
		} catch (Exception e) {
			names = new String[0];
		}
		// Each name goes into the friendsname TextView of the messagefriendrow layout.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.messagefriendrow, R.id.friendsname, names));
	}
}
