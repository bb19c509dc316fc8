/*
 * Loads ads for one space id through AdRequestManager on a per-view background thread and stores
 * each result in the static adInfos map keyed by space id. Progress is reported to the listener
 * only through events posted to the main thread. Banner views render the cached file in an
 * AdWebView with a share button and logo, then schedule the next refresh every updateTime seconds
 * while the window is visible. Fullscreen types only report adDownloadFinish, and playFullscreenAd
 * hands display to FullScreenAdActivity. downloadAd starts the refresh chain, and
 * onWindowVisibilityChanged restarts a banner chain that stopped because the view was hidden.
 */
package com.norvivia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NorviViaAdView extends RelativeLayout implements
		com.norvivia.AdView {
	ScheduledFuture<?> refreshTask;
	/**
	 * Static pool shared by every view for tracking pings. FullScreenAdActivity reaches it through
	 * the static log methods.
	 */
	protected static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
	/**
	 * One entry per space id, replaced by each download. FullScreenAdActivity reads the entry
	 * named in its SPACE_ID extra.
	 */
	static HashMap<String, NorviViaAdInfo> adInfos = new HashMap<String, NorviViaAdInfo>();
	/**
	 * Created lazily per view. With one thread, refresh runs for a view execute one after another.
	 */
	protected ScheduledExecutorService adScheduler;
	protected final Handler handler = new Handler();
	/**
	 * Seconds between banner refreshes. setUpdateTime only accepts values from 30 to 120.
	 */
	protected long updateTime = 30;
	protected String spaceId = null;
	protected boolean isRefurbish = true;
	protected boolean testMode = false;
	protected boolean useDefaultLoading = true;
	protected String appId = null;
	protected static Handler mHandler = new Handler();
	protected NorviViaAdType adType;
	private AdWebView webView;
	static long lastRefreshTime = System.currentTimeMillis();
	private boolean windowVisible = false;
	private boolean isDownloadAd = false;
	/**
	 * True while a refresh chain is active. It is cleared when a refresh finds the window hidden,
	 * which lets onWindowVisibilityChanged start a new chain.
	 */
	private boolean isScheduled = false;
	private RelativeLayout innerLayout;
	private boolean refreshEnabled = true;
	boolean isDownloading = false;
	int bannerHeight;
	protected AdRequestManager requestManager;
	private NorviViaAdListener listener;
	/**
	 * Allows one fullscreen launch per download. downloadAd resets it.
	 */
	private boolean fullscreenLaunched = false;

	public NorviViaAdView(Activity context, NorviViaAdType type, String id) {
		super(context);
		spaceId = id;
		adType = type;

		CacheManager cacheManager = new CacheManager();
		cacheManager.init(getContext());
		RelativeLayout innerRlayout = new RelativeLayout(getContext());
		innerLayout = new RelativeLayout(getContext());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(innerRlayout, lp);

		int w = AdUtils.getInstance().getScreenWidth(getContext());
		double ratio = 1.0;
		if (w >= 640) {
			ratio = 0.75;
		}
		// Banner height scales a 320x50 base to the screen width and is reduced by 0.75 from 640
		// px. For example, 480 gives 75, and 720 gives 112.5 × 0.75 = 84.375, cast to 84.
		double height = w / 320.0 * 50.0;
		height = height * ratio;
		bannerHeight = (int) height;
		innerRlayout.addView(innerLayout, w, (int) height);
		// The view stays GONE until the banner page reports it has loaded. Fullscreen types are
		// never shown here.
		this.setVisibility(View.GONE);
		if (adType == NorviViaAdView.NorviViaAdType.BANNER) {
			// Built with whatever adInfos holds now, possibly null. PageLoadRunnable sets the
			// current info before each load.
			webView = new AdWebView(getContext(),
					NorviViaAdView.adInfos.get(spaceId));

			webView.loadListener = new AdWebView.LoadListener() {

				@Override
				public void onLoaded() {
					NorviViaAdView.this.setVisibility(View.VISIBLE);

				}
			};
		}
	}

	/**
	 * Reads SPACE_ID from the activity's meta-data as a string. Only when the activity has no
	 * meta-data bundle does it use the application's, read as an int, so 1234 becomes "1234" and a
	 * missing key gives "0". An unknown component returns null.
	 */
	protected String getAdSpace(Context context) {
		String adSpace = null;
		String packageName = context.getPackageName();
		String className = context.getClass().getName();
		PackageManager packageManager = context.getPackageManager();
		try {
			ActivityInfo activityInfo = packageManager.getActivityInfo(
					new ComponentName(packageName, className),
					PackageManager.GET_META_DATA);
			Bundle metaData = activityInfo.metaData;
			if (metaData != null) {
				adSpace = metaData.getString("SPACE_ID");
			} else {
				ApplicationInfo pakageInfo = packageManager
						.getApplicationInfo(packageName,
								PackageManager.GET_META_DATA);
				Bundle applicationMetaData = pakageInfo.metaData;
				if (applicationMetaData != null) {
					adSpace = "" + applicationMetaData.getInt("SPACE_ID");
				}
			}
		} catch (PackageManager.NameNotFoundException e1) {
		}
		return adSpace;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Log.d("norviVia SDK",
				"adView onWindowVisibilityChanged:" + visibility);
		windowVisible = (visibility == View.VISIBLE);

		Log.v("norviVia SDK", "hasWindow-->" + windowVisible + " isScheduled-->"
				+ isScheduled + " isDownloadAd-->" + isDownloadAd);
		// The chain restarts only for banners, only after downloadAd, and only when none is
		// active. The first refresh runs immediately.
		if (windowVisible && !isScheduled && isDownloadAd
				&& adType == NorviViaAdView.NorviViaAdType.BANNER) {
			isScheduled = true;
			refurbishAd(new RefreshRunnable(this), 0);
		}
	}

	/**
	 * Each impression URL is filled with the log parameters and pinged as its own task with no
	 * delay. Null info sends nothing.
	 */
	protected static void sendImpressAdLog(NorviViaAdInfo norviviaAdInfo) {
		if (null != norviviaAdInfo) { // System sender
			ArrayList<String> impressionUrls = norviviaAdInfo.trackingUrls.impressionUrls;
			Log.v("norviVia SDK", "sendImpressAdLog-->" + impressionUrls.size());
			for (String url : impressionUrls) {
				url = AdUtils.fillUrl(url, AdUtils.getLogParams());
				scheduler.schedule(new NorviViaAdView.PingRunnable(false, url), 0, TimeUnit.SECONDS);
			}
		}
	}

	protected static void sendClickAdLog(NorviViaAdInfo norviviaAdInfo) {
		if (null != norviviaAdInfo) { // System sender
			ArrayList<String> clickUrls = norviviaAdInfo.trackingUrls.clickUrls;
			Log.v("norviVia SDK", "sendClickAdLog-->" + clickUrls.size());
			// Same pattern as impressions. The click flag only labels the printed status.
			for (String url : clickUrls) {
				url = AdUtils.fillUrl(url, AdUtils.getLogParams());
				scheduler.schedule(new NorviViaAdView.PingRunnable(true, url), 0, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * With refresh disabled nothing is scheduled and isScheduled is left unchanged. With the
	 * window hidden the chain is marked stopped instead of scheduled. refreshTask keeps only the
	 * latest future.
	 */
	protected void refurbishAd(final Runnable runnable,
			long delaySeconds) {

		if (!refreshEnabled) {
			return;
		}
		if (!windowVisible) {
			isScheduled = false;
		} else {
			if (null == adScheduler) {
				adScheduler = Executors.newScheduledThreadPool(1);
			}
			refreshTask = adScheduler.schedule(runnable,
					delaySeconds, TimeUnit.SECONDS);
		}
	}

	@Override
	public void downloadAd() {
		isDownloadAd = true;
		isScheduled = true;
		// Forcing windowVisible true lets the first RefreshRunnable request an ad before any
		// visibility callback. With a null spaceId the flags are set but nothing runs.
		windowVisible = true;
		if (null != spaceId) {
			fullscreenLaunched = false;
			if (null == adScheduler) {
				adScheduler = Executors.newScheduledThreadPool(1);
			}
			refreshTask = adScheduler.schedule(new RefreshRunnable(this), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * A missing ad reports downloadError2, and a banner view or banner-typed ad reports
	 * adTypeError. A second call after a launch reports downloadError2 until downloadAd runs
	 * again. The cast holds because the constructor takes an Activity.
	 */
	@Override
	public void playFullscreenAd() {

		NorviViaAdInfo adInfo = adInfos.get(spaceId);
		if (adInfo == null) {
			onEvent(NorviViaEventCode.downloadError2);
		} else {
			if (adType == NorviViaAdType.BANNER
					|| adInfo.attributes.get("type").equals("banner")) {
				NorviViaAdView.this
						.onEvent(NorviViaEventCode.adTypeError);
			} else {
				if (fullscreenLaunched) {
					mHandler.post(new EventRunnable(this, NorviViaEventCode.downloadError2));
				} else {

					fullscreenLaunched = true;
					Intent intent = new Intent();
					intent.putExtra("SPACE_ID", spaceId);
					intent.setClass(getContext(), FullScreenAdActivity.class);

					((Activity) getContext()).startActivityForResult(intent,
							16711697);
				}
			}
		}
	}

	@Override
	public void setNorviViaAdListener(NorviViaAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Whatever thread calls this, the listener is called on the main thread in posting order.
	 */
	protected void onEvent(NorviViaAdListener.NorviViaEventCode code) {
		mHandler.post(new EventRunnable(this, code));
	}

	@Override
	public void setTestMode(boolean test) {
		this.testMode = test;
	}

	@Override
	public void setUpdateTime(long time) {
		// Values outside 30 to 120 are ignored: 10 or 200 keep the previous interval.
		if (time >= 30 && time <= 120) {
			this.updateTime = time;
		}
	}

	@Override
	public void setAppId(String id) {
		appId = id;
	}

	@Override
	public void setCacheSize(int size) {
		CacheManager.setMaxSize((double) size);
	}

	@Override
	public void setRefresh(boolean enable) {
		refreshEnabled = enable;
	}

	/**
	 * Holds the view weakly, so a queued refresh does not keep a discarded view alive. A cleared
	 * reference makes run do nothing.
	 */
	private static final class RefreshRunnable implements Runnable {
		private WeakReference<NorviViaAdView> viewRef = null;

		RefreshRunnable(NorviViaAdView view) {
			this.viewRef = new WeakReference<NorviViaAdView>(view);
		}

		@SuppressWarnings({ "finally", "rawtypes" })
		public final void run() {
			// Static, so it records the last refresh of any view.
			lastRefreshTime = System.currentTimeMillis();
			NorviViaAdView norviviaView = viewRef.get();
			if (norviviaView != null) {
				norviviaView.isDownloading = true;

				if (null == norviviaView.requestManager) {
					norviviaView.requestManager = new AdRequestManager(norviviaView);
				}

				AdRequestManager requestManager = norviviaView.requestManager;
				try {
					if (norviviaView.windowVisible) {
						Log.v("norviVia SDK", "start download Ad");
						norviviaView.onEvent(NorviViaEventCode.startDownloadAd);
						// Each failure code maps to its own error event, and banners retry after
						// updateTime. On code 6 with a stored ad, banners load the page on the UI
						// thread, which then schedules the next refresh. Fullscreen types report
						// adDownloadFinish and stop refreshing.
						int errorCode = requestManager.requestAd();
						switch (errorCode) {

						case 0x01:
							norviviaView.onEvent(NorviViaEventCode.downloadError1);
							if (norviviaView.adType == NorviViaAdType.BANNER) {
								norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
							}
							break;

						case 0x00:
							norviviaView.onEvent(NorviViaEventCode.downloadError0);
							if (norviviaView.adType == NorviViaAdType.BANNER) {
								norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
							}
							break;

						case 0x03:
							norviviaView.onEvent(NorviViaEventCode.downloadError3);
							if (norviviaView.adType == NorviViaAdType.BANNER) {
								norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
							}
							break;

						case 0x05:
							norviviaView.onEvent(NorviViaEventCode.downloadError5);
							if (norviviaView.adType == NorviViaAdType.BANNER) {
								norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
							}
							break;

						case 0x08:
							norviviaView.onEvent(NorviViaEventCode.downloadError8);
							if (norviviaView.adType == NorviViaAdType.BANNER) {
								norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
							}
							break;

						case 0x06:// download succeeded
							if (adInfos.get(norviviaView.spaceId) == null) {
								norviviaView.onEvent(NorviViaEventCode.downloadError2);
								if (norviviaView.adType == NorviViaAdType.BANNER) {
									norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
								}
							} else {
								if (norviviaView.adType == NorviViaAdType.BANNER) {
									norviviaView.handler.post(new PageLoadRunnable(norviviaView));
								} else {
									norviviaView.onEvent(NorviViaEventCode.adDownloadFinish);
								}
							}
							break;

						default:
							norviviaView.onEvent(NorviViaEventCode.downloadError2);
							if (norviviaView.adType == NorviViaAdType.BANNER) {
								norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
							}
							break;
						}

					} else {
						// With the window hidden the chain ends here, and a later visibility
						// change can restart it.
						norviviaView.isScheduled = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					norviviaView.onEvent(NorviViaEventCode.downloadError2);
					if (norviviaView.adType == NorviViaAdType.BANNER) {
						norviviaView.refurbishAd(new RefreshRunnable(norviviaView), norviviaView.updateTime);
					}
				} finally {
					norviviaView.isDownloading = false;
					Log.v("norviVia SDK", "end downloadad");

				}

			}
		}
	}

	/**
	 * Captures the image settings when constructed on the refresh thread; the caller has already
	 * checked that the map entry exists. run executes on the UI thread through handler.
	 */
	private static final class PageLoadRunnable implements Runnable {
		private WeakReference<NorviViaAdView> viewRef = null;
		private NorviViaAdInfo.ImageInfo adDisplayConfig;

		PageLoadRunnable(NorviViaAdView view) {
			this.viewRef = new WeakReference<NorviViaAdView>(view);
			NorviViaAdInfo adInfo = adInfos.get(view.spaceId);
			adDisplayConfig = adInfo.getImageInfo();
		}

		public final void run() {
			final NorviViaAdView view = viewRef.get();
			if (view != null) {
				NorviViaAdInfo adInfo = adInfos.get(view.spaceId);
				try {
					if (null == adInfo) {
						view.onEvent(NorviViaEventCode.downloadError4);
					} else {
						// Scale becomes a percentage for setInitialScale: 1.5 gives 150.
						int defaultScale = (int) (100 * adDisplayConfig.scale);
						view.webView.setInitialScale(defaultScale);
						view.webView.setAdInfo(adInfos.get(view.spaceId));
						view.webView.loadUrl("file://"
								+ AdUtils.getInstance().getCachePath(view.getContext())
								+ "/"
								+ adInfo.getFileName());
						// Removing all views drops the previous banner's share button and logo
						// before they are added again.
						view.innerLayout.removeAllViews();
						view.innerLayout.addView(view.webView);
						
						// If condition to show the SHARE button at the bottom
						// right side of
						// the view
						if (null != adInfos.get(view.spaceId).shareInfo
								&& !adInfos.get(view.spaceId).shareInfo.mode
										.equals("none")
								&& adInfos
										.get(view.spaceId).attributes.get("type").equals("banner")) {
							ImageButton shareButton = new ImageButton(
									view.getContext());
							String file = "share90x90.png";
							int deviceType = AdUtils.getInstance()
									.getDeviceType(view.getContext());
							if (deviceType == 0) {
									file = "share50x50.png";
							}

							Drawable drawable = AdUtils.loadDrawable(
											view.getContext(), file);
							shareButton.setBackgroundDrawable(drawable);
							shareButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent sendIntent = new Intent();

									sendIntent = new Intent(
											Intent.ACTION_SEND);
									sendIntent.putExtra(
											Intent.EXTRA_SUBJECT,
											adInfos.get(view.spaceId)
													.shareText);
									sendIntent.putExtra(
											Intent.EXTRA_TEXT,
											adInfos.get(view.spaceId)
													.shareText);
									if (null != sendIntent) {
										sendIntent.setType("text/plain");
										view.getContext().startActivity(Intent.createChooser(sendIntent, ""));
									}
								}
							});

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									view.bannerHeight, view.bannerHeight);
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
									RelativeLayout.TRUE);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
									RelativeLayout.TRUE);
							view.innerLayout.addView(shareButton, lp);
						}

						// Code lines to add norviVia icon on banner view
						String file = "320x480_1.png";
						double width = 88;
						double height = 15;

						ImageView iconView = new ImageView(view.getContext());
						int deviceType = AdUtils.getInstance().getDeviceType(view.getContext());
						double screenWidth = AdUtils.getInstance().getScreenWidth(view.getContext());
						if (deviceType == 0) {
							if (screenWidth == 240) {
								width = 51;
								height = 9;
							} else if (screenWidth == 320) {
								width = 68;
								height = 12;
							} else {
								width = screenWidth / 480.0 * 88.0;
								height = screenWidth / 480.0 * 15.0;
							}

						} else {
								width = 88;
								height = 15;
						}
						Drawable drawable = AdUtils.loadDrawable(view.getContext(), file);

						iconView.setBackgroundDrawable(drawable);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								(int) width, (int) height);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
								RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
								RelativeLayout.TRUE);
						lp.setMargins(5, 0, 2, 0);

						view.innerLayout.addView(iconView, lp);

						// Download Image Ad succeeded. So, send impressing log
						NorviViaAdView.sendImpressAdLog(adInfos
								.get(view.spaceId));
						view.onEvent(NorviViaEventCode.adDownloadFinish);
						view.refurbishAd(new RefreshRunnable(view), view.updateTime);
						view.webView.setInitialScale(defaultScale);
					}
				} catch (Exception e) {
					view.onEvent(NorviViaEventCode.downloadError2);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens a new HttpClient for each ping and shuts down its connection manager in finally,
	 * whether the request worked or not.
	 */
	private static final class PingRunnable implements Runnable {
		private boolean isClick = false;
		private String url = null;

		public PingRunnable(boolean t, String u) {
			this.url = u;
			isClick = t;
		}

		@SuppressWarnings("deprecation")
		public final void run() {
			HttpClient client = null;
			try {
				client = new DefaultHttpClient();
				HttpGet getMethod = new HttpGet(url);
				HttpResponse response = client.execute(getMethod);
				System.out.println(response.getStatusLine().toString() + "  "
						+ (isClick ? "tck" : "sim"));
			} catch (ClientProtocolException e) {
				Log.e("norviVia SDK", "Caught ClientProtocolException in PingUrlRunnable", e);
			} catch (IOException e) {
				Log.e("norviVia SDK", "Caught IOException in PingUrlRunnable", e);
			} finally {
				if (client != null)
					client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Holds the view strongly and reads the listener at run time, so a listener set after posting
	 * still receives the event.
	 */
	private static final class EventRunnable implements Runnable {
		NorviViaAdView adView;
		NorviViaEventCode eventCode;

		public EventRunnable(NorviViaAdView adView, NorviViaEventCode eventCode) {
			this.adView = adView;
			this.eventCode = eventCode;
		}

		public final void run() {
			if (adView != null && adView.listener != null) {
				adView.listener.onEvent(adView, eventCode);
			}
		}
	}
}
