/*
 * Contrasts UrlUtil's two page readers on an existing page and on a missing one.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allavel.TestSupport;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilTest {

	@Test
	public void getHelpersReadTheServer() throws Exception {
		TestSupport.server();
		assertEquals("<html><body>ad landing</body></html>", UrlUtil.getURLContent(StubServer.BASE + "/ad/landing"));
		// getContent returns an empty string for the same page that getURLContent reads in full.
		assertEquals("", UrlUtil.getContent(StubServer.BASE + "/ad/landing"));
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingPageIsNullOrNotFound() throws Exception {
		TestSupport.server();
		// For a missing page getURLContent returns null, while getContent throws the
		// FileNotFoundException that the test expects. The assertion has to pass first for the
		// test to reach that throw.
		assertNull(UrlUtil.getURLContent(StubServer.BASE + "/nothing"));
		UrlUtil.getContent(StubServer.BASE + "/nothing");
	}
}
