/*
 * Gathers the resources an ad's items need and hands the finished AdInfo to its AdController. load
 * records the ad and lets downloadResources read cached image bytes, queue a DownloadTask per
 * uncached image and start a web view load; load then starts the tasks. onResponse and
 * onWebViewReady each mark their part done. Whichever call finds no pending task and no pending
 * web view runs applyResources, which copies bytes, colors, transparency and the web view onto the
 * items and then calls onAdReady or aborts through the controller.
 */
package cn.obtevel.android.ad;

import android.content.Context;

import cn.obtevel.android.ad.util.DownloadTask;
import cn.obtevel.android.ad.util.ResourceHelper;
import cn.obtevel.android.ad.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Loads the images and web views of an ad from the cache or the network and
 * hands the completed ad back to its controller.
 */
public class AdResourceLoader implements ResponseHandler {
	private Context context = null;
	private ImageCache cache = null;
	/**
	 * Download tasks not yet answered; its monitor also guards adding, starting and removing
	 * tasks.
	 */
	private HashSet pendingTasks = null;
	/**
	 * Image bytes keyed by the item's local path, filled from the cache or from a download
	 * response.
	 */
	private Hashtable imageData = null;
	/**
	 * Maps a local path to the pair of image URL and its last path segment; applyResources checks
	 * that segment for a GIF.
	 */
	private Hashtable imageUrls = null;
	private AdInfo adInfo = null;
	private AdController loader = null;
	private AdWebView webView = null;
	/**
	 * True from the start of a web view load until onWebViewReady.
	 */
	private boolean webViewPending = false;

	public AdResourceLoader() {
		this.context = null;
		this.cache = new ImageCache();
		this.pendingTasks = new HashSet();
		this.imageData = new Hashtable();
		this.imageUrls = new Hashtable();
		this.adInfo = null;
		this.loader = null;

		this.webView = null;
		this.webViewPending = false;
	}

	/**
	 * Returns false as soon as one item cannot be scheduled, leaving later items unvisited; items
	 * of other types, such as TEXT, are passed over. Tasks are only collected here, and load
	 * starts them.
	 */
	private boolean downloadResources(final ArrayList desc) {
		try {
			boolean isSuccess = true;
			if (!this.pendingTasks.isEmpty()) {
				this.pendingTasks.clear();
			}

			synchronized (this.pendingTasks) {
				final Iterator it = desc.iterator();
				final UmobDbHelper dbHelper = UmobDbHelper.getInstance(context);

				while (it.hasNext() && isSuccess) {
					final AdViewItem vd = (AdViewItem) it.next();
					final String viewType = vd.getType();
					final String tagName = vd.getLocalPath();
					final String uri = vd.getImageUrl();

					switch (AdType.parse(viewType)) {
					case TEXTICON:
					case IMAGE:
						if (uri == null || tagName == null) {
							continue;
						}

						// The file name is everything after the last slash, so a URL ending in
						// /img/banner.gif gives banner.gif; with no slash, lastIndexOf gives -1
						// and the whole URL is kept.
						final String fileName = uri.substring(uri
								.lastIndexOf("/") + 1);
						this.imageUrls.put(tagName, new String[] { uri,
								fileName });

						/* 检索缓存 */
						Utils.debug(this, "Image name = " + fileName);
						String dbKey = Utils.toKey(uri);
						Utils.debug(this, "dbKey(uri)" + dbKey);
						// On a cache hit the bytes go straight into imageData and no task is made.
						if (!ImageCache.load(dbHelper, tagName, dbKey, this.imageData)) {
							Utils.debug(this, "即将下载资源:" + uri);
							final DownloadTask task = ResourceHelper.createTask(uri,
									tagName, DeviceInfo.getInstance()
											.getUserAgent(this.context), this);

							// A task without a request counts as a failure for the whole ad.
							if (task.getRequest() != null) {
								task.setContext(this.context);
								this.pendingTasks.add(task);
							} else {
								isSuccess = false;
							}
						} else {
							Utils.debug(this, "从缓存库读取图片 " + uri);
							continue;
						}
						break;

					case WEBVIEW:
						// The flag keeps isAllLoaded false until onWebViewReady.
						final AdWebView targetView = this.loader.getIdleWebView();
						if (null != targetView) {
							final ActivityHolder holder = new ActivityHolder(
									this, this.context);
							holder.load(targetView, uri);
							this.webViewPending = true;
						} else {
							Utils.error(this, "There is no available webview.");
							isSuccess = false;
						}
						break;
					}
				}
			}
			return isSuccess;
		} catch (Exception e) {
			Utils.logException(e);
			return false;
		}
	}

