/*
 * Launcher built as an ActivityGroup that embeds the favourites activity's window in mainLayout. A
 * notification's message is shown both from the launching intent and from any later intent
 * delivered through onNewIntent. A background task waits for the silent-login thread, and only
 * then does the callback set up the navigation bar. Last, a repeating alarm is scheduled that
 * broadcasts to AlarmReceiver every userNotifyTimer minutes.
 */
package com.allavel.httvapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.allavel.R;
import com.allavel.common.AppActiveUtil;
import com.allavel.common.UpdateUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.other.UserNotify;
import com.allavel.user.UserService;

import java.util.Map;

/**
 * The launcher: the favourites list (MyViewsActivity) over the navigation bar. It shows a notification's message
 * when a notification opened it, and starts the update check, activation, the silent login and the repeating
 * notification poll.
 */
public class MyKSActivity extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_activity);
		((ViewGroup) findViewById(R.id.mainLayout)).addView(getLocalActivityManager()
				.startActivity("favorites", new Intent(this, MyViewsActivity.class)).getDecorView());
		// Handles the intent that created the activity; onNewIntent covers intents that arrive
		// while it is already running.
		showNotify(getIntent());

		UpdateUtil.checkUpdate(this);
		AppActiveUtil.appActive(this, getString(R.string.partner));
		// the bar counts the user's updated favourites, so it is set up once the silent login is done
		final Thread login = UserService.autologin(this);
		Asynchronous bar = new Asynchronous(this);
		bar.asyncProcess(new AsyncProcess() {
			public int process(Context c, Map<String, Object> in) throws Exception {
				// autologin may return null when no login thread was started, and then the task
				// finishes at once.
				if (login != null) {
					login.join();
				}
				return 0;
			}
		});
		bar.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> out, Message m) {
				NavigationBar.setup(MyKSActivity.this);
			}
		});
		bar.start();
		// The resource holds minutes as text. For example, "30" gives 30 × 60 × 1000 = 1,800,000
		// ms, and a non-numeric value makes parseLong throw.
		long interval = Long.parseLong(getString(R.string.userNotifyTimer)) * 60 * 1000;
		// Same request code 0 and intent on every launch, so the same broadcast PendingIntent is
		// used for each repeating schedule.
		PendingIntent poll = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + interval, interval, poll);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showNotify(intent);
	}

	private void showNotify(Intent intent) {
		UserNotify notify = (UserNotify) intent.getSerializableExtra("userNotify");
		if (notify == null) {
			return;
		}
		// The dialog text is the notification content, followed by each updated asset's name on
		// its own line.
		StringBuilder message = new StringBuilder(notify.getContent());
		if (notify.getUpdateAssets() != null) {
			for (VideoAsset asset : notify.getUpdateAssets()) {
				message.append('\n').append(asset.getAssetName());
			}
		}
		new AlertDialog.Builder(this).setIcon(R.drawable.kshttv).setTitle(notify.getTitle())
				.setMessage(message.toString()).setPositiveButton(R.string.str_ok, null).show();
	}
}
