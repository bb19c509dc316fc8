package com.allavel.common.entity;

import java.util.ArrayList;

/**
 * The media URLs the resolver found for a play page, with what it said about them.
 */
public class VideoUrl {

	/**
	 * Final and created empty, so callers fill it through the getter. DownloadService saves entry
	 * i as file i+1.
	 */
	private final ArrayList<String> mediaFileList = new ArrayList<String>();
	private String resultcode;
	private String filetype;
	private int videotype;
	private int isRealfilepath;
	private int referer;
	/** Seconds the URLs stay valid; -1 is for ever. */
	private int valid = -1;

	public ArrayList<String> getMediaFileList() {
		return mediaFileList;
	}

	public String getResultcode() {
		return resultcode;
	}

	public void setResultcode(String resultcode) {
		this.resultcode = resultcode;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public int getVideotype() {
		return videotype;
	}

	public void setVideotype(int videotype) {
		this.videotype = videotype;
	}

	public int getIsRealfilepath() {
		return isRealfilepath;
	}

	public void setIsRealfilepath(int isRealfilepath) {
		this.isRealfilepath = isRealfilepath;
	}

	public int getReferer() {
		return referer;
	}

	public void setReferer(int referer) {
		this.referer = referer;
	}

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}
}
