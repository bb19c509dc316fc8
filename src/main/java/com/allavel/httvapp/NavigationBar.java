package com.allavel.httvapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.user.favorite.UserFavoriteService;

/**
 * The app's bottom bar (layout navigationbar): the favourites tab, with the number of updated favourites.
 */
public class NavigationBar {

	/** Favourites with new episodes that the user has not opened yet. */
	public static int favCount = 0;

	/** Wires the bar in the activity's content, when it has one, and refreshes the count. */
	public static void setup(final Activity activity) {
		View favorites = activity.findViewById(R.id.y_bottom_favorite);
		// Activities whose layout has no bar are left untouched.
		if (favorites == null) {
			return;
		}
		favorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, MyKSActivity.class);
				// CLEAR_TOP returns to the existing launcher and closes the screens above it,
				// instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		});
		// The last known count shows at once, and the server's count replaces it when it arrives.
		showCount(activity);
		UserFavoriteService.getInstance().checkFavorite(activity.getString(R.string.appcode), activity,
				new UserFavoriteService.NavBCallback() {
					public void taskFinished(int count) {
						// The count is stored on whatever thread reports it. The badge itself is
						// only touched on the UI thread.
						favCount = count;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								showCount(activity);
							}
						});
					}
				});
	}

	private static void showCount(Activity activity) {
		// The layout must also hold v_update_favorite, or this throws NullPointerException.
		TextView badge = (TextView) activity.findViewById(R.id.v_update_favorite);
		badge.setText(String.valueOf(favCount));
		// A count of zero hides the badge.
		badge.setVisibility(favCount > 0 ? View.VISIBLE : View.GONE);
	}
}
