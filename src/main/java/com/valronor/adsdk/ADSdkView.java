/*
 * Shows a text or image ad with a small label inside a container that slides, fades or flips when
 * a new ad is requested. Settings and the loaded ad sit in static ADCfg fields and the child views
 * in static fields here, so every instance shares them. A repeating check task on a timer thread
 * calls requestAd once the interval has passed. requestAd posts to adHandler, asks ADCfg.httpnet
 * to read an ad and schedules a LoadTask, which posts messageLoad when the load flag or mflag_def
 * is set. Most setters only take effect while no ad content is shown.
 */
package com.valronor.adsdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ADSdkView extends RelativeLayout {

	/**
	 * Context of the most recently constructed supported view; intents, dialogs, display metrics
	 * and assets all go through it.
	 */
	public static Context mcontext = null;
	/**
	 * Display width in pixels, read by each supported constructor; updateLayout scales wider
	 * images down to it.
	 */
	private static int screenWidth = 0;

	// handler message codes
	short messageLoad = 1;
	/**
	 * These codes must match the cases in ADSdkViewHandler: 1 reports a load and shows it, 2 starts
	 * a transition, 3 updates the layout.
	 */
	private short messageRefresh = 2;
	private short messageShow = 3;

	/**
	 * Built by initViews and shared by every instance, so a later banner replaces them. The
	 * setters, the check task and startTransition test whether they are shown. They stay null
	 * until the first banner view is built.
	 */
	static MyMarqueeTextView marqueeView = null;
	static ImageView imageView = null;
	private static TextView adLabel = null;
	private static RelativeLayout container = null;

	/**
	 * Static timers shared by every instance; one check task at a time repeats on checkTimer.
	 */
	private static Timer refreshTimer = new Timer();
	/**
	 * Runs RefreshCheckTask every 2000 ms after a 1000 ms delay, while refreshTimer runs each
	 * one-shot LoadTask; both are java.util.Timer threads, not the UI thread.
	 */
	private static Timer checkTimer = new Timer();
	private static RefreshCheckTask checkTask = null;
	/**
	 * Wall-clock milliseconds of the last request, set by requestAd before the load starts;
	 * requestAd, refreshAD and the check task all measure against it.
	 */
	static long lastLoadTime;

	public interface ZadSdkListenerLoadSucceed {
		 void onAdLoadSucceed(ADSdkView adView);
	}

	public interface ZadSdkListenerLoadFailed {
		 void onAdLoadFailed(ADSdkView adView);
	}

	public interface ZadSdkListenerAdClicked {
		 void onAdClicked(ADSdkView adView);
	}

	/**
	 * Called from the inline handler after each message it processes, unless testMode is set; the
	 * one chosen depends on the HTTP load flag at that moment.
	 */
	ZadSdkListenerLoadSucceed loadSucceedListener = null;
	ZadSdkListenerLoadFailed loadFailedListener = null;

	public void setAdloadsucceed_listener(ZadSdkListenerLoadSucceed adloadsucceedListener) {
		this.loadSucceedListener = adloadsucceedListener;
	}

	public void setAdLoadfailed_listener(ZadSdkListenerLoadFailed adLoadfailedListener) {
		this.loadFailedListener = adLoadfailedListener;
	};

	public void setAdclicked_listener(ZadSdkListenerAdClicked clicked) {
	};

	/**
	 * On an unsupported API level the view stays empty and nothing is configured. Otherwise child
	 * views are built only when n_adtype is 0 (banner).
	 */
	public ADSdkView(Context context) {
		super(context);
		if (isSdkSupported() != true)
			return;

		mcontext = context;
		readScreenWidth();
		// Configuration runs once per process; flag_adsyscfg stays false if an asset fails to
		// load, so every later construction reruns initConfig and replaces the check task.
		if (ADCfg.flag_adsyscfg != true)
			initConfig();// 初始化配置信息
		if (ADCfg.n_adtype == 0)
			initViews();
	};

	/**
	 * Reads attributes from a namespace built from the app's package name and passes each through
	 * its setter before configuration runs. Unknown adtype or adtransition values fall back to
	 * banner and random. Because the setters refuse changes while another instance's ad is shown,
	 * attributes on a second view can be ignored.
	 */
	public ADSdkView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (isSdkSupported() != true)
			return;

		mcontext = context;
		final String namespace = "http://schemas.android.com/apk/res/" + mcontext.getPackageName();
		// Interval in seconds; setADrefreshInterval turns anything below 60, including the default
		// 0, into 58.
		int refreshInterval = attrs.getAttributeIntValue(namespace, "refreshInterval", 0);
		setADrefreshInterval((short) refreshInterval);

		boolean testmode = attrs.getAttributeBooleanValue(namespace, "testMode", false);
		setTestMode(testmode);

		// The defaults are an opaque black background, white text, text size 50 (kept within
		// 20..75) and a 30 s full-screen duration.
		int backgroundColor = attrs.getAttributeIntValue(namespace, "backgroundColor", 0xff000000);
		setADbackgroundColor(backgroundColor);

		int textColor = attrs.getAttributeIntValue(namespace, "textColor", 0xffffffff);
		setADtextColor(textColor);

		int textSize = attrs.getAttributeIntValue(namespace, "textSize", 50);
		setADtextSize(textSize);

		int fullscreenduration = attrs.getAttributeIntValue(namespace, "fullscreenduration", 30);
		setADfullscreenduration((short) fullscreenduration);

		int adtype = attrs.getAttributeIntValue(namespace, "adtype", 0);
		switch (adtype) {
		case 0:
			setADtype(ADCfg.AdType.banner);
			break;
		case 1:
			setADtype(ADCfg.AdType.fullscreen);
			break;
		default:
			setADtype(ADCfg.AdType.banner);
			break;
		}

		int adtransition = attrs.getAttributeIntValue(namespace, "adtransition", 0);
		switch (adtransition) {
		case 0:
			setADtransition(ADCfg.ADtransition.random);
			break;
		case 1:
			setADtransition(ADCfg.ADtransition.leftPush);
			break;
		case 2:
			setADtransition(ADCfg.ADtransition.rightPush);
			break;
		case 3:
			setADtransition(ADCfg.ADtransition.topPush);
			break;
		case 4:
			setADtransition(ADCfg.ADtransition.bottomPush);
			break;
		case 5:
			setADtransition(ADCfg.ADtransition.fade);
			break;
		case 6:
			setADtransition(ADCfg.ADtransition.flipX);
			break;
		default:
			setADtransition(ADCfg.ADtransition.random);
			break;
		}

		readScreenWidth();
		if (ADCfg.flag_adsyscfg != true)
			initConfig();// 初始化配置信息
		if (ADCfg.n_adtype == 0)
			initViews();
	}

	// 轮换动画
	final void startTransition() {
		// startTransition animates the whole container, so content and label move together.
		AnimationSet animation = null;
		int n_transition = 0;

		// With no transition set, nextInt(6) gives 0..5 and the increment shifts this to 1..6, so
		// every case can be picked and 0 never reaches the switch.
		if (ADCfg.n_adtransition <= 0) {
			Random random = new Random();
			n_transition = random.nextInt(6);
			n_transition++; // 1-6
		} else
			n_transition = ADCfg.n_adtransition;

		switch (n_transition) {
		// leftFade right
		case 1:
			animation = AnimationCode.slideRightFade();
			break;
		// Right Fade left
		case 2:
			animation = AnimationCode.slideLeftFade();
			break;
		// top Fade bottom
		case 3:
			animation = AnimationCode.slideDownFade();
			break;
		// bottom Fade top
		case 4:
			animation = AnimationCode.slideUpFade();
			break;
		// fade out
		case 5:
			animation = AnimationCode.fadeOut();
			break;
		// left flip
		case 6:
			// The flip turns about the centre of this view at its current size, so a view not yet
			// laid out flips about 0,0.
			animation = AnimationCode.rotateFlip(this.getWidth() / 2, this.getHeight() / 2, this.getWidth());
			break;
		default:
			animation = AnimationCode.rotateFlip(this.getWidth() / 2, this.getHeight() / 2, this.getWidth());
		}

		// Nothing animates until a text or image ad is visible.
		if (imageView.isShown() || marqueeView.isShown())
			container.startAnimation(animation);
	}

	final void updateLayout() {
		// updateLayout does nothing before any ad has loaded when no earlier show type is
		// recorded. Otherwise it sizes the content view for the current show type, fits the
		// container height to it and pins the label to the content's lower-right corner.
		if ((ADCfg.httpnet.getHttpLoadFlag() != true) && (ADCfg.httpnet.getN_showtype_last() == 0))
			return;

		RelativeLayout.LayoutParams params = null;
		RelativeLayout.LayoutParams mrl = null;
		try {
			// If this view has no layout params yet, or they are not RelativeLayout params, the
			// cast or field write throws and the layout is left unchanged.
			params = (RelativeLayout.LayoutParams) this.getLayoutParams();
			params.width = RelativeLayout.LayoutParams.FILL_PARENT;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

			mrl = (RelativeLayout.LayoutParams) container.getLayoutParams();
			mrl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} catch (Exception ex) {
			return;
		}

		// Types 1 and 3 are text, and 2 and 4 are images. Any other type skips sizing but still
		// applies the container params and shows the label.
		switch (ADCfg.httpnet.getShowType()) {
		case 1:// 文字
			imageView.setVisibility(View.GONE);
			marqueeView.setVisibility(View.VISIBLE);
			if (ADCfg.httpnet.getContent() != null) {
				marqueeView.setText(ADCfg.httpnet.getContent());
				marqueeView.initView();
				marqueeView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, ADCfg.textSize));
				mrl.height = ADCfg.textSize;
			}
			break;
		case 2:// 图片
			marqueeView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			if (ADCfg.httpnet.getHttpImage() != null) {
				imageView.setImageBitmap(ADCfg.httpnet.getHttpImage());
				// Height is capped at 75 px. An image wider than the screen is instead scaled to
				// screen width: a 960x150 image on a 480 px screen gets 480/960*150 = 75, and a
				// 960x100 one gets 50. The scaled value replaces the cap, so the cap is applied
				// again below.
				int img_layout_h = 0;
				// 处理图片位置
				if (ADCfg.httpnet.getHttpImage().getHeight() > 75) {
					img_layout_h = 75;
				} else
					img_layout_h = ADCfg.httpnet.getHttpImage().getHeight();

				if (ADCfg.httpnet.getHttpImage().getWidth() > screenWidth) {
					float origin_img_height = ADCfg.httpnet.getHttpImage().getHeight();
					float origin_img_width = ADCfg.httpnet.getHttpImage().getWidth();

					img_layout_h = (int) (((float) screenWidth / origin_img_width) * origin_img_height); // 映射的高度
				}

				RelativeLayout.LayoutParams m_imageLayout = null;
				if (img_layout_h > 75) {
					m_imageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 75);
					mrl.height = 75;
				} else {
					m_imageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, img_layout_h);
					mrl.height = img_layout_h;
				}
				m_imageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageView.setLayoutParams(m_imageLayout);
			} // if (ADCfg.httpnet.getHttpImage() != null)
			break;
		case 3:// 文字＋电话
			imageView.setVisibility(View.GONE);
			marqueeView.setVisibility(View.VISIBLE);
			if (ADCfg.httpnet.getContent() != null) {
				marqueeView.setText(ADCfg.httpnet.getContent());
				marqueeView.initView();
				marqueeView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, ADCfg.textSize));
				mrl.height = ADCfg.textSize;
			}
			break;
		case 4:// 图片＋电话
			// Unlike type 2, visibility only switches when an image is present, so a missing image
			// leaves the previous child as it was.
			if (ADCfg.httpnet.getHttpImage() != null) {
				marqueeView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(ADCfg.httpnet.getHttpImage());
				int img_layout_h = 0;
				// 处理图片位置
				if (ADCfg.httpnet.getHttpImage().getHeight() > 75) {
					img_layout_h = 75;
				} else
					img_layout_h = ADCfg.httpnet.getHttpImage().getHeight();

				if (ADCfg.httpnet.getHttpImage().getWidth() > screenWidth) {
					float origin_img_height = ADCfg.httpnet.getHttpImage().getHeight();
					float origin_img_width = ADCfg.httpnet.getHttpImage().getWidth();

					img_layout_h = (int) (((float) screenWidth / origin_img_width) * origin_img_height); // 映射的高度
				}

				RelativeLayout.LayoutParams m_imageLayout = null;
				if (img_layout_h > 75) {
					m_imageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 75);
					mrl.height = 75;
				} else {
					m_imageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, img_layout_h);
					mrl.height = img_layout_h;
				}
				m_imageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageView.setLayoutParams(m_imageLayout);
			} // if (ADCfg.httpnet.getHttpImage() != null)
			break;
		}


		// mrl is the container's own params object, edited in place above. initViews also gave it
		// to the image and marquee views, so any of them not given new params here still shares
		// its height.
		container.setLayoutParams(mrl);
		container.invalidate();

		// labelview
		if ((ADCfg.textSize - 15 < 12) && ((ADCfg.httpnet.getShowType() == 1) || (ADCfg.httpnet.getShowType() == 3)))
			adLabel.setTextSize(ADCfg.textSize - 15);
		else
			adLabel.setTextSize(10);
		// The label size set above is textSize minus 15 for text ads when that is under 12,
		// meaning textSize below 27. Since textSize is kept within 20..75 this gives 5..11; for
		// example 20 gives 5. Image ads and larger text use 10.
		RelativeLayout.LayoutParams adlabellayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if ((ADCfg.httpnet.getShowType() == 2) || (ADCfg.httpnet.getShowType() == 4)) {
			adlabellayout.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
			adlabellayout.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
		} else {
			adlabellayout.addRule(RelativeLayout.ALIGN_RIGHT, marqueeView.getId());
			adlabellayout.addRule(RelativeLayout.ALIGN_BOTTOM, marqueeView.getId());
		}
		adlabellayout.rightMargin = 2;
		adlabellayout.bottomMargin = 2;
		adLabel.setVisibility(View.VISIBLE);
		adLabel.setLayoutParams(adlabellayout);

		this.setLayoutParams(params);
		this.invalidate();

		this.setVisibility(View.VISIBLE);
	}// end updatelayout

	// 全屏广告显示
	static void launchFullscreen() {
		// Uses the shared context and sets flag_fullscreenshowed, which stops the check task from
		// requesting further ads.
		Intent it = new Intent();
		it.setClass(mcontext, ADFSView.class);
		mcontext.startActivity(it);
		ADCfg.flag_fullscreenshowed = true;
	}

	// 更新广告
	private void requestAd() {
		// Any caller gets at most one request per 60 s, so with a 58 s interval the check task
		// still waits 60 s. lastLoadTime is updated before the load, so a failing load is not
		// retried at once.
		long curtime = new Date().getTime();
		if (curtime - lastLoadTime < 60 * 1000) {
			return;
		}

		lastLoadTime = curtime;
		Message message = new Message();
		// Handler case 2 starts the transition on the main thread while the ad loads.
		message.what = messageRefresh;
		adHandler.sendMessage(message);

		ADCfg.httpnet.readAD();
		// If neither the load flag nor mflag_def is set when this task runs, animation_time minus
		// 300 ms later, the request shows nothing and the check task tries again later.
		refreshTimer.schedule(new LoadTask(), ADCfg.animation_time - 300);
	}

	// 判断API级别最低要求
	private static boolean isSdkSupported() {
		// Build.VERSION.SDK is the API level as a string; level 3 and above is supported.
		return Integer.parseInt(Build.VERSION.SDK) >= 3;
	}

	// 检查分辨率
	private static void readScreenWidth() {
		// Needs mcontext, so each constructor assigns it first.
		DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();

		screenWidth = dm.widthPixels;
	}

	private void initViews() {
		// Builds the container, image, marquee and label and stores them in the static fields,
		// replacing any earlier banner's. IDs 101 to 103 let updateLayout align the label to the
		// content. One LayoutParams object, 50 px high and centred, is shared by the container,
		// image and marquee until updateLayout gives the content views their own.
		RelativeLayout.LayoutParams adlayout;

		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		adlayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 50);
		adlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container = new RelativeLayout(this.getContext());
		container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		container.setLayoutParams(adlayout);
		this.addView(container);

		imageView = new ImageView(container.getContext());
		imageView.setId(101);
		imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setVisibility(View.GONE);
		imageView.setLayoutParams(adlayout);

		container.addView(imageView);

		marqueeView = new MyMarqueeTextView(container.getContext());
		marqueeView.setId(102);
		marqueeView.setVisibility(View.GONE);
		marqueeView.setLayoutParams(adlayout);

		container.addView(marqueeView);

		adLabel = new TextView(container.getContext());
		adLabel.setId(103);
		adLabel.setTextSize(10);
		adLabel.setText("ads by Valronor");
		adLabel.setGravity(android.view.Gravity.CENTER);
		adLabel.setVisibility(View.GONE);

		container.addView(adLabel);

		final ADSdkView adsdkview = this;

		// A click acts on the current show type: text and image ads open their link with
		// ACTION_VIEW, and phone types ask before dialing. Only absolute hierarchical URIs open,
		// so an http: URI with a path passes but an opaque one such as tel:123 does not. A missing
		// handler activity is swallowed.
		this.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				switch (ADCfg.httpnet.getShowType()) {
				case 1:
					if ((ADCfg.httpnet.getHref() != null) && (ADCfg.httpnet.getHref() != "")) {
						Uri starturi = Uri.parse(ADCfg.httpnet.getHref());
						if (starturi.isAbsolute() == true && starturi.isHierarchical() == true) {
							try {
								Intent it = new Intent(Intent.ACTION_VIEW, starturi);
								mcontext.startActivity(it);
							} catch (Exception ex) {
							}
						}
					}
					break;
				case 2:
					if ((ADCfg.httpnet.getHref() != null) && (ADCfg.httpnet.getHref() != "")) {
						Uri starturi = Uri.parse(ADCfg.httpnet.getHref());
						if (starturi.isAbsolute() == true && starturi.isHierarchical() == true) {
							try {
								Intent it = new Intent(Intent.ACTION_VIEW, starturi);
								mcontext.startActivity(it);
							} catch (Exception ex) {
							}
						}
					}
					break;
				case 3:
					if ((ADCfg.httpnet.getPhoneNum() != null) && (ADCfg.httpnet.getPhoneNum().length() != 0)) {
						adsdkview.onCreateDialog().show();
					}
					break;
				case 4:
					if ((ADCfg.httpnet.getPhoneNum() != null) && (ADCfg.httpnet.getPhoneNum().length() != 0)) {
						adsdkview.onCreateDialog().show();
					}
					break;
				}
			}
		});// end setonclickListener

		// 通知OK显示
		Message message = new Message();
		// Posted last, once all children exist, so laying them out cannot reach a null child.
		message.what = messageShow;
		adHandler.sendMessage(message);
	}

	// 拨号
	protected Dialog onCreateDialog() {
		// The positive button places the call directly with ACTION_CALL, which needs the
		// CALL_PHONE permission; any exception from it, such as a SecurityException, is swallowed.
		// The negative button only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(mcontext).setTitle("电话拨号:" + ADCfg.httpnet.getPhoneNum()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				try {
					Uri uri = Uri.parse("tel:" + ADCfg.httpnet.getPhoneNum());
					Intent it = new Intent(Intent.ACTION_CALL, uri);
					mcontext.startActivity(it);
				} catch (Exception e) {

				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
			}
		}).create();

		return alertDialog;
	}

	private void initConfig() {

		// Replaces the shared PhoneInfo and HttpNet on every run, so an ad held by the previous
		// HttpNet is no longer reachable through ADCfg.
		ADCfg.phoneinfo = new PhoneInfo();

		ADCfg.httpnet = new HttpNet();

		try {

			ApplicationInfo appInfo = mcontext.getPackageManager().getApplicationInfo(mcontext.getPackageName(), PackageManager.GET_META_DATA);

			Bundle bundle = appInfo.metaData;
			if (bundle != null) {

				// A numeric PUBLISHER_ID is zero-padded to 12 digits, so 1234 becomes 000000001234
				// and passes the length-12 check in RefreshCheckTask. A missing ID leaves resId
				// null, which stops all timed requests.
				Object pid = bundle.get("PUBLISHER_ID");
				if (pid != null) {
					if (pid instanceof String) {
						ADCfg.resId = bundle.getString("PUBLISHER_ID");
					} else {
						// A number too long for an int comes as a Float; each number is formatted as
						// a long.
						ADCfg.resId = String.format("%012d", ((Number) pid).longValue());
					}
				} else
					ADCfg.resId = null;

				// A missing SERVERADDS key keeps the existing serveradds value.
				if (bundle.get("SERVERADDS") != null) {
					ADCfg.serveradds = bundle.getString("SERVERADDS");
				}
			} else {
				ADCfg.resId = null;
			}
		} catch (PackageManager.NameNotFoundException nnf) {
			ADCfg.resId = null;
		}

		try {

			AssetManager am = mcontext.getAssets();

			// Both asset images must decode and close without an exception for flag_adsyscfg to
			// become true.
			InputStream ins_img = am.open("SDKbanner.png");
			ADCfg.def_img = BitmapFactory.decodeStream(ins_img);
			ins_img.close();

			InputStream ins_fsclose = am.open("fsad_exit.png");
			ADCfg.img_fsclose = BitmapFactory.decodeStream(ins_fsclose);
			ins_fsclose.close();

			ADCfg.flag_adsyscfg = true;

		} catch (Exception ex) {
			ADCfg.flag_adsyscfg = false;
		}

		// Backdates the last load by 32767 s, the largest short refreshInterval times 1000 ms. At
		// the first check 1 s later, more than refreshInterval*1000 ms and more than 60 s have
		// therefore already passed.
		lastLoadTime = new Date().getTime() - 32767000L;

		// 建立检查及时器
		if (checkTask != null)
			checkTask.cancel();
		// The previous task is cancelled first so only one check task runs; the new one is owned
		// by this view.
		checkTask = new RefreshCheckTask();
		checkTimer.schedule(checkTask, 1000, 2000);
	}

	// The check task runs while its view is attached; a view attached later takes it over.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A fresh task is created because a cancelled TimerTask cannot be scheduled again.
		if (checkTask == null) {
			checkTask = new RefreshCheckTask();
			checkTimer.schedule(checkTask, 1000, 2000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching a view that does not own the task leaves the task running.
		if (checkTask != null && checkTask.owner == this) {
			checkTask.cancel();
			checkTask = null;
		}
	}

	// 检查定时器
	final class RefreshCheckTask extends TimerTask {
		/**
		 * The view whose requestAd the task calls, fixed when the task is created.
		 */
		private ADSdkView owner;

		RefreshCheckTask() {
			owner = ADSdkView.this;
		}

		public final void run() {
			// The task requires a 12-character resId, no full-screen ad shown yet, and either an
			// interval of 60 s or more or a failed last load. With the 58 s value from
			// setADrefreshInterval, only failed loads are retried. For banners after a success it
			// also waits until content is visible or the views are missing. Then more than
			// refreshInterval seconds must have passed since lastLoadTime.
			if ((ADCfg.resId != null) && (ADCfg.resId.length() == 12)
					&& (((ADCfg.refreshInterval >= 60) || (ADCfg.httpnet.getHttpLoadFlag() != true)) && (ADCfg.flag_fullscreenshowed != true) && (ADCfg.n_adtype != 0 || (ADCfg.httpnet
							.getHttpLoadFlag() != true)
							|| (imageView == null || marqueeView == null) || (imageView.isShown() == true || marqueeView.isShown() == true)))) {
				long curtime = new Date().getTime();
				if (curtime - lastLoadTime > (ADCfg.refreshInterval * 1000))
					owner.requestAd();
			}
		}
	}

	// 定时load 功能
	final class LoadTask extends TimerTask {
		private ADSdkView owner;

		LoadTask() {
			owner = ADSdkView.this;
		}

		public final void run() {
			// mflag_def is cleared here so it triggers a single post.
			if ((ADCfg.httpnet.getHttpLoadFlag() == true) || (ADCfg.mflag_def == true)) {

				ADCfg.mflag_def = false;
				Message msg = new Message();
				msg.what = owner.messageLoad;
				// Sent from the timer thread to the handler so the new ad shows on the UI
				// thread.
				owner.adHandler.sendMessage(msg);

			}
		}
	}

	public void refreshAD() {
		// This manual refresh runs requestAd on the caller's thread when more than 60 s have
		// passed, the same gap requestAd checks again.
		long curtime = new Date().getTime();
		if (!isSdkSupported())
			return;

		if (curtime - lastLoadTime > (60 * 1000))
			requestAd();
	}

	public void setPublisherID(String m_PUBLISHER_ID) {
		// Like the other guarded setters, it is ignored while the image or marquee is shown and
		// allowed before the views exist.
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true))
			ADCfg.resId = m_PUBLISHER_ID;
	}

	public String getPublisherID() {

		return ADCfg.resId;
	}

	public void setADtype(ADCfg.AdType m_adtype) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true)) {
			// n_adtype 1 makes later constructors skip initViews, so no banner children are built.
			ADCfg.adtype = m_adtype;
			if (m_adtype == ADCfg.AdType.fullscreen)
				ADCfg.n_adtype = 1;
			else
				ADCfg.n_adtype = 0;
		}
	}

	public ADCfg.AdType getAdtype() {

		return ADCfg.adtype;
	}

	public void setADbackgroundColor(int m_color) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true))
			ADCfg.backgroundColor = m_color;
	}

	public void setADtextColor(int m_color) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true))
			ADCfg.textColor = m_color;
	}

	public void setADtextSize(int m_size) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true)) {
			// Clamped to 20..75: 100 becomes 75 and 10 becomes 20.
			ADCfg.textSize = m_size;
			if (m_size > 75)
				ADCfg.textSize = 75;
			if (m_size < 20)
				ADCfg.textSize = 20;
		}
	}

	public void setADfullscreenduration(short m_seconds) {
		// Not guarded by visibility; 10..30 s is kept, and anything else, such as 5 or 45, becomes
		// 30.
		if ((m_seconds >= 10) && (m_seconds <= 30))
			ADCfg.fullscreenduration = m_seconds;
		else
			ADCfg.fullscreenduration = 30;
	}

	public void setADrefreshInterval(short m_seconds) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true)) {
			// Values below 60 become 58. Under the check task's rule this means no timed refresh
			// after a successful load, only retries after failures, still at most once per 60 s.
			if (m_seconds >= 60)
				ADCfg.refreshInterval = m_seconds;
			else
				ADCfg.refreshInterval = 58;
		}
	}

	public short getADrefreshInterval() {
		return ADCfg.refreshInterval;
	}

	public void setADtransition(ADCfg.ADtransition m_adtransition) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true)){
			// Maps each enum constant to the number startTransition switches on, where 0 means
			// pick at random.
			ADCfg.adtransition = m_adtransition;

			if (m_adtransition == ADCfg.ADtransition.random)
				ADCfg.n_adtransition = 0;
			if (m_adtransition == ADCfg.ADtransition.leftPush)
				ADCfg.n_adtransition = 1;
			if (m_adtransition == ADCfg.ADtransition.rightPush)
				ADCfg.n_adtransition = 2;
			if (m_adtransition == ADCfg.ADtransition.topPush)
				ADCfg.n_adtransition = 3;
			if (m_adtransition == ADCfg.ADtransition.bottomPush)
				ADCfg.n_adtransition = 4;
			if (m_adtransition == ADCfg.ADtransition.fade)
				ADCfg.n_adtransition = 5;
			if (m_adtransition == ADCfg.ADtransition.flipX)
				ADCfg.n_adtransition = 6;
		}
	}

	public void setTestMode(boolean m_testmode) {
		if ((marqueeView == null) || (imageView == null) || (marqueeView.isShown() != true && imageView.isShown() != true))
			ADCfg.testMode = m_testmode;
	}

	/**
	 * Receives messageLoad, messageRefresh and messageShow from LoadTask, requestAd and initViews;
	 * each instance creates its own.
	 */
	private Handler adHandler = new ADSdkViewHandler(this);

	/**
	 * Dispatches 1 to startTransition, 2 to requestAd and 3 to updateLayout. Then, outside test
	 * mode, it reports the current load flag to the succeed or failed listener.
	 */
	private Handler handler = new Handler() {
		public final void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				startTransition();
				break;
			case 2:
				requestAd();
				break;
			case 3:
				updateLayout();
				break;
			}

			if (ADCfg.testMode)
				return;

			if (ADCfg.httpnet.getHttpLoadFlag() == true && loadSucceedListener != null)
				loadSucceedListener.onAdLoadSucceed(ADSdkView.this);
			if (ADCfg.httpnet.getHttpLoadFlag() != true && loadFailedListener != null)
				loadFailedListener.onAdLoadFailed(ADSdkView.this);
		}
	}; // end handler
}// end class