	/**
	 * Ready means no task is left and no web view load is pending. If every image was cached and
	 * no web view is used, this holds right after load.
	 */
	private synchronized boolean isAllLoaded() {
		if (this.pendingTasks.isEmpty() && (!this.webViewPending)) {
			Utils.debug(this, "全部资源下载完成!");
			return true;
		}
		Utils.debug(this, "还剩" + this.pendingTasks.size() + "个连接未完成 ");
		return false;
	}

	/**
	 * Apply resources to the view items of the AdInfo object and pass the
	 * AdInfo object back to the controller.
	 */
	private void applyResources() {
		final ArrayList list = this.adInfo.getMaterial().getItems();
		final Iterator it = list.iterator();

		while (it.hasNext()) {
			final AdViewItem vd = (AdViewItem) it.next();
			final String localPath = vd.getLocalPath();
			final String viewType = vd.getType();

			switch (AdType.parse(viewType)) {
			case  IMAGE:
				int type = 0;
				Utils.debug(this, "完成banner广告配置:" + localPath);
				vd.setImageData((byte[]) this.imageData.get(localPath));
				final String[] attr = (String[]) this.imageUrls.get(localPath);
				// Index 1 marks a GIF and index 0 a still image; the index is later handed to
				// ResourceHelper. An item skipped for lack of url or path has no entry.
				if (attr != null && attr[1].endsWith(".gif")) {
					type = 1;
				} else {
					type = 0;
				}
				vd.setIndex(type);
				break;

			case TEXTICON:
				// Colors and transparency follow this precedence: global AdSettings first, then
				// the controller's style, then the item's own value.
				String backgroundColor;
				if (AdSettings.getInstance().hasBackgroundColor()) {
					backgroundColor = AdSettings.getInstance().getBackgroundColor();
				} else if (this.loader.getStyle().hasBackgroundColor()) {
					backgroundColor = this.loader.getStyle().getBackgroundColor();
				} else {
					backgroundColor = null;
				}
				if (backgroundColor == null)
					backgroundColor = vd.getBackgroundColor();
				
				String foregroundColor = null;
				if (AdSettings.getInstance().hasForegroundColor()) {
					foregroundColor = AdSettings.getInstance().getForegroundColor();
				} else if (this.loader.getStyle().hasForegroundColor()) {
					foregroundColor = this.loader.getStyle().getForegroundColor();
				}
					
				if (foregroundColor == null)
					foregroundColor = vd.getForegroundColor();
				
				// -1 marks a transparency that has not been set.
				int transparency = -1;
				if (AdSettings.getInstance().hasTransparency()) {
					transparency = AdSettings.getInstance().getTransparency();
				} else if (this.loader.getStyle().hasTransparency()) {
					transparency = this.loader.getStyle().getTransparency();
				}
					
				if (transparency == -1)
					transparency = vd.getTransparency();
				
				vd.setTransparency(transparency);
				vd.setBackgroundColor(backgroundColor);
				vd.setForegroundColor(foregroundColor);
				vd.setImageData((byte[]) this.imageData.get(localPath));
				vd.setIndex(0);
				break;
			case TEXT:
				// Unlike TEXTICON, this case takes the style value without a has-check; a null
				// color or a transparency of -1 from the style still falls back to the item.
				String backgroundColor1;
				if (AdSettings.getInstance().hasBackgroundColor()) {
					backgroundColor1 = AdSettings.getInstance().getBackgroundColor();
				} else {
					backgroundColor1 = this.loader.getStyle().getBackgroundColor();
				}
				
				if (backgroundColor1 == null)
					backgroundColor1 = vd.getBackgroundColor();
				
				String foregroundColor1;
				if (AdSettings.getInstance().hasForegroundColor()) {
					foregroundColor1 = AdSettings.getInstance().getForegroundColor();
				} else {
					foregroundColor1 = this.loader.getStyle().getForegroundColor();
				}
				if (foregroundColor1 == null)
					foregroundColor1 = vd.getForegroundColor();
				
				int transparency1;
				if (AdSettings.getInstance().hasTransparency()) {
					transparency1 = AdSettings.getInstance().getTransparency();
				} else {
					transparency1 = this.loader.getStyle().getTransparency();
				}
				if (transparency1 == -1)
					transparency1 = vd.getTransparency();
				
				vd.setTransparency(transparency1);
				vd.setBackgroundColor(backgroundColor1);
				vd.setForegroundColor(foregroundColor1);
				break;
			case WEBVIEW:
				Utils.debug(this, "完成webwiew的配置:" + localPath);
				/* 传递webview */
				if (null != this.webView) {
					Utils.debug(this, "WebView[" + vd.getLocalPath()
							+ "]加载完成，传给viewDescription");
					vd.setWebView(this.webView);
					// After the web view is handed over, a later WEBVIEW item finds none and the
					// load aborts.
					this.webView = null;	// reset
				} else {
					// With no web view ready the load is aborted and the ad is not handed on.
					this.loader.abortLoading();
					return;
				}
			}
		}
		this.loader.onAdReady(this.adInfo);
	}

