package com.allavel.common;

import android.app.Application;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * The assets seen so far by key ("assetId_itemId"); an unknown one is read from the asset service.
 */
public class VideoAssetMap {

	private static final VideoAssetMap instance = new VideoAssetMap();
	private final Map<String, VideoAsset> assets = new HashMap<String, VideoAsset>();

	public static VideoAssetMap instance() {
		return instance;
	}

	/** The asset, or null when the service does not know it. */
	public synchronized VideoAsset getAsset(String assetKey, String assetType, Application app) {
		// Only assets that were found are cached; a miss queries the service again on every call.
		VideoAsset asset = assets.get(assetKey);
		if (asset == null) {
			List<VideoAsset> found = query(app, "key=" + assetKey + "&type=" + assetType);
			if (found != null && !found.isEmpty()) {
				asset = found.get(0);
				assets.put(assetKey, asset);
			}
		}
		return asset;
	}

	/** The items (episodes) of a series, in order, or null when they cannot be read. */
	public List<VideoAsset> getItems(String parentKey, String assetType, Application app) {
		// The query runs outside the lock; only the map update is synchronized.
		List<VideoAsset> items = query(app, "key=" + parentKey + "&type=" + assetType + "&items=1");
		if (items != null) {
			synchronized (this) {
				for (VideoAsset item : items) {
					// Items are cached under their own keys and replace any earlier copies.
					assets.put(item.getAssetKey(), item);
				}
			}
		}
		return items;
	}

	private static List<VideoAsset> query(Application app, String query) {
		AssetList list = new AssetList();
		try {
			InputStream in = KSHttpClient.getStreamFromGet(BaseInterfaceConstants.SINGLEASSETSERVICEPREFIX + query);
			if (in == null) {
				return null;
			}
			SAXParserFactory.newInstance().newSAXParser().parse(in, new AssetListSaxHandler(app, list));
			return list.getList();
		} catch (Exception e) {
			// Any failure, a missing stream included, gives null rather than a partial list.
			Log.e("VideoAssetMap", query, e);
			return null;
		}
	}
}
