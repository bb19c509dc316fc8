package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.allavel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeWebViewActivityTest {

	/** Sina authorisation runs only in the package the code names; in this one the page stays blank. */
	@Test
	public void authorisationStaysBlankOutsideItsPackage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorizeWebViewActivity.class)
				.putExtra("action", "Authorize").putExtra("shareType", 1);
		Activity page = Robolectric.buildActivity(AuthorizeWebViewActivity.class, intent).setup().get();
		WebView web = page.findViewById(R.id.weibowebview);
		assertEquals("", shadowOf(web).getLastLoadedUrl());
	}
}
