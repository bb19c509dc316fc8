package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.entity.VideoDetailInfo;
import com.allavel.common.entity.VideoUrl;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ObtainVideoServiceTest {

	/**
	 * The siteA play page for asset 201, episode 1; mediaUrlsOfAPlayPage reads its files.
	 */
	private static final String PAGE = StubServer.BASE + "/site/siteA/play/201_1.html";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a fresh asset each time it is called, so one call cannot change the asset another
	 * call sees.
	 */
	private static VideoAsset movie() {
		VideoAsset a = new VideoAsset();
		a.setAssetId(101);
		a.setAssetType("10");
		a.setType("0");
		return a;
	}

	@Test
	public void playSourcesOfAFilmAndOfAnEpisode() {
		// The film resolves to two sources. The first is siteA with hd 1, and the second points at
		// siteB's page for 101_0. A film with no rating reports its good rate as the string "0.0".
		VideoDetailInfo film = ObtainVideoService.getNewPlayUrls(movie(), app);
		assertEquals(2, film.getUrls().size());
		assertEquals("siteA", film.getUrls().get(0).getResourcecode());
		assertEquals(1, film.getUrls().get(0).getHd());
		assertEquals(StubServer.BASE + "/site/siteB/play/101_0.html", film.getUrls().get(1).getUrl());
		assertEquals("0.0", film.getGoodrate());

		// This overload takes the asset id, type and episode number instead of an asset; episode 3
		// of 201 has only the siteB source.
		VideoDetailInfo episode = ObtainVideoService.getNewPlayUrls(201, "11", 3, app);
		assertEquals(1, episode.getUrls().size());
		assertEquals(StubServer.BASE + "/site/siteB/play/201_3.html", episode.getUrls().get(0).getUrl());

		// The list-of-strings variant has to find the same two sources as getNewPlayUrls.
		ArrayList<String> old = ObtainVideoService.getPlayUrls(movie(), app);
		assertEquals(2, old.size());
	}

	@Test
	public void anUnknownAssetHasNoSources() {
		// An unknown id gives an empty list, not null and not an exception.
		assertEquals(0, ObtainVideoService.getNewPlayUrls(999, "10", 0, app).getUrls().size());
	}

	@Test
	public void mediaUrlsOfAPlayPage() throws Exception {
		VideoUrl v = ObtainVideoService.getVideoUrl(PAGE, app, ObtainVideoService.TYPE_MP4);
		assertEquals(3, v.getMediaFileList().size());
		assertEquals(StubServer.BASE + "/media/201-1-a1.mp4", v.getMediaFileList().get(0));
		assertEquals(3600, v.getValid());
		assertEquals(1, v.getIsRealfilepath());
		assertEquals("mp4", v.getFiletype());
		// getVideos has to return the same file list that getVideoUrl puts into its VideoUrl.
		assertEquals(v.getMediaFileList(), ObtainVideoService.getVideos(PAGE, app, ObtainVideoService.TYPE_MP4));
	}

	@Test
	public void aMissingPlayPageIsNotFound() {
		try {
			// fail() is reached only if no exception is thrown; the KSException message is
			// compared with the localized not-found string.
			ObtainVideoService.getVideoUrl(StubServer.BASE + "/site/siteA/play/999_0.html", app, ObtainVideoService.TYPE_MP4);
			fail();
		} catch (KSException e) {
			assertEquals(app.getString(R.string.flvcat_exception_notfound), e.getMessage());
		}
	}
}