	/**
	 * loader is set only by load, so this needs a prior load call.
	 */
	public void cancel() {
		this.loader.abortLoading();
	}

	@Override
	public void onResponse(final DownloadTask desc) {
		
		final String localPath = desc.getTag();
		final UmobDbHelper dbHelper = UmobDbHelper.getInstance(this.context);
		final byte[] rawData = desc.getData();
		// Only a 2xx response with data is stored and cached. Any other response still removes its
		// task below, so the ad can complete while that item gets no bytes from imageData.
		if (rawData != null && desc.getStatusCode() >= 200 && desc.getStatusCode() < 300) {
			this.imageData.put(localPath, rawData);
			final String uri = ((String[]) this.imageUrls.get(localPath))[0];
			if (uri != null) {
				try {
					String key = Utils.toKey(uri);
					Utils.debug(this, "保存图片到缓存" + key);
					// A cache write failure is only logged; the bytes already in imageData are
					// still used.
					ImageCache.store(dbHelper, key, rawData);
				} catch (Exception ex) {
					Utils.error(this, "资源存储失败，缓存图片错误：" + uri);
				}
			}
		}

		synchronized (this.pendingTasks) {
			this.pendingTasks.remove(desc);
		}

		if (this.isAllLoaded()) {
			this.applyResources();
		}
	}

	/**
	 * A null adInfo is ignored without notifying the controller; an empty item list or a failed
	 * download setup aborts through the controller.
	 */
	public void load(final AdController handle, final AdInfo adInfo) {
		if (adInfo != null) {
			this.context = adInfo.getContext();
			this.adInfo = adInfo;
			this.loader = handle;
			ArrayList list = adInfo.getMaterial().getItems();
			
			if (!list.isEmpty()) {
				if (this.downloadResources(list)) {
					// Tasks start under the same lock that onResponse takes, so a response on
					// another thread cannot remove its task while this loop iterates.
					synchronized (this.pendingTasks) {
						final Iterator it = this.pendingTasks.iterator();
						while (it.hasNext()) {
							final DownloadTask task = (DownloadTask) it.next();
							task.start();
						}
					}
					// Covers the case where nothing had to be fetched, since no callback will
					// arrive then.
					if (this.isAllLoaded()) {
						this.applyResources();
					}
				} else if (handle != null) {
					Utils.error(this, "添加资源时出现错误");
					handle.abortLoading();
				}
			} else if (handle != null) {
				Utils.error(this, "资源描述或界面绘制描述为空");
				handle.abortLoading();
			}
		}
	}

	/**
	 * Records the loaded web view for applyResources and may complete the ad, just as onResponse
	 * can.
	 */
	public void onWebViewReady(final AdWebView view) {
		this.webViewPending = false;
		this.webView = view;
		if (isAllLoaded()) {
			this.applyResources();
		}
	}
}
