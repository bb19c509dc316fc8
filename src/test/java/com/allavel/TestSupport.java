package com.allavel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.allavel.httvapp.DownloadService;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the server stand-in; runs the main looper until background work has delivered a result. */
public final class TestSupport {

	private TestSupport() {
	}

	public static StubServer server() {
		return StubServer.start();
	}

	/**
	 * Robolectric binds a service only to a binder registered for it: the download service, as the system would
	 * start it for the asset pages.
	 */
	public static DownloadService downloads() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		return service;
	}

	/** The favourites update check polls at most once a minute: let that minute pass. */
	public static void aMinuteLater() {
		try {
			// The field is found by name, so renaming it in UserFavoriteService makes this helper
			// throw IllegalStateException.
			java.lang.reflect.Field last = UserFavoriteService.class.getDeclaredField("lastPollTimeStamp");
			last.setAccessible(true);
			// Zero sets the last poll to the epoch, so the next check sees far more than a minute
			// elapsed.
			last.setLong(UserFavoriteService.getInstance(), 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs in through the account service; the returned activity hosts the session. */
	public static Activity loggedIn(String name, String password) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Only result code 1 counts as a login; any other code fails the caller at once.
		if (UserService.getInstance().verification(name, password, 0, host).getResultcode() != 1) {
			throw new IllegalStateException("login refused");
		}
		return host;
	}

	/**
	 * Pumps the main looper every 20 ms until done holds, and fails the test after 15 seconds.
	 * done is evaluated on the test thread before each pass, so a condition that is already true
	 * costs only the final pass.
	 */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One more pass runs anything posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
