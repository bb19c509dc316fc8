/*
 * Contract for the app's stored account: read it, add it with a share type, remove it, and hand
 * the system a binder for the authenticator.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public interface UserAccountInterface {

	UserInfo getAccount(Context context);

	boolean addAccount(String username, String password, int shareType, Context context);

	boolean removeAccount(Context context);

	IBinder getIBinder(Service service, Intent intent);
}
