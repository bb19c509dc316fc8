/*
 * Holds one favourite asset and converts it to and from the JSON of the favourites service; the
 * constructor takes a snapshot of a VideoAsset. getJsonString4JavaPOJO and getObject4JsonString
 * use the same keys, and sort orders a list by the isUpdate flag and then by the sort timestamp.
 */
package com.allavel.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A favourite ("追剧") asset as the favourites service and the local store keep it. optaction: 0 synced,
 * 1 add pending, 2 delete pending.
 */
public class FavoriteAsset {
	private long assetId;
	private String assetName;
	private String asseType;
	private String assetKey;
	private String imageUrl;
	private String bigImageUrl;
	private double vote;
	private String origin;
	private int status;
	private int optaction;
	/**
	 * Nothing in this class sets this except the setter and the JSON reader; larger values sort
	 * first.
	 */
	private int isUpdate;
	/**
	 * The creation time in milliseconds for assets built from a VideoAsset; sort puts larger
	 * values first.
	 */
	private long sort;
	private String category;
	private int total;
	private int finished;
	private int attentionCount;
	private String showTime;

	public FavoriteAsset() {
	}

	/**
	 * Copies the VideoAsset's small image as imageUrl and parses its total text, giving 0 when
	 * that text is missing or not a whole number, e.g. "12 eps". Vote, status, optaction and the
	 * other counters stay 0, so a new favourite starts as synced.
	 */
	public FavoriteAsset(VideoAsset asset) {
		assetId = asset.getAssetId();
		assetName = asset.getAssetName();
		asseType = asset.getAssetType();
		assetKey = asset.getAssetKey();
		imageUrl = asset.getSmallPhotoImageUrl();
		bigImageUrl = asset.getBigImageUrl();
		total = ConvertUtil.NVL(asset.getTotal(), 0);
		showTime = asset.getShowTime();
		sort = System.currentTimeMillis();
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAsseType() {
		return asseType;
	}

	public void setAsseType(String asseType) {
		this.asseType = asseType;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public double getVote() {
		return vote;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOptaction() {
		return optaction;
	}

	public void setOptaction(int optaction) {
		this.optaction = optaction;
	}

	public int getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public long getSort() {
		return sort;
	}

	public void setSort(long sort) {
		this.sort = sort;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public int getAttentionCount() {
		return attentionCount;
	}

	public void setAttentionCount(int attentionCount) {
		this.attentionCount = attentionCount;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	/** The asset as JSON, with the keys of the favourites service. */
	public static String getJsonString4JavaPOJO(FavoriteAsset fa) {
		// The key for optaction is written as optAction, which is what getObject4JsonString reads.
		// JSONObject.put drops a key whose value is null, so null strings are left out rather than
		// written.
		try {
			return new JSONObject()
				.put("assetId", fa.assetId)
				.put("assetName", fa.assetName)
				.put("asseType", fa.asseType)
				.put("assetKey", fa.assetKey)
				.put("imageUrl", fa.imageUrl)
				.put("bigImageUrl", fa.bigImageUrl)
				.put("vote", fa.vote)
				.put("origin", fa.origin)
				.put("status", fa.status)
				.put("optAction", fa.optaction)
				.put("isUpdate", fa.isUpdate)
				.put("sort", fa.sort)
				.put("category", fa.category)
				.put("total", fa.total)
				.put("finished", fa.finished)
				.put("attentionCount", fa.attentionCount)
				.put("showTime", fa.showTime).toString();
		} catch (JSONException e) {
			// Reached when put rejects a value, such as a vote that is NaN or infinite.
			return null;
		}
	}

	/** The asset of a JSON text, or null when it does not parse. */
	public static FavoriteAsset getObject4JsonString(String json) {
		try {
			return getObject4JsonString(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	/** The asset of a JSON object; null when it has no assetId. */
	public static FavoriteAsset getObject4JsonString(JSONObject json) {
		// An assetId that is present but not a number still passes this check, and optLong then
		// turns it into 0.
		if (json == null || !json.has("assetId")) {
			return null;
		}
		FavoriteAsset fa = new FavoriteAsset();
		fa.assetId = json.optLong("assetId", 0);
		// Missing keys give null strings and 0 numbers, the same as a fresh FavoriteAsset.
		fa.assetName = json.optString("assetName", null);
		fa.asseType = json.optString("asseType", null);
		fa.assetKey = json.optString("assetKey", null);
		fa.imageUrl = json.optString("imageUrl", null);
		fa.bigImageUrl = json.optString("bigImageUrl", null);
		fa.vote = json.optDouble("vote", 0);
		fa.origin = json.optString("origin", null);
		fa.status = json.optInt("status", 0);
		fa.optaction = json.optInt("optAction", 0);
		fa.isUpdate = json.optInt("isUpdate", 0);
		fa.sort = json.optLong("sort", 0);
		fa.category = json.optString("category", null);
		fa.total = json.optInt("total", 0);
		fa.finished = json.optInt("finished", 0);
		fa.attentionCount = json.optInt("attentionCount", 0);
		fa.showTime = json.optString("showTime", null);
		return fa;
	}

	/** Updated assets first, then the most recently added. */
	public static void sort(List<FavoriteAsset> list) {
		Collections.sort(list, new Comparator<FavoriteAsset>() {
			public int compare(FavoriteAsset a, FavoriteAsset b) {
				if (a.isUpdate != b.isUpdate) {
					// Larger isUpdate comes first: a=1 and b=0 give -1, so a is placed before b.
					return b.isUpdate - a.isUpdate;
				}
				// The arguments are reversed so the newest sort time comes first, e.g. 2000 before
				// 1000.
				return Long.compare(b.sort, a.sort);
			}
		});
	}
}
