/*
 * Immutable pair of a text and an image URL, set once in a constructor.
 */
package com.allavel.user;

/**
 * A text to post, with an optional image URL.
 */
public class ShareContent {

	private final String content;
	private final String imageurl;

	public ShareContent(String content) {
		// A text-only share keeps imageurl null.
		this(content, null);
	}

	public ShareContent(String content, String imageurl) {
		this.content = content;
		this.imageurl = imageurl;
	}

	public String getContent() {
		return content;
	}

	public String getImageurl() {
		return imageurl;
	}

	@Override
	public String toString() {
		return "ShareContent[" + content + ", " + imageurl + "]";
	}
}
