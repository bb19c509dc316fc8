/*
 * A mutable record of one download: the caller fills what to fetch before
 * DownloadService.startDownload, and the download thread then writes status and progress while
 * other threads read them.
 */
package com.allavel.common.entity;

/**
 * A download: what to fetch (the play page, its quality type and file type) and where it stands.
 */
public class DownloadTaskEntity {

	/**
	 * A task starts waiting, becomes running when its thread begins, and ends done or failed.
	 */
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_FAILED = 3;

	private String videoName;
	private int videoType;
	private String refererPage;
	/**
	 * Becomes the extension of each saved file; with fileType mp4 the first file is 1.mp4.
	 */
	private String fileType;
	private long assetId;
	private int assetType;
	private long itemId;
	private long idx;
	private String showtime;
	/**
	 * Volatile because the download thread writes status and counts while other threads read them;
	 * the other fields are not volatile, so set them before the task is handed to its thread.
	 */
	private volatile int status = STATUS_WAITING;
	/**
	 * Progress is doneSegments of totalSegments, e.g. 3 of 8 files copied; both stay 0 until the
	 * media list is known, so a ratio needs a guard against a zero total.
	 */
	private volatile int doneSegments;
	private volatile int totalSegments;

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public String getRefererPage() {
		return refererPage;
	}

	public void setRefererPage(String refererPage) {
		this.refererPage = refererPage;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public int getAssetType() {
		return assetType;
	}

	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getIdx() {
		return idx;
	}

	public void setIdx(long idx) {
		this.idx = idx;
	}

	public String getShowtime() {
		return showtime;
	}

	public void setShowtime(String showtime) {
		this.showtime = showtime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDoneSegments() {
		return doneSegments;
	}

	public void setDoneSegments(int doneSegments) {
		this.doneSegments = doneSegments;
	}

	public int getTotalSegments() {
		return totalSegments;
	}

	public void setTotalSegments(int totalSegments) {
		this.totalSegments = totalSegments;
	}
}
