/*
 * Loads the message array in onCreate and shows each entry's sender ("from") and message count
 * ("count") in a row. A failed load shows an empty list.
 */
package com.allavel.user.message;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allavel.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's messages: who wrote, and how many.
 */
public class UserMessageListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		JSONArray messages;
		try {
			messages = UserMessageService.getInstance().list("messages");
		} catch (Exception e) {
			messages = new JSONArray();
		}
		// Copied into an array so that the adapter and getView index the same rows.
		final JSONObject[] rows = new JSONObject[messages.length()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = messages.optJSONObject(i);
		}
		setListAdapter(new ArrayAdapter<JSONObject>(this, R.layout.messagelistrow, R.id.fromusername, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses the row and writes the JSON object's toString
				// into fromusername. The next line overwrites it with "from", or "" when that
				// field is missing, and count shows 0 when absent.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.fromusername)).setText(rows[position].optString("from"));
				((TextView) row.findViewById(R.id.msgcount)).setText(String.valueOf(rows[position].optInt("count")));
				return row;
			}
		});
	}
}
