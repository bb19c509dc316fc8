/*
 * Builds one GET URL from the asset, the current username and the viewing details, then sends it
 * on a new thread so the caller does not wait. The reply is ignored, and a failure is only logged
 * together with the URL.
 */
package com.allavel.user.history;

import android.content.Context;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.user.UserService;

/**
 * The user's viewing history on the account service, recorded in the background.
 */
public class UserHistoryService {

	/**
	 * Created eagerly as the single shared instance.
	 */
	private static final UserHistoryService ourInstance = new UserHistoryService();

	public static UserHistoryService getInstance() {
		return ourInstance;
	}

	/** action: "1" played, "2" watched or downloaded from the asset page. */
	public void recordHistory(VideoAsset asset, String platform, String appcode, String action, Context context,
			long idx, String showtime) {
		// Only username and showtime are URL-encoded. Asset id and type, platform, appcode and
		// action go in as given, so they must not contain & or other reserved characters.
		final String url = BaseInterfaceConstants.SERVER + "/user/history.jsp?username="
				+ StringUtil.urlEncode(UserService.getInstance().getUsername()) + "&assetid=" + asset.getAssetId()
				+ "&assettype=" + asset.getAssetType() + "&platform=" + platform + "&appcode=" + appcode + "&action="
				+ action + "&idx=" + idx + "&showtime=" + StringUtil.urlEncode(showtime);
		// One thread per call and no retry, so a failed request is not recorded again.
		new Thread(new Runnable() {
			public void run() {
				try {
					KSHttpClient.getStringFromGet(url);
				} catch (Exception e) {
					Log.e("UserHistoryService", url, e);
				}
			}
		}).start();
	}
}
