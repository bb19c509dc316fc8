/*
 * Carries out the click actions of one ad. handleClick stores the controller, the ad info and the
 * context in fields, then walks the ad's action list and passes each valid action's launch intent
 * to performAction. performAction branches on the action type and, for URL actions, on the
 * download type. It may open the intent directly, pin it to the stock browser, offer an already
 * downloaded package for install, or start or defer a download. startDownload reports action code
 * 2 through AdRequest and then hands the URL, with the file and app names stored in the shared
 * params map, to AppDownloadTask. handleClick must run first, because every other method reads the
 * fields it sets.
 */
package cn.obtevel.android.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import cn.obtevel.android.ad.util.AdLog;
import cn.obtevel.android.download.AppDownloadTask;

/**
 * 操作类别
 */
final class AdActionHandler {

    /**
     * 广告View
     */
    private AdController adView = null;

    /**
     * 广告信息
     */
    private AdInfo adInfo = null;

    /**
     * 环境变量
     */
    private ActionParams params = null;

    /**
     * 构造一个执行器
     */
    AdActionHandler() {

        this.params = new ActionParams();
    }

    /**
     * Static accessor that lets helper listeners built with this handler read the controller; it
     * is null before the first handleClick.
     */
    static AdController getAdView(AdActionHandler handler) {
        return handler.adView;
    }

    /**
     * Static bridge that lets the listener classes start a download through this handler.
     */
    static void startDownloadFor(AdActionHandler handler, String downloadUrl) {
        handler.startDownload(downloadUrl);
    }

    /**
     * Reads adView, adInfo, context and the filename and appname entries of params, so it must
     * only run after handleClick and after performAction has filled params for a URL action.
     */
    private void startDownload(final String downloadUrl) {
        AdLog.info(this, "开始下载应用！！ url:" + downloadUrl);
        //发送下载统计请求
        AdRequest request = new AdRequest(adView);
        // The report is sent before the download is handed off, using the plan and material IDs of
        // the clicked ad.
        request.reportAction(
                context,
                adInfo.getPlanId(),
                adInfo.getMatId(),
                2);

        //将该url交由下载封装类处理
        AppDownloadTask.download(downloadUrl, (String) params.getValues().get("filename"), (String) params.getValues().get("appname"), context, new DownloadCallback(this));
    }

    /**
     * Taken from the controller in handleClick; every intent launch and dialog in this class uses
     * it.
     */
    private Context context = null;

