package com.allavel.CloudShare;

/**
 * A video sent to the user's TV: its name, play page, quality type and push type.
 */
public class PushContent {

	private String videoName;
	private String playUrl;
	/**
	 * Quality type; kept apart from type, which is the kind of push.
	 */
	private int videoType;
	private int type;

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
