/*
 * A mutable list of assets that AssetListSaxHandler fills in place.
 */
package com.allavel.common;

import java.util.ArrayList;
import java.util.List;

public class AssetList {

	private final List<VideoAsset> list = new ArrayList<VideoAsset>();

	public List<VideoAsset> getList() {
		return list;
	}
}
