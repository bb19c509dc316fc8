/*
 * A plain holder with no logic; the rate and vote counts stay the strings received, so a caller
 * converts them before any arithmetic.
 */
package com.allavel.common.entity;

import com.allavel.common.PlayUrl;

import java.util.ArrayList;

/**
 * An asset's play sources with its vote summary.
 */
public class VideoDetailInfo {

	/**
	 * Null until set; SiteUrls.newInitialize accepts a null list and then yields empty lists.
	 */
	private ArrayList<PlayUrl> urls;
	private String goodrate;
	private String badvoter;
	private String goodvoter;

	public ArrayList<PlayUrl> getUrls() {
		return urls;
	}

	public void setUrls(ArrayList<PlayUrl> urls) {
		this.urls = urls;
	}

	public String getGoodrate() {
		return goodrate;
	}

	public void setGoodrate(String goodrate) {
		this.goodrate = goodrate;
	}

	public String getBadvoter() {
		return badvoter;
	}

	public void setBadvoter(String badvoter) {
		this.badvoter = badvoter;
	}

	public String getGoodvoter() {
		return goodvoter;
	}

	public void setGoodvoter(String goodvoter) {
		this.goodvoter = goodvoter;
	}
}
