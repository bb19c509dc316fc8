package com.allavel.user.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds to reach the app's account authenticator.
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The helper is initialised on every bind, before it hands out the authenticator's binder.
		UserAccountHelper helper = UserAccountHelper.getInstance();
		helper.init(this);
		return helper.getIBinder(this, intent);
	}
}
