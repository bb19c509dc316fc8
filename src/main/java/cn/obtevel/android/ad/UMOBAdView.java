/*
 * Hosts a banner ad in an Android RelativeLayout: the constructor checks the app key, reads XML
 * attributes into a shared TextStyle and AdConfig, and builds a hidden overlay holding a download
 * button. AdController fetches ads and hands them to showAd, which builds an AdContainer and posts
 * it to the static main handler. Static helpers that take the view as an argument let collaborator
 * classes read and write its private state. Refresh timing runs through updateRefreshSchedule,
 * which attach, detach, window focus, window visibility and setVisibility all call. Touches go
 * through dispatchTouchEvent, which hit-tests the banner, reports clicks and shows or hides the
 * download overlay.
 */
package cn.obtevel.android.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.obtevel.android.ad.anim.AnimationFactory;
import cn.obtevel.android.ad.util.AdLog;
import cn.obtevel.android.download.AppDownloadTask;

import java.util.ArrayList;
import java.util.Objects;

/**
 * AdView is the visual component that can be added to applications. It displays
 * banner ads and automatically refreshes them after a set time interval.
 */
public class UMOBAdView extends RelativeLayout {
    /**
     * Tag checked with Log.isLoggable before the trackball and key handlers write debug lines.
     */
    private static final String TAG = "UMOBSDK";

    /**
     * One handler shared by every instance, bound to the looper of the thread that initializes the
     * class; refresh tasks, listener notifications and UI runnables are all posted here, which is
     * why cancelRefresh removes callbacks from it.
     */
    final static Handler mainHandler = new Handler();

    /**
     * Assigned only when the app key check passes, so it stays null on a view whose setup was
     * skipped.
     */
    Context context = null;

    /**
     * The container currently on screen; null until the first ad is set, and dispatchTouchEvent
     * does no hit-testing while it is null.
     */
    protected AdContainer bannerView = null;

    private UMOBAdListener adListener = null;

    /**
     * Null when the app key is missing; onMeasure, onDetachedFromWindow and updateRefreshSchedule
     * all do nothing in that case.
     */
    AdController adRequester = null;

    /**
     * Latest ad passed to showAd; onAdClicked and updateDownloadState read its IDs and click
     * actions.
     */
    private AdInfo adData = null;

    /**
     * Created before the controller and passed to AdController.getInstance, so colour and alpha
     * setters on this view change the style the controller holds.
     */
    private TextStyle adStyle = null;

    /**
     * 最后一次刷新广告的时间
     */
    private long lastRefreshTime = 0;

    /**
     * Milliseconds the current ad has been shown across pauses; it is subtracted from the refresh
     * interval so a resumed ad only waits out the rest of its time. notifyAdReceived resets it.
     */
    private long displayTime = 0;

    /**
     * Set by onAdClicked and cleared only through clearRequestPending.
     */
    private boolean requestPending = false;

    /**
     * True once a click needs a download; onInterceptTouchEvent returns its negation, so child
     * views see touches only while it is true.
     */
    protected boolean downloadStarted = false;

    /**
     * Result of updateDownloadState for the latest click.
     */
    private boolean needsDownload = false;

    /**
     * Read and written only through setReady and isReady.
     */
    private boolean adReady = false;

    private int clickCount = 0;

    /**
     * swapBannerView fades the new banner in only while this is true.
     */
    private boolean attachedToWindow = false;

    /**
     * showAd clears it while a new ad is being switched in and passes the old value on to
     * ShowAdRunnable; onMeasure forces a refresh only while it is set.
     */
    private boolean refreshable = false;

    /**
     * Together with windowFocused, this must allow display before updateRefreshSchedule will post
     * a refresh.
     */
    private int windowVisibility = View.VISIBLE;

    private boolean windowFocused = false;

    /**
     * Class-wide counter; each successfully initialized view takes the next value as its viewId.
     */
    private static int nextViewId = 0;

    protected int viewId = 0;

    /**
     * The single pending refresh, if any; cancelRefresh and setSuspended set its cancelled flag so
     * a task already dequeued can tell it was withdrawn.
     */
    private AdRefreshTask refreshTask = null;

    private ProgressBar progressBar = null;

    protected Button downloadButton = null;

    protected RelativeLayout downloadContainer = null;

    /**
     * While true, runTransition starts no animation, and any pending refresh task is flagged as
     * cancelled.
     */
    private boolean suspended = false;

    /**
     * When true, dispatchTouchEvent consumes every event without acting on it.
     */
    private boolean touchLocked;

    /**
     * Both web-view holders are created in the constructor with the same arguments.
     */
    protected AdWebView primaryHolder = null;

