package com.allavel.user.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.user.UserService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's messages and friends on the account service, each behind its switch
 * (R.string.mymessage_switch, R.string.myfriend_switch).
 */
public class UserMessageService {

	private static final UserMessageService ourInstance = new UserMessageService();

	public static UserMessageService getInstance() {
		return ourInstance;
	}

	/**
	 * The switches are string resources read as booleans; anything but "true", in any case, turns
	 * the feature off.
	 */
	public boolean isOpenMessage(Context context) {
		return Boolean.parseBoolean(context.getString(R.string.mymessage_switch));
	}

	public boolean isOpenFriend(Context context) {
		return Boolean.parseBoolean(context.getString(R.string.myfriend_switch));
	}

	/** Asks the account service; "messages" and "friends" answer arrays, "inbox" an object. */
	String query(String method) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", method);
		// The service identifies the user by the current username only.
		params.put("username", UserService.getInstance().getUsername());
		return KSHttpClient.getStringFromPost(BaseInterfaceConstants.USERSERVICE_BASEURL, params);
	}

	/**
	 * Throws when the reply is not a JSON array.
	 */
	JSONArray list(String method) throws Exception {
		return new JSONArray(query(method));
	}

	/** The number of unread messages, 0 when the service cannot say. */
	public int getInboxCount(Context context) {
		try {
			return new JSONObject(query("inbox")).getInt("count");
		} catch (Exception e) {
			return 0;
		}
	}

	/** Once per device: a notification that leads a new user to the message list. */
	@SuppressWarnings("deprecation")
	public void showNotificationFirstTime(Context context) {
		// With the switch off, nothing is shown and nothing is recorded, so the notification can
		// still appear once the switch is turned on.
		if (!isOpenMessage(context) || context.getSharedPreferences(UserService.PROKEY, 0).getBoolean("message_notified", false)) {
			return;
		}
		// The flag is written before notifying, so a failure while posting still leaves the
		// notification counted as shown.
		context.getSharedPreferences(UserService.PROKEY, 0).edit().putBoolean("message_notified", true).commit();
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, UserMessageListActivity.class), 0);
		Notification notification = new Notification(R.drawable.kshttv, context.getString(R.string.mymessage),
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, context.getString(R.string.mymessage),
				context.getString(R.string.mymessage), open);
		// A tap dismisses the notification; a later notify with id 1 replaces it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
	}
}
