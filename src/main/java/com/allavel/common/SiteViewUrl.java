package com.allavel.common;

import android.content.Context;

/**
 * The public web page of an asset, for sharing.
 */
public class SiteViewUrl {

	public static String getAssetUrl4W(String assetType, String assetKey, Context context) {
		// For type "1" and key "42_0" the path ends in /w/asset.jsp?type=1&key=42_0.
		return BaseInterfaceConstants.SERVER + "/w/asset.jsp?type=" + assetType + "&key=" + assetKey;
	}
}
