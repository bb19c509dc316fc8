package com.norvivia;

/**
 * An ad view of the NorviVia SDK: a banner or a full-screen ad for one ad space.
 */
public interface AdView {

	/**
	 * The type is sent to the ad server as its name in lower case.
	 */
	enum NorviViaAdType {
		BANNER, FULLSCREEN
	}

	/** What happens to the ad, reported on the main thread. */
	interface NorviViaAdListener {

		enum NorviViaEventCode {
			startDownloadAd, adDownloadFinish, adTypeError, downloadError0, downloadError1, downloadError2,
			downloadError3, downloadError4, downloadError5, downloadError8
		}

		/**
		 * Events arrive on the main thread, so a listener may update views directly.
		 */
		void onEvent(AdView view, NorviViaEventCode code);
	}

	void downloadAd();

	void playFullscreenAd();

	void setNorviViaAdListener(NorviViaAdListener listener);

	void setTestMode(boolean test);

	void setUpdateTime(long time);

	void setAppId(String id);

	void setCacheSize(int size);

	void setRefresh(boolean enable);
}
