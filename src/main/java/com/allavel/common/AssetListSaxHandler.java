/*
 * Builds one VideoAsset per asset element and adds it to the given AssetList when that element
 * closes. Character data is gathered into one buffer that is cleared at every start and end tag,
 * so each child's value is only the trimmed text between its own tags. Numeric fields fall back to
 * 0 through ConvertUtil.NVL.
 */
package com.allavel.common;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a search reply into an AssetList:
 * {@code <DOCUMENT><asset><assetid/><assettype/><assetkey/><assetname/><assetactor/><type/><itemid/>
 * <idx/><showtime/><total/><bigimageurl/><smallimageurl/><assetcode/></asset>...</DOCUMENT>}.
 */
public class AssetListSaxHandler extends DefaultHandler {

	private final AssetList assetList;
	private VideoAsset asset;
	private final StringBuilder text = new StringBuilder();

	public AssetListSaxHandler(Context context, AssetList assetList) {
		this.assetList = assetList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing here drops any whitespace between tags that came before this element.
		text.setLength(0);
		if ("asset".equals(qName)) {
			asset = new VideoAsset();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		text.setLength(0);
		// Tags outside an asset, such as DOCUMENT, are skipped, as is any child tag after its
		// asset has closed.
		if (asset == null) {
			return;
		}
		if ("asset".equals(qName)) {
			assetList.getList().add(asset);
			asset = null;
		} else if ("assetid".equals(qName)) {
			// An empty or non-numeric id becomes 0, e.g. "12a" gives 0.
			asset.setAssetId(ConvertUtil.NVL(value, 0L));
		} else if ("assettype".equals(qName)) {
			asset.setAssetType(value);
		} else if ("assetkey".equals(qName)) {
			asset.setAssetKey(value);
		} else if ("assetname".equals(qName)) {
			asset.setAssetName(value);
		} else if ("assetactor".equals(qName)) {
			asset.setAssetActor(value);
		} else if ("type".equals(qName)) {
			asset.setType(value);
		} else if ("itemid".equals(qName)) {
			asset.setItemId(ConvertUtil.NVL(value, 0L));
		} else if ("idx".equals(qName)) {
			asset.setAssetIdX(ConvertUtil.NVL(value, 0L));
		} else if ("showtime".equals(qName)) {
			asset.setShowTime(value);
		} else if ("total".equals(qName)) {
			asset.setTotal(value);
		} else if ("bigimageurl".equals(qName)) {
			asset.setBigImageUrl(value);
		} else if ("smallimageurl".equals(qName)) {
			asset.setSmallPhotoImageUrl(value);
		} else if ("assetcode".equals(qName)) {
			asset.setAssetCode(value);
		}
	}
}