    protected AdWebView secondaryHolder = null;
    private boolean animationEnabled = false;

    Handler handler = new Handler();

    public UMOBAdView(Activity activity) {
        this(activity, null, 0);
    }

    public UMOBAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Everything runs inside one try block, so any exception is only logged and leaves later
     * fields unset. Without an app key the view stays an empty layout with a null controller, so
     * refresh, measuring and detach logic never run for it.
     */
    @SuppressLint("HandlerLeak")
    public UMOBAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.adStyle = new TextStyle();
        this.refreshable = true;
        this.animationEnabled = true;
        // 初始化Adview
        try {
            // Only a null or zero-length key fails the check; any other key value is accepted.
            AdLog.info(this, "ADView初始化.... ");
            // 验证应用信息
            boolean valid = true;
            // 检查appkey
            if ((AdConfig.getInstance().getAppKey(context) == null)
                    || (AdConfig.getInstance().getAppKey(context).length() <= 0)) {
                AdLog.warn(UMOBAdView.class.getSimpleName(), "缺少必要参数：appkey");
                valid = false;
            }
            if (valid) {
                // 初始化广告请求类
                adRequester = AdController.getInstance(context, adStyle, this);
                // 初始化ProgressBar
                try {
                    progressBar = createProgressBar(context);
                } catch (Exception e) {
                    AdLog.logException(e);
                }

                primaryHolder = new AdWebView(context, 0);
                secondaryHolder = new AdWebView(context, 0);

                // 多个广告计数
                viewId = nextViewId++;
                AdLog.info(this, "当前 ADView ID: " + viewId);

                // Children receive focus only when this layout does not take it itself.
                setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
                setClickable(true);
                setLongClickable(false);
                setGravity(Gravity.CENTER);

                // 取出控件属性
                if (attrs != null) {
                    AdLog.debug(this, "发现属性设置...");
                    // Custom attributes are looked up in the application's own namespace, built
                    // from its package name.
                    String NAMESPACE = "http://schemas.android.com/apk/res/"
                            + context.getPackageName();
                    // Falls back to 20 seconds when the attribute is absent, and writes into the
                    // AdConfig singleton, so the value applies to every view that reads it.
                    int intValue = attrs.getAttributeIntValue(NAMESPACE, "refreshInterval", 20);
                    AdLog.debug(this, "读取广告刷新时间 " + intValue + "s");
                    AdConfig.getInstance().setRefreshInterval(intValue);

                    String BGColor = attrs.getAttributeValue(NAMESPACE, "BackgroundColor");
                    if (BGColor != null) {
                        AdLog.debug(this, "从配置中读取背景颜色" + BGColor);
                        if (AdLog.isValidColor(BGColor)) {
                            setBackgroundColor(BGColor);
                        }
                    }
                    String TxtColor = attrs.getAttributeValue(NAMESPACE, "TextColor");
                    if (TxtColor != null) {
                        setTextColor(TxtColor);
                        AdLog.debug(this, "从配置中读取文字颜色:" + TxtColor);
                        if (AdLog.isValidColor(TxtColor)) {
                            setTextColor(TxtColor);
                        }
                    }
                    // -1 marks the attribute as absent, so transparency is applied only when the
                    // XML sets it.
                    int transparentColor = attrs.getAttributeUnsignedIntValue(NAMESPACE,
                            "Transparent", -1);
                    if (transparentColor != -1) {
                        setTransparent(transparentColor);
                        AdLog.debug(this, "从配置中读取背景透明度" + transparentColor);
                        setTransparent(transparentColor);
                    }
                }

                this.context = context;
                this.bannerView = null;
                // Starts out assuming focus and visibility, so onAttachedToWindow can schedule the
                // first refresh before any focus callback arrives.
                this.windowFocused = true;
                this.windowVisibility = View.VISIBLE;

                downloadContainer = new RelativeLayout(this.context);
                // The overlay starts at 1×1 and hidden; setPressed and touch handling bring it to
                // the front and show it.
                downloadContainer.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
                downloadContainer.setBackgroundDrawable(createPlaceholder(1, 1));
                downloadContainer.setLongClickable(false);
                downloadContainer.setVisibility(View.GONE);

                LayoutParams params;
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(11);
                params.addRule(15);
                params.rightMargin = 10;
                Button btn = new Button(this.context);
                btn.setText(" 点击下载 ");
                btn.setTextSize(15.0f);
                btn.setTextColor(Color.WHITE);

                // The resting background and a copy with the gradient turned the other way; both
                // go to PressStateListener, which is installed as the button's touch listener.
                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{0xFFFF9900, 0xFFFF6600});
                bg.setStroke(1, Color.GRAY);
                bg.setCornerRadius(5);

                GradientDrawable pressedbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFFF9900, 0xFFFF6600});
                pressedbg.setStroke(1, Color.GRAY);
                pressedbg.setCornerRadius(5);

                btn.setBackgroundDrawable(bg);
                btn.setVisibility(View.GONE);
                btn.setOnTouchListener(new PressStateListener(this, bg, pressedbg));

                this.downloadButton = btn;
                this.downloadContainer.addView(this.downloadButton, params);
                // A click on the overlay itself goes to CloseClickListener, not to the ad.
                this.downloadContainer.setOnClickListener(new CloseClickListener(this));
                addView(this.downloadContainer);
            }
        } catch (java.lang.Exception e) {
            AdLog.warn(this, e.getMessage());
        }

    }

    /**
     * Static helper for collaborator classes; it always zeroes the count and returns 0.
     */
    protected static int resetClickCount(UMOBAdView adView, int count) {
        adView.clickCount = 0;
        return 0;
    }

    /**
     * Always zeroes the accumulated display time and returns 0.
     */
    protected static long resetDisplayTime(UMOBAdView adView, long time) {
        adView.displayTime = 0L;
        return 0L;
    }

    /**
     * Draws a translucent bar: the whole bitmap is filled, a vertical gradient covers the top
     * 43.75% of the height, and the rest is filled again. For height 48, i = 21, so rows 0–20 get
     * the gradient and rows 21–47 the flat fill; for height 1, i = 0 and the single row is flat.
     * Bitmap.createBitmap throws on a zero width or height, so the method then logs and returns
     * null.
     */
    @SuppressWarnings("deprecation")
    private static Drawable createPlaceholder(int width, int height) {
        Drawable placeholder = null;
        try {
            Rect rect = new Rect(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#bbbbbbbb"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);

            int[] gradientColors = new int[]{Color.parseColor("#66666666"), Color.parseColor("#bbbbbbbb")};
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

            int i = rect.top + (int) (rect.height() * 0.4375D);
            gradient.setBounds(rect.left, rect.top, rect.right, i);
            gradient.draw(canvas);
            Rect lowerRect = new Rect(rect.left, i, rect.right, rect.bottom);
            canvas.drawRect(lowerRect, paint);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            // Alpha 150 out of 255 makes the whole placeholder partly see-through.
            bitmapDrawable.setAlpha(150);
            placeholder = bitmapDrawable;
        } catch (Exception e) {
            AdLog.logException(e);
        }
        return placeholder;
    }

    /**
     * Delegates to createPlaceholder with the same size.
     */
    protected static Drawable createPlaceholderForView(UMOBAdView adView, int width,
                                                       int height) {
        return createPlaceholder(width, height);
    }

    @SuppressWarnings("deprecation")
    private ProgressBar createProgressBar(Context context) {
        AdLog.debug(this, "初始化进度条...");
        this.progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setVisibility(View.GONE);
        int i = 0;
        LayerDrawable layers = (LayerDrawable) this.progressBar.getProgressDrawable();
        Drawable[] layerDrawables = new Drawable[layers.getNumberOfLayers()];
        for (i = 0; i < layers.getNumberOfLayers(); i++) {
            GradientDrawable progress;
            ClipDrawable clipDrawable;
            switch (layers.getId(i)) {
                case android.R.id.background: {
                    layerDrawables[i] = layers.getDrawable(i);
                    break;
                }
                case android.R.id.secondaryProgress:
                    layerDrawables[i] = layers.getDrawable(i);
                    break;
                case android.R.id.progress:
                    int[] secondaryColors = new int[]{Color.argb(255, 197, 250, 249), Color.WHITE};
                    float[] radii = new float[]{5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f};
                    progress = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            secondaryColors);
                    progress.setGradientCenter(0.0f, 0.5f);
                    progress.setGradientRadius((float) (60 * Math.sqrt(5d)));
                    progress.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    progress.setCornerRadii(radii);
                    Drawable oldProgress = layers.getDrawable(i);
                    // The clip grows from the left as progress rises; it starts at the level of
                    // the layer it replaces.
                    clipDrawable = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                    // ClipDrawable shows level/10000 of its width, and ProgressBar sets that level
                    // from its progress; for example, progress 50 of max 100 gives level 5000 and
                    // reveals half the gradient.
                    clipDrawable.setLevel(oldProgress.getLevel());
                    layerDrawables[i] = clipDrawable;
            }

        }
        LayerDrawable progressDrawable = new LayerDrawable(layerDrawables);
        this.progressBar.setProgressDrawable(progressDrawable);
        // Resets the bar to empty after the new drawable is set.
        this.progressBar.setProgress(0);
        AdLog.debug(this, "初始化进度条成功");
        return this.progressBar;
    }

    protected static AdContainer setBannerView(UMOBAdView adView,
                                               AdContainer banner) {
        adView.bannerView = banner;
        return banner;
    }

    /**
     * Posts AdFailureNotifier to the main handler, but only when a listener is registered; showAd
     * uses this when no container could be built.
     */
    protected static void notifyListener(UMOBAdView adView) {
        if ((adView != null) && (adView.adListener != null)
                && (mainHandler != null)) {
            mainHandler.post(new AdFailureNotifier(Objects.requireNonNull(adView)));
        }
    }

    /**
     * Does nothing while suspended. Animation ids 5 and 7 make the new banner visible and animate
     * only it; every other id animates the whole view. AnimationFactory builds the animation, and
     * the switch is completed by AdSwitchAnimationListener, which receives the view, banner and
     * id.
     */
    protected static void runTransition(UMOBAdView adView,
                                        AdContainer banner, int animation) {

        if (!adView.suspended) {
            // 获取动画
            Animation anim = AnimationFactory.create(animation, adView);

            anim.setAnimationListener(new AdSwitchAnimationListener(Objects.requireNonNull
                    (adView), adView, banner, animation));
            // 如果设置了禁用广告动画，则将动画时间设置为0
            if (!adView.animationEnabled) {
                // 将广告切换动画的时间设置为0，相当于没有动画
                anim.setDuration(0L);
            }

            // 启动动画
            if (animation == 5 || animation == 7) {
                banner.setVisibility(View.VISIBLE);
                banner.startAnimation(anim);
            } else {
                // 设置布局的动画
                adView.startAnimation(anim);
            }

        }

    }

    /**
     * A null view is ignored; otherwise it delegates to updateRefreshSchedule.
     */
    protected static void scheduleRefresh(UMOBAdView adView, boolean refreshable) {
        if (adView != null)
            adView.updateRefreshSchedule(refreshable);
    }

    protected static AdController getAdRequester(UMOBAdView adView) {
        return adView.adRequester;
    }

    /**
     * Posted to the main handler so the size change runs on that thread instead of the caller's.
     */
    protected static void postDimensionUpdate(UMOBAdView adView, int width,
                                              int height) {
        mainHandler.post(new DimensionUpdateRunnable(adView, width, height));
    }

    /**
     * Makes the new banner current before removing the old one from the layout and freeing its
     * resources, then fades the whole view in over 233 ms, but only while it is attached to a
     * window.
     */
    protected static void swapBannerView(UMOBAdView adView,
                                         AdContainer banner) {
        AdLog.info(UMOBAdView.class.getSimpleName(), "开始渐变动画");
        AdContainer oldBanner = adView.bannerView;
        banner.setVisibility(View.VISIBLE);
        // 设置当前的广告管理器
        adView.bannerView = banner;
        // 从父布局中移除之前的广告
        if (oldBanner != null) {
            adView.removeView(oldBanner);
            oldBanner.clearResources();
        }

        if (adView.attachedToWindow) {
            // 渐变动画
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(233);
            anim.startNow();
            // Fill-after keeps the view at full opacity after the fade instead of snapping back to
            // the start value.
            anim.setFillAfter(true);
            anim.setInterpolator(new AccelerateInterpolator());
            adView.startAnimation(anim);
        }
    }

    /**
     * The parameter shadows the field: false pauses (adds the time since lastRefreshTime to
     * displayTime), true restarts lastRefreshTime. A refresh is posted only when the parameter is
     * true, the interval allows it, and the view and its window are visible and focused; otherwise
     * it is cancelled when paused or when the interval is 0.
     */
    private void updateRefreshSchedule(boolean refreshable) {
        if (adRequester != null) {
            // Uses the same lock as setAdListener and setVisibility.
            synchronized (this) {
                AdLog.info(this, "广告刷新时间: " + AdConfig.getInstance().getRefreshInterval() + "s");
                if (!refreshable) {
                    displayTime += (SystemClock.uptimeMillis() - lastRefreshTime);
                    AdLog.debug(this, "广告展示时间： " + displayTime + " ms");
                } else {
                    this.lastRefreshTime = SystemClock.uptimeMillis();
                    AdLog.debug(this, "广告开始刷新时间: " + lastRefreshTime);
                }

                final int INTERVAL = AdConfig.getInstance().getRefreshInterval();
                boolean canRefresh = false;
                // canRefresh is true for any positive interval, or for an interval of 0 while the
                // refreshable field is set; a negative interval never allows a refresh.
                if ((!(INTERVAL > 0 || (INTERVAL == 0 && this.refreshable))) /*
                                                                             * 刷新时间为0
																			 * 并且可刷新
																			 * 标识已设置
																			 */) {
                    AdLog.debug(this, "Set refreshable flag to FALSE");
                } else {
                    AdLog.debug(this, "Set refreshable flag to TRUE");
                    canRefresh = true;
                }

                if (refreshable && canRefresh && (getVisibility() == View.VISIBLE)
                        && (this.windowVisibility == View.VISIBLE) && (this.windowFocused)) {
                    // Removes any earlier task first, so at most one refresh is pending.
                    cancelRefresh();
                    refreshTask = new AdRefreshTask(this);
                    if (INTERVAL == 0) {
                        // An interval of 0 falls back to 20 seconds. Both branches subtract time
                        // already shown and wait at least 2000 ms: with interval 30 and
                        // displayTime 12000 the delay is 18000 ms; with displayTime 29000 it would
                        // be 1000, raised to 2000.
                        long l = (20 * 1000) - displayTime;
                        l = (l > 2000) ? l : 2000;
                        mainHandler.postDelayed(refreshTask, l);
                        AdLog.info(this, "广告再次刷新时间间隔" + l);
                    } else {
                        long l = ((INTERVAL * 1000) - displayTime);
                        l = (l > 2000) ? l : 2000;
                        AdLog.info(this, "广告再次刷新时间间隔" + l);
                        mainHandler.postDelayed(refreshTask, l);
                    }
                } else if (!refreshable || AdConfig.getInstance().getRefreshInterval() == 0) {
                    cancelRefresh();
                }
            }
        }
    }

    /**
     * Returns the value just stored.
     */
    protected static boolean setReady(UMOBAdView adView, boolean isready) {
        return adView.adReady = isready;
    }

    protected static boolean isReady(UMOBAdView adView) {
        return adView.adReady;
    }

    /**
     * Always clears the flag and returns false.
     */
    protected static boolean clearRequestPending(UMOBAdView adView, boolean isPending) {
        return adView.requestPending = false;
    }

    protected static int getClickCount(UMOBAdView adView) {
        return adView.clickCount;
    }

    protected static boolean setRefreshable(UMOBAdView adView, boolean bool) {
        return adView.refreshable = true;
    }

    /**
     * Returns the count before the increment: 0 is returned and the count becomes 1.
     */
    protected static int incrementClickCount(UMOBAdView adView) {
        return adView.clickCount++;
    }

    protected static boolean setTouchLocked(UMOBAdView adView, boolean locked) {
        return adView.touchLocked = locked;
    }

    protected static int getWindowVisibility(UMOBAdView adView) {
        return adView.windowVisibility;
    }

    protected static boolean isWindowFocused(UMOBAdView adView) {
        return adView.windowFocused;
    }

    public static String getVersion() {
        return "1.0.2";
    }

    /**
     * No-op when nothing is pending; otherwise flags, unposts and forgets the task.
     */
    private void cancelRefresh() {
        if ((mainHandler != null) && (this.refreshTask != null)) {
            this.refreshTask.cancelled = true;
            mainHandler.removeCallbacks(this.refreshTask);
            this.refreshTask = null;
        }
    }

    private void onAdClicked() {
        if (!this.requestPending) {
            this.requestPending = true;
        }

        // While a download is in progress, or before showAd has stored an ad, clicks neither
        // notify the listener nor send a click report or a new request.
        if (!downloadStarted && this.adData != null) { // 如果没有启动下载，则执行
            if ((this != null) && (this.adListener != null) && (mainHandler != null))
                mainHandler.post(new AdClickNotifier(Objects.requireNonNull(this)));

            // Sends a click report carrying the ad's plan and material IDs, then has the
            // controller request the next ad based on the clicked one.
            new AdRequest(this.adRequester).send(this.context, this.adData.getPlanId(),
                    this.adData.getMatId(), 0);

            this.adRequester.requestAd(this.adData);
        }
    }

    @SuppressWarnings("static-access")
    private void updateDownloadState() {
        ArrayList<AdClickAction> actions = this.adData.getActions();

        for (AdClickAction action : actions) {
            if (!action.isValid())
                continue;

            String type = action.getDownloadType();
            if ((type != null) && (type.equals(ActionType.DOWNLOAD.getValue()))
                    && action.isInstallConfirm() && (action.getConfirmType() == 0)
                    && AppDownloadTask.getInstallIntent(this.context, action.getClickUrl(), action
                    .getFileName()) == null) {
                this.needsDownload = true;
                return;
            }

            break;
        }
        this.needsDownload = false;
    }

    /**
     * 展示广告
     */
    protected final void showAd(AdInfo ad) {
        AdLog.info(this, "开始创建广告容器");
        if (ad == null) {
            AdLog.warn(this, "广告信息为空，创建容器");
            return;
        }
        // Stored before the container is built, so clicks during the switch already refer to the
        // new ad.
        this.adData = ad;
        // Clearing refreshable stops onMeasure from forcing refreshes during the switch; the
        // previous value travels to ShowAdRunnable.
        boolean refreshable = this.refreshable;
        this.refreshable = false;

        this.needsDownload = false;
        int visibility = getVisibility();
        AdContainer container = AdContainer.create(context, ad);
        if (container != null) {
            // Both runnables go to the same handler, so the container's play list is posted ahead
            // of ShowAdRunnable.
            mainHandler.post(container.getPlayList());
            container.setVisibility(visibility);
            container.setGravity(Gravity.CENTER);
            container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            mainHandler.post(new ShowAdRunnable(this, container, visibility, refreshable));
        } else {
            // If no container can be built, the listener is told the ad failed, the controller's
            // requesting flag is cleared and a new refresh is scheduled.
            AdLog.warn(this, "获取到广告内容为空，重新获取广告");
            notifyListener(this);
            // 设置重置获取广告标识
            adRequester.clearRequesting(false);
            adRequester.scheduleRefresh(true);
        }
    }

    /**
     * Sets the pending task's cancelled flag to match, so resuming clears the flag on that same
     * task if it still exists.
     */
    protected final void setSuspended(boolean suspended) {
        if (this.refreshTask != null)
            this.refreshTask.cancelled = suspended;
        this.suspended = suspended;
    }

    protected final boolean isRefreshable() {
        return this.refreshable;
    }

    /**
     * 创建代理类
     */
    protected final VisibilityRunnable createAdBridge() {
        // Each call returns a new VisibilityRunnable bound to this view.
        return new VisibilityRunnable(this);
    }

    protected final Button getDownloadButton() {
        return this.downloadButton;
    }

    protected final boolean isAnimationEnabled() {
        return this.animationEnabled;
    }

    protected final void notifyAdReceived() {
        // Restarts timing for the newly received ad, so its full interval runs from now.
        this.lastRefreshTime = SystemClock.uptimeMillis();
        this.displayTime = 0L;
        // Exceptions from the app's listener are caught and logged, so they do not reach the code
        // that delivered the ad.
        if (this.adListener != null)
            try {
                this.adListener.onReceivedAd(this);
            } catch (Exception e) {
                Log.e("UMOBSDK", "在广告刷新回调时出现未知错误");
                e.printStackTrace();
            }
    }

    /**
     * Hit-tests the raw screen position against the banner's on-screen rectangle. On DOWN the
     * overlay is shown; on UP inside the banner the click is reported, forwarded to the web view,
     * and the download button is shown or hidden. For example, a banner at (0,100) sized 320×50
     * gives frame (0,100,320,150), so a touch at (200,160) is outside and hides the overlay. Other
     * actions are only passed on to the layout.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
        // When touch is locked, or no banner has been shown yet, the event is consumed and
        // nothing below is dispatched.
        if (!this.touchLocked && this.bannerView != null) {

            // Raw coordinates are used because getLocationOnScreen gives screen positions.
            int ex = (int) event.getRawX();
            int ey = (int) event.getRawY();

            int[] location = new int[2];
            this.bannerView.getLocationOnScreen(location);

            Rect frame = new Rect(location[0], location[1], location[0] + bannerView.getScreenWidth(), location[1] + bannerView.getScreenHeight());
            AdLog.debug(this, "广告Banner位置:" + frame.toString());
            AdLog.debug(this, "点击的位置" + ex + ", " + ey);
            boolean withinBounds = true;
            if (!frame.contains(ex, ey)) {
                withinBounds = false;
                AdLog.debug(this, "点击位置不在广告banner中");
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.downloadContainer.bringToFront();
                    this.downloadContainer.setVisibility(View.VISIBLE);
                    break;

                // 点击
                case MotionEvent.ACTION_UP:
                    // 如果点击在广告banner上
                    if (withinBounds) {
                        onAdClicked();// 触发广告点击
                        if (bannerView.getWebView() != null) {
                            // getX and getY are relative to this view, not the banner, and are
                            // what the web view receives.
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            bannerView.getWebView().sendClick(x, y);
                        }
                        // Runs after onAdClicked and depends on adData, so it must come after the
                        // banner has shown an ad.
                        updateDownloadState(); // 设置下载状态

                        if (needsDownload) {
                            if (!this.downloadStarted) {
                                // The waiter thread is started only if no download is already
                                // marked as started; downloadStarted is set afterwards, so repeat
                                // clicks do not start another.
                                Thread downloder = new Thread(new ReadyWaiter(this));
                                downloder.start();
                            }
                            adRequester.setViewVisible(true);
                            GradientDrawable bg = new GradientDrawable(
                                    GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                                    0xFFFF9900, 0xFFFF6600});
                            bg.setStroke(1, Color.GRAY);
                            bg.setCornerRadius(6);
                            this.downloadButton.setBackgroundDrawable(bg);
                            this.downloadButton.setTextColor(Color.parseColor("#ff000000"));
                            this.downloadContainer.setVisibility(View.VISIBLE);
                            this.downloadButton.setVisibility(View.VISIBLE);
                            this.downloadStarted = true;
                        } else {
                            this.downloadStarted = false;
                            this.downloadContainer.setVisibility(View.GONE);
                            this.downloadButton.setVisibility(View.GONE);
                        }
                    } else {
                        this.downloadStarted = false;
                        this.downloadContainer.setVisibility(View.GONE);
                        this.downloadButton.setVisibility(View.GONE);
                    }
            }
            // Children still receive the event, subject to onInterceptTouchEvent.
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    /**
     * Trackball DOWN shows the pressed state, and UP counts as a click only while this view has
     * focus. It returns this view's own onTrackballEvent result instead of calling the parent's
     * dispatch.
     */
    @Override
    public final boolean dispatchTrackballEvent(MotionEvent motion) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "dispatchTrackballEvent");
        }

        int action = motion.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            // TrackBall Event
            setPressed(true);
        } else if (MotionEvent.ACTION_UP == action) {
            if (this.hasFocus()) {
                onAdClicked();
            }
            setPressed(false);
        }
        return super.onTrackballEvent(motion);
    }

    /**
     * 通知js用户已确认
     */
    protected final void confirmUserAction() {
        // bannerView must be non-null here; only the web view is checked.
        if (bannerView.getWebView() != null) {
            AdLog.debug(this, "Notify JS for user confirm.");
            bannerView.getWebView().confirmInstall();
        }

    }

    /**
     * Walks up through View parents and stops at the first hidden one or at a parent that is not a
     * View; this view's own visibility is not checked.
     */
    protected final boolean isVisibleInHierarchy() {
        boolean isvisible = true;// 假定广告控件可见
        ViewParent parent = getParent();
        while (parent != null && parent instanceof View) {
            if (((View) parent).getVisibility() != View.VISIBLE) {
                isvisible = false;// 控件不可见
                break;
            }
            parent = parent.getParent();
        }

        return isvisible;
    }

    public UMOBAdListener getAdListener() {
        return this.adListener;
    }

    /**
     * Returns the item list held by the shared TextStyle.
     */
    public ArrayList getAnimList() {
        return this.adStyle.getItems();
    }

    public int getRequestInterval() {
        return AdConfig.getInstance().getRefreshInterval();
    }


    /**
     * The flag is set first, so a banner swapped in from now on is faded in; scheduling as visible
     * starts the refresh timer.
     */
    @Override
    protected void onAttachedToWindow() {
        AdLog.info(this, "onAttachedToWindow: AdView is attached to window");
        this.attachedToWindow = true;
        updateRefreshSchedule(true);
        super.onAttachedToWindow();
    }

    /**
     * Pauses timing and cancels the pending refresh, lets the controller save its average time,
     * frees the banner's resources and cancels every outstanding AdRequest. refreshable is reset
     * to true, so onMeasure can force refreshes again after a reattach.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (this.adRequester != null) {
            this.attachedToWindow = false;
            this.refreshable = true;
            this.adRequester.saveAverageTime();

            updateRefreshSchedule(false);
            if (this.bannerView != null) {
                this.bannerView.clearResources();
            }
            AdRequest.cancelAll();
        }

        super.onDetachedFromWindow();
    }

    /**
     * While no download is in progress, this layout intercepts every touch, so clicks reach the
     * web view only through sendClick in dispatchTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !downloadStarted;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onKeyDown:" + keyCode + "|" + event);
        }

        // enter key pressed.
        if (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
            setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onKeyUp:" + keyCode + "|" + event);
        }

        // enter key pressed.
        if (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
            // Treated the same as a tap, so the click is reported and a new ad is requested.
            onAdClicked();
        }
        setPressed(false);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Exact sizes from the parent are kept. Otherwise the banner's size is used, or 0 when no
     * banner exists or when an AT_MOST limit is smaller: AT_MOST 300 wide with a 320-pixel banner
     * measures 0 and logs an error. Each measure pass then forces a refresh while the view is
     * refreshable, visible and focused.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.adRequester != null) {
            int finalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int finalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int finalWidthResult = 0;
            int finalHeightResult = 0;
            int finalWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int finalHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);

            if (finalWidthMode == View.MeasureSpec.EXACTLY) {
                finalWidthResult = finalWidth;
            } else if (this.bannerView != null) {
                finalWidthResult = this.bannerView.getScreenWidth();
                if ((finalWidthMode == View.MeasureSpec.AT_MOST) &&
                        (finalWidth < finalWidthResult)) {
                    Log.e("UMOBSDK", "广告内容放不下，广告宽度：" + finalWidthResult
                            + "像素，位置宽度：" + finalWidth);
                    finalWidthResult = 0;
                }
            }

            if (finalHeightMode != View.MeasureSpec.EXACTLY) {
                if (this.bannerView != null) {
                    finalHeightResult = this.bannerView.getScreenHeight();
                    if ((finalHeightMode == View.MeasureSpec.AT_MOST) &&
                            (finalHeight < finalHeightResult)) {
                        Log.e("UMOBSDK", "广告内容放不下,广告高度:" + finalHeightResult
                                + "像素，位置高度：" + finalHeight);
                        finalHeightResult = 0;
                    }
                }
            } else {
                finalHeightResult = finalHeight;
            }

            setMeasuredDimension(finalWidthResult, finalHeightResult);
            if (this.refreshable && this.windowVisibility == View.VISIBLE &&
                    this.windowFocused && this.adRequester != null) {
                this.adRequester.forceRefresh();
            }
        }
    }

    /**
     * Consumes every touch reaching this view, so the gesture keeps being delivered here through
     * to UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        AdLog.info(this, "onWindowFocusChanged: " + hasWindowFocus);
        // Losing focus pauses timing and cancels the refresh; regaining it restarts timing.
        this.windowFocused = hasWindowFocus;
        updateRefreshSchedule(hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        AdLog.debug(this, "onWindowVisibilityChanged (Visibility: " + visibility + ")");
        // Any state other than VISIBLE counts as a pause.
        this.windowVisibility = visibility;
        updateRefreshSchedule(visibility == View.VISIBLE);
        super.onWindowVisibilityChanged(visibility);
    }

    public void setAdListener(UMOBAdListener listener) {
        // Uses the same lock as updateRefreshSchedule.
        synchronized (this) {
            this.adListener = listener;
        }
    }

    /**
     * Read by runTransition; when false, switch animations run with zero duration.
     */
    public void setAnimationEnable(boolean enable) {
        if (enable) {
            AdLog.info(this, "Trans_Animation is disable.");
            this.animationEnabled = true;
        } else {
            AdLog.info(this, "Trans_Animation is disable.");
            this.animationEnabled = false;
        }

    }

    /**
     * Stored in the shared TextStyle, then the view is redrawn.
     */
    public void setBackgroundColor(String BGColor) {
        this.adStyle.setBackgroundColor(BGColor);
        invalidate();
    }

    @Override
    public void setPressed(boolean flag) {
        // The overlay changes only when the pressed state actually flips; pressing brings it to
        // the front and shows it, releasing hides it.
        boolean isPressed = this.isPressed();
        if (isPressed != flag) {
            if (flag) {
                this.downloadContainer.bringToFront();
                this.downloadContainer.setVisibility(View.VISIBLE);
            } else {
                this.downloadContainer.setVisibility(View.GONE);
            }
        }

        super.setPressed(flag);
    }

    public void setRequestInterval(int interval) {
        AdLog.debug(this, "APP自行设置广告刷新时间: " + interval + "s");
        // Written through AdConfig.setRequestInterval, while scheduling reads getRefreshInterval.
        AdConfig.getInstance().setRequestInterval(interval);
    }

    public void setTextColor(String TxtColor) {
        this.adStyle.setTextColor(TxtColor);
    }

    /**
     * Stored as the style's alpha; the constructor calls this for the Transparent attribute.
     */
    public void setTransparent(int Transparent) {
        this.adStyle.setAlpha(Transparent);
    }

    /**
     * On an actual change, the new visibility is pushed to every child under the lock, then
     * applied to the layout. Scheduling is always updated, so setting VISIBLE restarts timing even
     * if nothing changed.
     */
    @Override
    public void setVisibility(final int visibility) { // APP自行控制控件的可视性
        AdLog.debug(this, "外部改变控件可见性" + visibility);
        boolean canSet = false;
        if (super.getVisibility() != visibility) {
            canSet = true;
        }

        if (canSet) {
            synchronized (this) {
                int children = getChildCount();
                for (int index = 0; index < children; index++) {
                    View childView = getChildAt(index);
                    childView.setVisibility(visibility);
                }
                super.setVisibility(visibility);
                invalidate();
            }
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setVisibility:" + visibility);
        }

        updateRefreshSchedule(visibility == View.VISIBLE);
    }
}
