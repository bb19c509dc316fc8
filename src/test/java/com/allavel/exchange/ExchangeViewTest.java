/*
 * Inflates the exchange layout and checks the URL the web view loads. The URL joins the app key,
 * the text and background colours and the categories from the layout attributes with the partner
 * and package name. A view built with an empty attribute set still loads the page, with empty
 * colour parameters.
 */
package com.allavel.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;

import com.allavel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeViewTest {

	@Test
	public void inflatedViewLoadsExchangeUrlFromMetaDataAndAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExchangeView view = (ExchangeView) LayoutInflater.from(activity).inflate(R.layout.exchangelist_activity, null);
		// The comma in the category list is URL-encoded as %2C.
		assertEquals("http://www.exchange-service.example/webservice/exchange.jsp?"
				+ "appkey=ksexchange01&tc=FFFFFF&bc=000000&c=game%2Cvideo&partner=allavel&packagename=com.allavel",
				shadowOf(view).getLastLoadedUrl());

		// a layout that sets no colours still loads the page
		ExchangeView plain = new ExchangeView(activity, Robolectric.buildAttributeSet().build());
		assertTrue(shadowOf(plain).getLastLoadedUrl().startsWith(
				"http://www.exchange-service.example/webservice/exchange.jsp?appkey=ksexchange01&tc=&bc=&"));
	}
}
