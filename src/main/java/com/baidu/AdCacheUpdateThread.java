/*
 * Fetches one ad slot's ads on a background thread and caches them on the device. run reports
 * onStart, then updateCacheAds requests and decodes the server response and walks its items. For
 * each item it downloads the icon and any missing shared resource images, stores the item, and
 * records it in the shared AdConfig singleton. The listener then hears onLoaded or onFailure, and
 * AdConfig is saved on every path that does not throw.
 */
package com.baidu;

import android.content.Context;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdCacheUpdateThread extends Thread {
	final AdSlotLoader loader;
	private Context context;
	private AdLoadListener listener;
	private String slotId;
	/**
	 * Counts the items stored in this run and is never reset, so each thread instance serves one
	 * update.
	 */
	private int updatedCount = 0;
	
	public AdCacheUpdateThread(final AdSlotLoader loader, final Context context,
			final String slotId, final AdLoadListener listener) {
		this.loader = loader;
		this.context = context;
		this.listener = listener;
		this.slotId = slotId;
	}
	
	private void updateCacheAds() {
		
		final String TAG = "updateCacheAds";
		
		try { // general exception
			
			final String data = AdRequestClient.requestAds(context, loader.adSlot, slotId,
					AdConfig.getInstance().getRequestKey());
			final String cntJsonStr = AdFileUtils.decodeResponse(context, data);
			final JSONObject adData = new JSONObject(cntJsonStr);
			// n is the item count: -1 marks the slot blocked, 0 marks it empty, and only a
			// positive value goes on to item parsing.
			final int ad_count = adData.getInt("n");
			
			AdConfig.getInstance().setBlocked(ad_count == -1);
			AdConfig.getInstance().setEmpty(ad_count == 0);
			if(ad_count > 0)
				AdConfig.getInstance().markUpdated(loader.adSlot);
			else if(ad_count <= 0) {
				// Blocked and empty responses both end here as NO_AD, after saving the flags just
				// set.
				listener.onFailure(null, FailReason.NO_AD);
				AdConfig.getInstance().save();
				return;
			}
			
			final JSONArray jsonAdItemArray = adData
					.getJSONArray("ad");
			// Loops over n entries rather than the array length, so an index past the end throws
			// JSONException; the per-item catch absorbs it, and a bad entry skips only itself.
			for (int itemIdx = 0; itemIdx < ad_count; itemIdx++) {
				
				String iconPicFilePath = "";
				
				try { // JSON data exception in this loop
					final JSONObject jsonAdItem = jsonAdItemArray.getJSONObject(itemIdx);
					final long currentTime = System.currentTimeMillis();
					iconPicFilePath = AdFileUtils.getFileName(jsonAdItem.getString("w_picurl"));
					
					// A blank w_picurl skips the icon download, and an icon file that already
					// exists is not fetched again.
					if (!jsonAdItem.getString("w_picurl").trim().equals("") &&
							!AdFileUtils.exists(false, context, iconPicFilePath)) {
						AdFileUtils.download(false, context, new URL(jsonAdItem.getString("w_picurl")), iconPicFilePath);
					}
					
					// download every shared resource image that is not cached yet
					for (AdResourceType resourceType : AdResourceType.all()) {
						// A resource is fetched from the base URL only when neither the in-memory
						// image cache nor a local file holds it, so later items usually download
						// nothing.
						if (AdConfig.getCachedImage(AdConfig.resourceFileNames.get(resourceType)) == null && !AdFileUtils.exists(false, context, AdConfig.resourceFileNames.get(resourceType))) {
							AdFileUtils.download(false, context, new URL(String.format("%s/%s", AdConfig.getInstance().getResourceBaseUrl(), AdConfig.resourceFileNames.get(resourceType))), AdConfig.resourceFileNames.get(resourceType));
						}
					}
					
					// store the ad metadata
					Ad.store(context, jsonAdItem, iconPicFilePath);
					
					// store the ad in the cache config
					AdConfig.getInstance().cacheAd(loader.adSlot, currentTime, jsonAdItem);
					
					// Counted only after both the metadata store and the cache entry succeed.
					updatedCount++;
					
				}
				catch (JSONException e) {
					AdLog.error(TAG, e);
					
					// Only JSON errors remove the icon file; other exceptions leave downloaded
					// files in place.
					if (!iconPicFilePath.equals("")) // clean the downloaded
					// file
					AdFileUtils.delete(false, context, iconPicFilePath);
				}
				catch (Exception e) {
					AdLog.error(TAG, e);
				}
			}
			
			// onLoaded fires only when at least one item was stored; otherwise there is no ad.
			if (updatedCount > 0) {
				AdLog.debug(TAG, String.format("updated (%d/%d)", updatedCount, AdConfig.getInstance().getCacheSize()));
				// For n=3 with one failing item, updatedCount is 2, so the slot is marked updated
				// and the listener gets loader.getAds().
				loader.setUpdated(true);
				listener.onLoaded(loader.getAds());
			} else {
				listener.onFailure(null, FailReason.NO_AD);
			}
			
			AdConfig.getInstance().save();
			
		}
		catch (Exception e) {
			// Request, decode and top-level JSON failures arrive here as OTHER_EXCEPTION, and
			// AdConfig is not saved.
			AdLog.error(TAG, e);
			listener.onFailure(e, FailReason.OTHER_EXCEPTION);
		}
	}
	
	@Override
	public void run() {
		final String TAG = "AdRequestHandler.run";
		AdLog.debug(TAG, loader.adSlot.toString());
		
		try {
			// onStart comes before any network work, so the listener sees a start even when the
			// update fails.
			listener.onStart();
			updateCacheAds();
		}
		catch (Exception e) {
			AdLog.exception(e);
		}
	}
	
}
