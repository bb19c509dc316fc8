package com.allavel.dlna;

/**
 * One item of the play list: its title, media URL and the page it came from.
 */
public class VideoInfo {

	public String displayName;
	public String url;
	public String referer;

	/**
	 * The fields are public and mutable, and the play list holds these objects directly.
	 */
	public VideoInfo(String displayName, String url, String referer) {
		this.displayName = displayName;
		this.url = url;
		this.referer = referer;
	}
}
