package com.allavel.common;

/**
 * One play source of an asset: the site's resource code, its quality codes and the play page.
 */
public class PlayUrl {

	private String resourcecode;
	/**
	 * hd and ipad are quality codes as the server sends them; this class gives them no meaning.
	 */
	private int hd;
	private int ipad;
	private String url;

	public String getResourcecode() {
		return resourcecode;
	}

	public void setResourcecode(String resourcecode) {
		this.resourcecode = resourcecode;
	}

	public int getHd() {
		return hd;
	}

	public void setHd(int hd) {
		this.hd = hd;
	}

	public int getIpad() {
		return ipad;
	}

	public void setIpad(int ipad) {
		this.ipad = ipad;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
