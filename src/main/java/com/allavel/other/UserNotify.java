/*
 * Serializable message from the server. It can travel as an intent extra and is read back in the
 * launcher's notification dialog.
 */
package com.allavel.other;

import com.allavel.common.VideoAsset;

import java.io.Serializable;
import java.util.List;

/**
 * A message from the server to the user, with the series it updated.
 */
public class UserNotify implements Serializable {

	/**
	 * Fixed serial id, so instances passed between components deserialize while fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String content;
	/**
	 * May be null; the launcher checks for that before listing names.
	 */
	private List<VideoAsset> updateAssets;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<VideoAsset> getUpdateAssets() {
		return updateAssets;
	}

	public void setUpdateAssets(List<VideoAsset> updateAssets) {
		this.updateAssets = updateAssets;
	}

	@Override
	public String toString() {
		// Lists id, title and content only, and leaves out the updated assets.
		return "UserNotify[id=" + id + ", title=" + title + ", content=" + content + "]";
	}
}
