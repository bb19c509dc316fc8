/*
 * Snapshots the recommendation text and the identifying fields of a VideoAsset. The class has no
 * setters, so later changes to that asset are not reflected.
 */
package com.allavel.common;

/**
 * An asset the user recommends, with the words of the recommendation.
 */
public class RecommendAsset4Wy {

	private String recommendContent;
	private long assetId;
	private String asseType;
	private long assetItemid;
	private long assetIdx;
	private String showTime;

	public RecommendAsset4Wy(VideoAsset asset, String recommendContent) {
		this.recommendContent = recommendContent;
		assetId = asset.getAssetId();
		asseType = asset.getAssetType();
		// The item id and idx are taken as longs; AssetListSaxHandler sets them to 0 when their
		// text is not a number.
		assetItemid = asset.getItemId();
		assetIdx = asset.getAssetIdX();
		showTime = asset.getShowTime();
	}

	public String getRecommendContent() {
		return recommendContent;
	}

	public long getAssetId() {
		return assetId;
	}

	public String getAsseType() {
		return asseType;
	}

	public long getAssetItemid() {
		return assetItemid;
	}

	public long getAssetIdx() {
		return assetIdx;
	}

	public String getShowTime() {
		return showTime;
	}
}