    /**
     * @param intent 操作的内容
     * @return true 成功执行该过程; false 失败
     */
    private boolean performAction(Intent intent, AdClickAction clickAction) {
        final String downloadType = clickAction.getDownloadType();
        final String actionType = clickAction.getActionType();
        final boolean isInstallConfirm = clickAction.isInstallConfirm();
        final int confirmType = clickAction.getConfirmType();
        PackageManager packageManager = context.getPackageManager();
        boolean flag = true;
        // Returns before any branch when no activity matches the intent, so nothing is stored in
        // params and no report or download happens.
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            Log.e("UMOBSDK", "无法执行制定的intent:  " + intent.getAction());
            return false;
        }
        try {
            // Only the URL action type looks at the download type; launch-app and other types just
            // start the intent.
            if (UMOB_AD_ACTIONTYPE.ACTION_URL.getValue().equals(actionType)) {
                //目标URL
                String url = intent.getDataString();
                AdLog.info(this, "打开目标URL：" + url);

                // startDownload and the dialogs read these entries back later; each URL click
                // overwrites them, so only the values of the latest action remain.
                params.getValues().put("id", adInfo.getAdId());
                params.getValues().put("appname", clickAction.getAppName());
                params.getValues().put("filename", clickAction.getFileName());

                // Dispatches on the ordinal of the UrlActionType constant, not its value, so the
                // cases depend on the enum's declaration order: 3 is the download path, 4 the
                // browser path, and 5 and everything else just start the intent.
                switch (UrlActionType.fromValue(downloadType).ordinal()) {
                    case 3:
                        // 下载应用
                        String filename = clickAction.getFileName();
                        AdLog.debug(this, "开始下载事件处理");

                        boolean isdown = true;
                        //已经下载好的应用
                        Intent installIntent = AppDownloadTask.getInstallIntent(context, url, filename);
                        if (installIntent != null) {
                            isdown = false;
                            AdLog.debug(this, (String) params.getValues().get("appname") + "：已下载");
                            // With confirmation the installer waits for the dialog's positive
                            // button; without it the installer starts at once.
                            if (isInstallConfirm) {
                                new AlertDialog.Builder(context)
                                        .setTitle("安装")
                                        .setMessage(
                                                (String) params.getValues().get("appname")
                                                        + "已经下载是否现在安装?")
                                        .setNegativeButton("否", new NoOpClickListener(this))
                                        .setPositiveButton("是",
                                                new InstallClickListener(this, installIntent)).
                                        show();
                            } else {
                                context.startActivity(installIntent);
                            }
                        }
                        // 尚未下载时的处理
                        if (isdown) {
                            if (isInstallConfirm) {
                                // Confirm type 0 defers the download to the next press of the ad
                                // button; every other value asks in a dialog right away.
                                switch (confirmType) {
                                    case 0:
                                        adView.getAdButton().setOnClickListener(new AdButtonDownloadListener(this, url));
                                        break;
                                    default:
                                        new AlertDialog.Builder(context)
                                                .setMessage("是否下载"
                                                        + (String) params.getValues().get("appname") + "?")
                                                .setPositiveButton("确定", new DownloadConfirmListener(this, url))
                                                .setNegativeButton("取消", new DownloadCancelListener(this))
                                                .show();
                                        break;
                                }
                            } else {
                                // No confirmation needed, so the report and the download start
                                // immediately.
                                startDownload(url);
                            }
                        }
                        break;
                    case 4:
                        //使用系统自带浏览器打开
                        if (DeviceInfo.getInstance().isPackageInstalled(context, "com.android.browser")) {
                            AdLog.debug(this, "使用Chrom浏览器打开链接");
                            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        }
                        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                            AdLog.info("默认浏览器不存在...");
                            intent.setComponent(null);
                        }
                        context.startActivity(intent);
                        break;
                    case 5:
                        context.startActivity(intent);
                        break;
                    default:
                        context.startActivity(intent);
                        break;
                }

            }
            // 打开APP动作
            else if (UMOB_AD_ACTIONTYPE.ACTION_LAUNCH_APP.getValue().equals(actionType)) {
                AdLog.info(this, "执行app:" + intent.toString());
                // This inner catch logs a failed launch itself and sets flag to false, so the
                // outer error log is not written for it.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    AdLog.logException(e);
                    flag = false;
                }
            } else {
                // other action types
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("UMOBSDK", "Error happened in doAction!");
            AdLog.logException(e);
            flag = false;
        }
        // Is true even on the download and dialog paths, since they only start work or show a
        // dialog; it is false when the intent cannot be resolved or a launch throws.
        return flag;
    }

    static Context contextOf(AdActionHandler handler) {
        return handler.context;
    }

    /**
     * 执行点击事件
     *
     * @param adView
     * @param adInfo
     * @return true  执行成功；false 执行失败
     */
    protected final boolean handleClick(final AdController adView, final AdInfo adInfo) {
        try {
            // Each click replaces the stored controller, ad info and context, so listeners created
            // for an earlier click see the newer values through the static accessors.
            this.adView = adView;
            this.adInfo = adInfo;
            this.context = adView.getContext();

            ArrayList actionList = adInfo.getActions();
            Iterator iterator = actionList.iterator();
            //点击动作可能有多条
            while (iterator.hasNext()) {
                // Actions without a type or without a valid launch intent are skipped with a log,
                // and the remaining actions still run.
                AdClickAction clickAction = (AdClickAction) iterator.next();
                if (clickAction.getActionType() == null) {
                    AdLog.error(this, "非法的动作类型");
                    continue;
                }
                if (!clickAction.isValid()) {
                    AdLog.error(this, "运行软件失败，原因是没有建立app的intent");
                    continue;
                }
                AdLog.info(this, "执行点击动作");
                Intent intent = clickAction.getLaunchIntent();
                // The result is ignored, so handleClick returns true even when every action
                // failed; it returns false only if the loop itself throws, for example when
                // getActions returns null.
                performAction(intent, clickAction);
            }
        } catch (Exception e) {
            AdLog.logException(e);
            return false;
        }
        return true;
    }

}
