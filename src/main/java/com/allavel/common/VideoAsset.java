/*
 * A serializable bean of one asset's identifiers, names, time, totals and image URLs, filled and
 * read through its setters and getters; isParentAsset is the only method that derives a value
 * instead of passing a field through.
 */
package com.allavel.common;

import android.app.Application;

import java.io.Serializable;

/**
 * A film, a series or one item of a series. A series (parent) entry has type "0" and the key "assetId_0".
 */
public class VideoAsset implements Serializable {

	/**
	 * Fixed at 1, so Java serialization still reads instances written before compatible field
	 * changes; changing it makes copies already serialized fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A long defaulting to 0 when never set, unlike the String fields, which stay null.
	 */
	private long assetId;
	private String assetType;
	private String assetKey;
	private String assetName;
	private String assetActor;
	private String type;
	private long itemId;
	private long assetIdX;
	private String showTime;
	private String total;
	private String bigImageUrl;
	private String smallPhotoImageUrl;
	private String assetCode;

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	/**
	 * Returns the name exactly as set; the Application argument is not read, so a null one is
	 * accepted.
	 */
	public String getDisplayName(Application app) {
		return assetName;
	}

	public String getAssetActor() {
		return assetActor;
	}

	public void setAssetActor(String assetActor) {
		this.assetActor = assetActor;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Written as "0".equals(type) so a null type reads as not a parent instead of throwing; any
	 * other text, even "00", counts as not a parent.
	 */
	public boolean isParentAsset() {
		return "0".equals(type);
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getAssetIdX() {
		return assetIdX;
	}

	public void setAssetIdX(long assetIdX) {
		this.assetIdX = assetIdX;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getSmallPhotoImageUrl() {
		return smallPhotoImageUrl;
	}

	public void setSmallPhotoImageUrl(String smallPhotoImageUrl) {
		this.smallPhotoImageUrl = smallPhotoImageUrl;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public void setAssetCode(String assetCode) {
		this.assetCode = assetCode;
	}
}
