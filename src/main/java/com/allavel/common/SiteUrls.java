package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;

/**
 * An asset's sources split by what they allow: every source can be played, those of sites that allow it can be
 * downloaded.
 */
public class SiteUrls {

	/** One source: its play page and quality type (ObtainVideoService.TYPE_*), named after its site. */
	public static class SiteUrl {
		public String url;
		public int urlType;
		private final String resourceCode;
		private final String displayName;

		public SiteUrl(String url, int urlType, String resourceCode, String displayName) {
			this.url = url;
			this.urlType = urlType;
			this.resourceCode = resourceCode;
			this.displayName = displayName;
		}

		public String getResouceCode() {
			return resourceCode;
		}

		public int getUrlType() {
			return urlType;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	private ArrayList<SiteUrl> playUrls = new ArrayList<SiteUrl>();
	private ArrayList<SiteUrl> downloadUrls = new ArrayList<SiteUrl>();

	/** Builds the lists from the play detail; the server's hd code is one below the TYPE_* code. */
	public void newInitialize(ArrayList<PlayUrl> urls, SiteConfigs siteConfigs, Application app) {
		ArrayList<SiteUrl> play = new ArrayList<SiteUrl>();
		ArrayList<SiteUrl> download = new ArrayList<SiteUrl>();
		// A null list leaves both lists empty instead of failing.
		for (int i = 0; urls != null && i < urls.size(); i++) {
			PlayUrl p = urls.get(i);
			// Without site configs the resource code itself serves as the name, and no source is
			// downloadable.
			String name = siteConfigs == null ? p.getResourcecode() : siteConfigs.getSiteName(p.getResourcecode());
			// For example, a server hd of 2 becomes urlType 3.
			SiteUrl siteUrl = new SiteUrl(p.getUrl(), p.getHd() + 1, p.getResourcecode(), name);
			play.add(siteUrl);
			if (siteConfigs != null && siteConfigs.isDownloadable(p.getResourcecode())) {
				// The same SiteUrl object sits in both lists, so a change to its url or urlType
				// shows in both.
				download.add(siteUrl);
			}
		}
		// The old lists are replaced rather than cleared, so callers still holding them keep the
		// old contents.
		playUrls = play;
		downloadUrls = download;
	}

	public ArrayList<SiteUrl> getPlayUrls() {
		return playUrls;
	}

	public ArrayList<SiteUrl> getDownloadUrls() {
		return downloadUrls;
	}
}
