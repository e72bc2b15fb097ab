/*
 * Handles one ad click and turns it into an action. An installed app is opened by deeplink or by
 * package name. For an app that is not installed, the code opens a download URI in another app or
 * starts a download inside this SDK. Other ads get a deeplink, an in-SDK H5 page or a landing-page
 * deeplink. An optional confirmation popup can come before a launch. handleClick stores the
 * current ad in a shared field, which the popup, the download listener and the package receiver
 * read later. The result of each handled click goes to one ActionResultListener, and analytics
 * events go to EventReporter. Set the callback and download listener before clicks arrive, and
 * call release when the handler is finished, because the constructor registers it for foreground
 * changes.
 */
package com.miui.zeus.mimo.sdk.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.zeus.mimo.sdk.TaskRegistry;
import com.miui.zeus.mimo.sdk.H5Launcher;
import com.miui.zeus.mimo.sdk.base.BaseMimoDownloadListener;
import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;
import com.miui.zeus.mimo.sdk.download.MarketDownloadBroadcastReceiver;
import com.miui.zeus.mimo.sdk.ActivityTracker;
import com.miui.zeus.mimo.sdk.ExecutorHolder;
import com.miui.zeus.mimo.sdk.ServiceLocator;
import com.miui.zeus.mimo.sdk.StringUtils;
import com.miui.zeus.mimo.sdk.AdTracker;
import com.miui.zeus.mimo.sdk.UrlEncoder;
import com.miui.zeus.mimo.sdk.EventReporter;
import com.miui.zeus.mimo.sdk.Logger;
import com.miui.zeus.mimo.sdk.DeeplinkUtils;
import com.miui.zeus.mimo.sdk.IdProvider;
import com.miui.zeus.mimo.sdk.DownloadCallback;
import com.miui.zeus.mimo.sdk.DownloadManager;
import com.miui.zeus.mimo.sdk.ErrorInfo;
import com.miui.zeus.mimo.sdk.ThemeResolver;
import com.miui.zeus.mimo.sdk.DownloadTask;
import com.miui.zeus.mimo.sdk.DeeplinkLauncher;
import com.miui.zeus.mimo.sdk.ListenerRegistry;
import com.miui.zeus.mimo.sdk.ActivityChecker;
import com.miui.zeus.mimo.sdk.ResourceCleaner;
import com.miui.zeus.mimo.sdk.ForegroundListener;
import com.miui.zeus.mimo.sdk.AppInfoProvider;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.server.http.URLParser;
import com.miui.zeus.mimo.sdk.track.AdEvent;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;
import com.miui.zeus.mimo.sdk.view.MimoTemplateDeepLinkTipsView;

import mimo_1011.s.s.s_2;

/**
 * 处理广告点击
 */
public final class CommonActionHandler<T extends BaseAdInfo> implements ForegroundListener {
    private static final String TAG = s_2.d(new byte[]{}, "");
    /**
     * Minimum gap between accepted clicks. passesClickInterval drops any click that comes within
     * this many milliseconds of the last accepted one.
     */
    private static final long CLICK_INTERVAL_MS = 1000L;
    /**
     * Lowest version code of the target app that openUri accepts. Below it, openUri returns false
     * and the landing page is used instead.
     */
    private static final int MIN_SUPPORTED_VERSION = 1914670;

    /**
     * Application context, so the receivers and activities started here never keep the caller's
     * Activity alive.
     */
    private Context appContext;
    private BaseMimoDownloadListener downloadListener;
    /**
     * Gets at most one result per completed click path through notifyCallback. It may be null, and
     * then results are dropped.
     */
    private ActionResultListener callback;
    /**
     * Ad from the latest handleClick call. The popup, the download callbacks, the package receiver
     * and reportAction read it later, so a new click replaces what they see.
     */
    private T adInfo;
    /**
     * Created in setDownloadListener, passed to H5Launcher and removed from TaskRegistry in
     * release. It stays null if no download listener was ever set.
     */
    private String traceId;
    /**
     * Updated by DownloadStateListener and PackageInstallReceiver, and exposed to callers through
     * isDownloading.
     */
    private boolean downloading;
    /**
     * Uptime of the last accepted click. It starts at zero, so the first click always passes.
     */
    private long lastClickTime;

    /**
     * Set when an uninstalled download ad is clicked and cleared by an install broadcast or by
     * release. While it is set, onVisibilityChanged toggles the package receiver.
     */
    private boolean waitingForResult;

    /**
     * One listener shared by DownloadManager tasks and the market receiver. Both sources therefore
     * feed the same downloading flag and downloadListener.
     */
    private DownloadStateListener downloadCallback = new DownloadStateListener();
    /**
     * Last task returned by DownloadManager. startDownload reuses it so that repeat clicks do not
     * start a second download.
     */
    private DownloadTask downloadTask;

    /**
     * Null means not registered. registerMarketReceiver and release use the null check as the
     * registration flag.
     */
    private MarketDownloadBroadcastReceiver marketReceiver;
    /**
     * Null means not registered. The register and unregister helpers rely on this, so they can be
     * called repeatedly.
     */
    private PackageInstallReceiver packageReceiver;

    /**
     * The popup currently on screen, if any. showPopup refuses to open a second one while this one
     * is showing.
     */
    private Dialog popupDialog;

    /**
     * Used by launchByDeeplink when the ad asks for launches to go through the remote service
     * instead of a local deeplink.
     */
    private RemoteInstallProxy remoteInstallProxy;

    /**
     * Registration with ListenerRegistry makes onVisibilityChanged fire. release is the only place
     * that unregisters it.
     */
    public CommonActionHandler(Context context) {
        this.appContext = context.getApplicationContext();
        this.remoteInstallProxy = new RemoteInstallProxy(ServiceLocator.get());
        ListenerRegistry.getInstance().register(this);
    }

    /**
     * Runs before every onAdClick. The interval check comes before the click-area null check, so a
     * click with a null area still updates lastClickTime when the ad is non-null.
     */
    private boolean canHandleClick(T adInfo, ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.error(TAG, s_2.d(new byte[]{}, ""));
            return false;
        }
        if (!passesClickInterval()) {
            Logger.error(TAG, s_2.d(new byte[]{}, ""));
            return false;
        }
        if (clickAreaType == null) {
            Logger.error(TAG, s_2.d(new byte[]{}, ""));
            return false;
        }
        return true;
    }

    /**
     * The window is measured from the last accepted click, not the last attempt. Example: with the
     * last accept at 5000 ms, a click at 5800 gives 800, which is rejected and leaves 5000 stored.
     * A click at 6000 gives exactly 1000, which is also rejected. A click at 6001 is accepted.
     */
    private boolean passesClickInterval() {
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime - lastClickTime > CLICK_INTERVAL_MS) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * Check with no side effects, meant for callers before dispatching. It never touches the click
     * interval and allows any click with a null area. It refuses only a null ad or an area whose
     * event type is CLICK_DISABLE.
     */
    public boolean isClickAllowed(T adInfo, @Nullable ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.error(TAG, s_2.d(new byte[]{}, ""));
            return false;
        }
        if (clickAreaType == null) {
            return true;
        }
        ClickEventType clickEventType = adInfo.typeOf(clickAreaType);
        if (clickEventType == ClickEventType.CLICK_DISABLE) {
            String message;
            if (adInfo.isAppDownloadAd()) {
                message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
            } else {
                message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
            }
            Logger.debug(TAG, message);
            return false;
        }
        return true;
    }

    /**
     * Native ads go straight to handleClick with their existing click type. Template icon ads are
     * forced to CLICK_NO_AUTO_DOWNLOAD. Any other ad looks up the type for the clicked area, stops
     * if that type is disabled, and otherwise stores the type before handling the click.
     */
    public void onAdClick(T adInfo, ClickAreaType clickAreaType) {
        if (!canHandleClick(adInfo, clickAreaType)) {
            return;
        }
        if (adInfo.isNativeAd()) {
            Logger.debug(TAG, s_2.d(new byte[]{}, ""));
            handleClick(adInfo, clickAreaType);
            return;
        }
        if (adInfo.isTemplateIconAd()) {
            adInfo.setClickEventType(ClickEventType.CLICK_NO_AUTO_DOWNLOAD);
            handleClick(adInfo, clickAreaType);
            return;
        }
        ClickEventType clickEventType = adInfo.typeOf(clickAreaType);
        if (clickEventType == ClickEventType.CLICK_DISABLE) {
            String message;
            if (adInfo.isAppDownloadAd()) {
                message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
            } else {
                message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
            }
            Logger.debug(TAG, message);
            return;
        }
        // This switch only logs. No case changes the flow, and a type with no case here still
        // reaches the assignment and handleClick below.
        switch (clickEventType) {
            case CLICK_AUTO_DOWNLOAD:
                String message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
                Logger.debug(TAG, message);
                break;
            case CLICK_NO_AUTO_DOWNLOAD:
                message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
                Logger.debug(TAG, message);
                break;
            case DEFAULT:
                if (adInfo.isAppDownloadAd()) {
                    message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
                    Logger.debug(TAG, message);
                    break;
                }
                message = s_2.d(new byte[]{}, "") + clickAreaType.getDescribe() + s_2.d(new byte[]{}, "");
                Logger.debug(TAG, message);
                break;
        }
        // Stored on the ad so that later steps, such as the download and H5 launch, see which
        // click behaviour applies to this area.
        adInfo.setClickEventType(clickEventType);
        handleClick(adInfo, clickAreaType);
    }

    /**
     * Splits by ad kind. A download ad either launches the installed app or sends the user to a
     * download. Any other ad tries its deeplink first, through ClickAreaActionCallback, and uses
     * the landing page when there is no deeplink or the deeplink fails.
     */
    private void handleClick(T adInfo, ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.error(TAG, s_2.d(new byte[]{}, ""));
            return;
        }
        // Stored before any branching because the popup, the receivers and the download callbacks
        // read the field, not the argument.
        this.adInfo = adInfo;
        String jumpTargetType = adInfo.getJumpTargetType();
        // When this is true, handleLandingPage skips the in-SDK H5 view even for a network URL and
        // launches the URL as a deeplink instead.
        boolean forceLanding = TextUtils.equals(s_2.d(new byte[]{}, ""), jumpTargetType);
        if (adInfo.isAppDownloadAd()) {
            // App already installed: after the optional popup, AdActionCallback launches it by
            // deeplink and falls back to the package name.
            if (AndroidUtils.isAppInstalled(appContext, adInfo.getPackageName())) {
                handleClickWithPopup(adInfo, clickAreaType, false, new AdActionCallback(adInfo));
            } else {
                String downloadUrl;
                // Float card data takes precedence over the landing page URL as the URI given to
                // openUri.
                if (!TextUtils.isEmpty(adInfo.getFloatCardData())) {
                    downloadUrl = adInfo.getFloatCardData();
                } else {
                    downloadUrl = adInfo.getLandingPageUrl();
                }
                // Set before the receiver is registered so that going to the background keeps
                // install broadcasts observed until one arrives or release is called.
                waitingForResult = true;
                String message = s_2.d(new byte[]{}, "") + downloadUrl + s_2.d(new byte[]{}, "");
                Logger.debug(TAG, message);
                registerPackageReceiver();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // Button-download ads report at once without opening anything. Other ads try
                    // openUri and fall back to the landing page only when that returns false.
                    if (!adInfo.isButtonDownload()) {
                        boolean isOpenUrl = openUri(downloadUrl);
                        if (!isOpenUrl) {
                            handleLandingPage(adInfo, clickAreaType, forceLanding, false);
                        } else {
                            notifyCallback(false);
                        }
                    } else {
                        notifyCallback(false);
                    }
                    // Registered whenever a URL exists, whatever the branch above did, so that
                    // download progress from the other app reaches downloadCallback.
                    registerMarketReceiver(adInfo.getPackageName());
                } else {
                    // With no URL, the SDK downloads the app itself. The caller is notified at
                    // once and does not wait for the download.
                    startDownload(adInfo);
                    notifyCallback(false);
                }
            }
            return;
        }
        // ClickAreaActionCallback runs after the optional popup and falls back to
        // handleLandingPage when the deeplink launch fails.
        if (!TextUtils.isEmpty(adInfo.getDeeplink())) {
            handleClickWithPopup(adInfo, clickAreaType, false, new ClickAreaActionCallback(adInfo, clickAreaType, forceLanding));
        } else {
            handleLandingPage(adInfo, clickAreaType, forceLanding, false);
        }
    }

    /**
     * An empty landing URL makes this return without reporting an event or calling notifyCallback.
     * ignoreExists both suppresses a second popup and carries an earlier confirmation into the
     * final result.
     */
    private void handleLandingPage(T adInfo, ClickAreaType clickAreaType, boolean forceLanding, boolean ignoreExists) {
        String landingPageUrl = adInfo.getLandingPageUrl();
        if (!TextUtils.isEmpty(landingPageUrl)) {
            reportEvent(AdEvent.APP_H5_LAUNCH_START, adInfo);
            // A network URL that is not forced opens inside the SDK's H5 view. Any other URL, or a
            // forced one, is launched as a deeplink with no package name after the optional popup.
            if (URLUtil.isNetworkUrl(landingPageUrl) && !forceLanding) {
                openH5Fallback(appContext, adInfo);
                notifyCallback(ignoreExists);
            } else {
                handleClickWithPopup(adInfo, clickAreaType, ignoreExists,
                        new PopupCallback() {
                            @Override
                            public void onResult(boolean popupResult) {
                                if (tryLaunchDeeplink(adInfo.getLandingPageUrl(), null)) {
                                    reportEvent(AdEvent.APP_H5_LAUNCH_SUCCESS, adInfo);
                                } else {
                                    reportEventWithError(AdEvent.APP_H5_LAUNCH_FAIL, CommonActionHandler.this.adInfo,
                                            ErrorInfo.of(-1008, s_2.d(new byte[]{}, "")));
                                }
                                // The result is true if either the earlier popup or this one was
                                // confirmed. Example: ignoreExists true and popupResult false give
                                // true.
                                notifyCallback(ignoreExists || popupResult);
                            }

                        });
            }
        }
    }

    /**
     * On launch failure, reports APP_H5_LAUNCH_FAIL with code -1007. The caller still notifies its
     * callback whatever the outcome.
     */
    private void openH5Fallback(Context context, T adInfo) {
        if (!H5Launcher.launch(context, IdProvider.generateId(), adInfo, traceId, downloadListener)) {
            reportEventWithError(AdEvent.APP_H5_LAUNCH_FAIL, this.adInfo,
                    ErrorInfo.of(-1007, s_2.d(new byte[]{}, "")));
        }
    }

    /**
     * A popup is shown only when the ad is present, ignoreExists is false, the ad enables the SDK
     * popup, and one of these holds: the area is null, the area's tag is a tooltip box area, or
     * the ad is native. Every other case calls back at once with false. When a popup is shown, the
     * callback runs only if the user confirms.
     */
    private void handleClickWithPopup(T adInfo, ClickAreaType clickAreaType, boolean ignoreExists, PopupCallback callback) {
        if (adInfo != null && !ignoreExists && adInfo.isShowSdkPopup()) {
            if (clickAreaType != null && !adInfo.isToolTipBoxArea(clickAreaType.getTag()) && !adInfo.isNativeAd()) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            showPopup(callback);
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Picks local or remote launching by the ad's flag and reports a START, SUCCESS or FAIL event
     * of the matching kind. The local path answers synchronously with codes -10001 and -10002. The
     * remote path answers asynchronously and falls back to a local launch, with codes -10003 and
     * -10004 if that also fails.
     */
    private void launchByDeeplink(BaseAdInfo adInfo, LaunchResultCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            String deeplink = adInfo.getDeeplink();
            // The classification is made once and picks both the start event and the later success
            // or fail event. This keeps deeplink events and package-name events paired.
            boolean containsDeepLinkSlash = DeeplinkUtils.isDeeplink(adInfo.getDeeplink());
            if (containsDeepLinkSlash) {
                reportEvent(AdEvent.APP_LAUNCH_START_DEEPLINK, adInfo);
            } else {
                reportEvent(AdEvent.APP_LAUNCH_START_PACKAGENAME, adInfo);
            }
            if (!adInfo.isHandleDeeplinkViaMsaEnable()) {
                // The package name is passed along with the deeplink so that DeeplinkLauncher gets
                // both values for the launch attempt.
                boolean isTrySuccess = tryLaunchDeeplink(adInfo.getDeeplink(), adInfo.getPackageName());
                if (isTrySuccess) {
                    if (containsDeepLinkSlash) {
                        reportEvent(AdEvent.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                    } else {
                        reportEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                    }
                } else {
                    if (containsDeepLinkSlash) {
                        reportEventWithError(AdEvent.APP_LAUNCH_FAIL_DEEPLINK, adInfo,
                                ErrorInfo.of(-10001, s_2.d(new byte[]{}, "")));
                    } else {
                        reportEventWithError(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo,
                                ErrorInfo.of(-10002, s_2.d(new byte[]{}, "")));
                    }
                }
                callback.onResult(isTrySuccess);
            } else {
                // Remote path: the request is tracked first, then launchApp is called. Its
                // callback delivers the result later, so this method returns before the result is
                // known.
                final String upId = adInfo.getUpId();
                final URLParser.AdConfig config = adInfo.getAdConfig();
                String fromValue = s_2.d(new byte[]{}, "");
                AdTracker.track(upId, config, fromValue, null, System.currentTimeMillis(), null);
                RemoteInstallProxy.LaunchCallback launchCallback = new RemoteInstallProxy.LaunchCallback() {
                    @Override
                    public void onError(Exception ex) {
                        // An error is treated as a failed result, so the local fallback and the
                        // failure events still run.
                        onResult(false);
                    }

                    @Override
                    public void onResult(boolean success) {
                        String logTag = s_2.d(new byte[]{}, "");
                        try {
                            String[] str = new String [2];
                            str[0] = s_2.d(new byte[]{}, "");
                            str[1] = success ? s_2.d(new byte[]{}, "") : s_2.d(new byte[]{}, "");
                            Logger.debugArgs(logTag, str);
                            String resultUpId = adInfo.getUpId();
                            URLParser.AdConfig resultConfig = adInfo.getAdConfig();
                            String resultValue = success ? s_2.d(new byte[]{}, "") : s_2.d(new byte[]{}, "");
                            AdTracker.track(resultUpId, resultConfig, resultValue, null, System.currentTimeMillis(), null);
                            // A failed remote launch gets one local attempt. Its outcome replaces
                            // success for both the events and the callback.
                            if (!success) {
                                success = tryLaunchDeeplink(adInfo.getDeeplink(), adInfo.getPackageName());
                            }
                            if (success) {
                                if (containsDeepLinkSlash) {
                                    reportEvent(AdEvent.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                                } else {
                                    reportEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                                }
                            } else {
                                if (containsDeepLinkSlash) {
                                    reportEventWithError(AdEvent.APP_LAUNCH_FAIL_DEEPLINK, adInfo,
                                            ErrorInfo.of(-10003, s_2.d(new byte[]{}, "")));
                                } else {
                                    reportEventWithError(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo,
                                            ErrorInfo.of(-10004, s_2.d(new byte[]{}, "")));
                                }
                            }
                            callback.onResult(success);
                        }catch (Throwable e){
                            Logger.errorWithCause(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""), e);
                            callback.onResult(false);
                        }
                    }

                };
                // Validation info, package name and deeplink are handed to the proxy. The result
                // arrives through launchCallback.
                remoteInstallProxy.launchApp(adInfo.getValidationInfo(), adInfo.getPackageName(), deeplink, launchCallback);
            }
        } catch (Throwable e) {
            Logger.errorWithCause(TAG, s_2.d(new byte[]{}, ""), e);
        }
    }

    /**
     * Each call also creates a new traceId. That id goes to the H5 page and is removed from
     * TaskRegistry in release.
     */
    public void setDownloadListener(BaseMimoDownloadListener listener) {
        downloadListener = listener;
        traceId = IdProvider.generateId();
    }

    public void setCallback(ActionResultListener callback) {
        this.callback = callback;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Called from the download callbacks and the package receiver. Callers of isDownloading see
     * the latest value either of them wrote.
     */
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Registering twice has no effect because of the null check. The filter uses system-high
     * priority with three actions and one data scheme. PackageInstallReceiver then checks the
     * package name inside each broadcast.
     */
    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(s_2.d(new byte[]{}, ""));
            filter.addAction(s_2.d(new byte[]{}, ""));
            filter.addAction(s_2.d(new byte[]{}, ""));
            filter.addDataScheme(s_2.d(new byte[]{}, ""));
            packageReceiver = new PackageInstallReceiver();
            appContext.registerReceiver(packageReceiver, filter);
        }
    }

    /**
     * Safe to call when nothing is registered. Clearing the field lets a later register call
     * create a fresh receiver.
     */
    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            appContext.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * Returns false for an empty URI, an unsupported prefix or a target app older than
     * MIN_SUPPORTED_VERSION. The intent is limited to a single package. NEW_TASK is needed because
     * an application context, not an Activity, starts it. Any exception also returns false, which
     * sends handleClick to the landing page.
     */
    private boolean openUri(String uri) {
        if (TextUtils.isEmpty(uri) || !isSupportedScheme(uri) || !isSdkVersionSupported(appContext)) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(uri));
            intent.setPackage(s_2.d(new byte[]{}, ""));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            this.appContext.getApplicationContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.errorWithCause(TAG, s_2.d(new byte[]{}, ""), e);
            return false;
        }
    }

    /**
     * Only the two fixed prefixes are accepted. startsWith is case-sensitive, so the same scheme
     * in another case is rejected.
     */
    private boolean isSupportedScheme(String uri) {
        return (uri.startsWith(s_2.d(new byte[]{}, ""))) || uri.startsWith(s_2.d(new byte[]{}, ""));
    }

    /**
     * Compares the installed version code of one fixed package against the minimum.
     */
    public boolean isSdkVersionSupported(Context context) {
        return AndroidUtils.getAppVersionCode(context, s_2.d(new byte[]{}, "")) >= MIN_SUPPORTED_VERSION;
    }

    /**
     * If a task is running, nothing happens. If the stored task has status 8 and a non-empty file
     * path, it is resumed. Otherwise DownloadManager creates a new task bound to the shared
     * downloadCallback.
     */
    private void startDownload(T adInfo) {
        if (downloadTask != null && downloadTask.isDownloading) {
            return;
        }
        if (downloadTask != null && downloadTask.status == 8 && StringUtils.isNotEmpty(downloadTask.filePath)) {
            downloadTask.resume();
            return;
        }
        downloadTask = DownloadManager.getInstance().startDownload(appContext, adInfo, downloadCallback);
    }

    /**
     * Launches the app by package name. Events are reported only when success is true, and
     * AdActionCallback always passes true. A null package name counts as a failure with code
     * -10005.
     */
    private void reportLaunchResult(T adInfo, boolean success) {
        reportEventIfEnabled(AdEvent.APP_LAUNCH_START_PACKAGENAME, adInfo, null, success);
        if (adInfo.getPackageName() != null && AndroidUtils.launchApp(appContext, adInfo.getPackageName())) {
            reportEventIfEnabled(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo, null, success);
        } else {
            reportEventIfEnabled(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo,
                    ErrorInfo.of(-10005, s_2.d(new byte[]{}, "")), success);
        }
    }

    /**
     * packageName is null when called for a landing page, so only the deeplink is tried. The
     * launcher's boolean decides whether success or failure events are sent.
     */
    private boolean tryLaunchDeeplink(String deeplink, String packageName) {
        String[] json = new String []{s_2.d(new byte[]{}, ""), deeplink};
        Logger.debugArgs(TAG, json);
        return DeeplinkLauncher.getInstance().launch(appContext, deeplink, packageName);
    }

    /**
     * Both reporting helpers end in reportEventIfEnabled with the flag set to true, so they always
     * report.
     */
    private void reportEvent(AdEvent event, BaseAdInfo adInfo) {
        reportEventWithError(event, adInfo, null);
    }

    private void reportEventWithError(AdEvent event, BaseAdInfo adInfo, ErrorInfo error) {
        reportEventIfEnabled(event, adInfo, error, true);
    }

    /**
     * The flag gates the report. reportLaunchResult is the only caller that passes its own value.
     */
    private void reportEventIfEnabled(AdEvent event, BaseAdInfo adInfo, ErrorInfo error, boolean isOpenTraceLog) {
        if (isOpenTraceLog) {
            EventReporter.report(event, adInfo, error);
        }
    }

    /**
     * Only matters while a download ad is waiting. The package receiver is removed while the host
     * is in the foreground and registered again when it goes to the background.
     */
    @Override
    public void onVisibilityChanged(boolean isForeground) {
        if (waitingForResult) {
            if (isForeground) {
                unregisterPackageReceiver();
            } else {
                registerPackageReceiver();
            }
        }
    }

    /**
     * The string is built on the executor thread and reads the adInfo field when the task runs,
     * not when it is queued. AppInfoProvider output, the tag and the URL-encoded action URL are
     * joined and passed to StringUtils.process.
     */
    private void reportAction() {
        final String fromTag = s_2.d(new byte[]{}, "");
        ExecutorHolder.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String fromValue = AppInfoProvider.getInfo(appContext) + fromTag + UrlEncoder.encode(adInfo.getActionUrl()) + s_2.d(new byte[]{}, "");
                StringUtils.process(fromValue);
            }
        });
    }

    /**
     * Returns without a callback if there is no valid current Activity or a popup is already
     * showing. OK dismisses the popup and calls back with true. Cancel reports the cancel event
     * and dismisses without a callback.
     */
    private void showPopup(final PopupCallback popupCallback) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (ActivityChecker.isInvalid(activity)) {
            return;
        }
        Logger.debug(TAG, s_2.d(new byte[]{}, ""));
        if (popupDialog != null && popupDialog.isShowing()) {
            return;
        }
        reportEvent(AdEvent.CUSTOM_POPUP_WINDOW_VIEW, adInfo);
        MimoTemplateDeepLinkTipsView dialogView = MimoTemplateDeepLinkTipsView.newInstance(activity);
        // An empty listener on the root makes taps on the popup body do nothing, so only the two
        // buttons act.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialogView.setClickCancelBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEvent(AdEvent.CUSTOM_POPUP_WINDOW_CANCEL, adInfo);
                if (popupDialog != null) {
                    popupDialog.dismiss();
                    popupDialog = null;
                }
            }
        });
        dialogView.setClickOkBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialog != null) {
                    popupDialog.dismiss();
                    popupDialog = null;
                }
                if (popupCallback != null) {
                    popupCallback.onResult(true);
                }
            }
        });
        // The dialog is built on the current Activity because it needs an Activity window. The
        // style id comes from ThemeResolver.
        popupDialog = new Dialog(activity, ThemeResolver.getStyleId(s_2.d(new byte[]{}, "")));
        popupDialog.setContentView(dialogView);
        adjustDialogWidth(activity, popupDialog);
        // Turning off both touch-outside and back cancelling leaves the OK and Cancel buttons as
        // the only ways to close it.
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.setCancelable(false);
        popupDialog.show();
    };

    /**
     * Landscape uses a fixed width of 349 dp. Portrait uses the screen width minus 21.8 dp on each
     * side. Example: on a 1080 px screen where dp2px turns 21.8 dp into 65 px, the width is 1080 −
     * 130 = 950 px.
     */
    private void adjustDialogWidth(Activity activity, @NonNull Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        android.view.WindowManager.LayoutParams attrParams = window.getAttributes();
        if (attrParams == null) {
            return;
        }
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            attrParams.width = AndroidUtils.dp2px(activity, 349f);
        } else {//竖屏
            final int totalWidth = AndroidUtils.getScreenWidth(activity) - AndroidUtils.dp2px(activity, 21.8f) * 2;
            attrParams.width = totalWidth;
        }
        // Height wraps the content, so only the width depends on orientation.
        attrParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attrParams);
    }

    /**
     * Registered at most once. It shares downloadCallback so that progress broadcast by the other
     * app reaches downloadListener. On API 33 and later the receiver is registered with
     * RECEIVER_EXPORTED so broadcasts from other apps can reach it.
     */
    private void registerMarketReceiver(String packageName) {
        if (downloadCallback != null && marketReceiver == null) {
            IntentFilter marketFilter = new IntentFilter();
            marketFilter.addAction(s_2.d(new byte[]{}, ""));

            marketReceiver = new MarketDownloadBroadcastReceiver(packageName);
            marketReceiver.setDownloadCallback(downloadCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(marketReceiver, marketFilter,
                        Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(marketReceiver, marketFilter);
            }
        }
    }

    /**
     * The argument is whether a popup was confirmed somewhere on this click's path. It is false
     * when no popup was shown.
     */
    private void notifyCallback(boolean isPopupConfirm) {
        if (callback != null) {
            callback.onResult(isPopupConfirm);
        }
    }

    /**
     * Undoes the registrations made by the constructor and the click paths, closes the popup and
     * ends the wait. Everything runs in one try block, so an exception in one step skips the
     * remaining steps and is only logged.
     */
    public void release() {
        try {
            if (marketReceiver != null) {
                marketReceiver.release();
                appContext.unregisterReceiver(marketReceiver);
                marketReceiver = null;
            }
            ListenerRegistry.getInstance().unregister(this);
            unregisterPackageReceiver();
            if (popupDialog != null) {
                popupDialog.dismiss();
                popupDialog = null;
            }
            waitingForResult = false;
            // Removes the task registered under this handler's traceId, which was created in
            // setDownloadListener.
            TaskRegistry.getInstance().remove(traceId);
            ResourceCleaner.clear();
        } catch (Exception exception) {
            Logger.error(TAG, s_2.d(new byte[]{}, ""));
        }
    }

    // Opens the installed app once the optional popup has been handled.
    private class AdActionCallback implements PopupCallback {
        private final T adInfo;

        AdActionCallback(T adInfo) {
            this.adInfo = adInfo;
        }

        /**
         * A failed deeplink launch falls back to a package-name launch with reporting on. The
         * caller is notified with the popup result whatever the launch outcome.
         */
        @Override
        public void onResult(final boolean isPopupConfirm) {
            launchByDeeplink(adInfo, new LaunchResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        reportLaunchResult(adInfo, true);
                    }
                    notifyCallback(isPopupConfirm);
                }
            });
        }
    }

    // Tries the deeplink first and falls back to the landing page when it fails.
    private class ClickAreaActionCallback implements PopupCallback {
        private final T adInfo;
        private final ClickAreaType clickAreaType;
        private final boolean forceLanding;

        ClickAreaActionCallback(T adInfo, ClickAreaType clickAreaType, boolean forceLanding) {
            this.adInfo = adInfo;
            this.clickAreaType = clickAreaType;
            this.forceLanding = forceLanding;
        }

        /**
         * On success the click ends here. On failure, the landing page is opened with ignoreExists
         * set to the popup result, so a confirmed popup is not shown again and the confirmation
         * carries into the final callback.
         */
        @Override
        public void onResult(final boolean isPopupConfirm) {
            launchByDeeplink(adInfo, new LaunchResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        notifyCallback(isPopupConfirm);
                    } else {
                        handleLandingPage(adInfo, clickAreaType, forceLanding, isPopupConfirm);
                    }
                }
            });
        }
    }

    /**
     * Forwards each download and install event to downloadListener and keeps the downloading flag
     * current. Progress, start, pause and finish set it to true, and finish keeps it true until
     * installation ends. Cancel, failure and both install outcomes set it to false.
     */
    public class DownloadStateListener implements DownloadCallback {
        private DownloadStateListener() {
        }

        @Override
        public void onDownloadProgress(DownloadTask task, int progress) {
            Object[] json = new Object[]{s_2.d(new byte[]{}, ""), progress};
            Logger.debugArgs(s_2.d(new byte[]{}, ""), json);
            setDownloading(true);
            if (downloadListener != null) {
                downloadListener.onDownloadProgressUpdated(progress);
            }
        }

        @Override
        public void onInstallFailed(int errorCode) {
            String failCode = s_2.d(new byte[]{}, "") + errorCode;
            Logger.error(s_2.d(new byte[]{}, ""), failCode);
            setDownloading(false);
            if (downloadListener != null) {
                downloadListener.onInstallFailed(errorCode);
            }
        }

        @Override
        public void onInstallStart() {
            Logger.debug(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""));
            setDownloading(true);
            if (downloadListener != null) {
                downloadListener.onInstallStart();
            }
        }

        @Override
        public void onInstallSuccess() {
            Logger.debug(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""));
            setDownloading(false);
            if (downloadListener != null) {
                downloadListener.onInstallSuccess();
            }
        }

        @Override
        public void onPackageChanged(String packageName) {

        }

        @Override
        public void onDownloadStarted2(DownloadTask task) {
            Logger.debug(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""));
            setDownloading(true);
            if (downloadListener != null) {
                downloadListener.onDownloadStarted();
            }
            // The start time is stamped on the ad when one exists. DownloadRecorder then records
            // the current ad field.
            if (adInfo != null) {
                adInfo.setDownloadStartTime(System.currentTimeMillis());
            }
            com.miui.zeus.mimo.sdk.DownloadRecorder.getInstance().record(adInfo);
        }

        @Override
        public void onDownloadPaused2(DownloadTask task) {
            Logger.debug(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""));
            setDownloading(true);
            if (downloadListener != null) {
                downloadListener.onDownloadPaused();
            }
        }

        @Override
        public void onDownloadCancel2() {
            Logger.debug(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""));
            setDownloading(false);
            if (downloadListener != null) {
                downloadListener.onDownloadCancel();
            }
        }

        @Override
        public void onDownloadFailed2(DownloadTask task, int errorCode) {
            Object[] json = new Object[]{s_2.d(new byte[]{}, ""), errorCode};
            Logger.debugArgs(s_2.d(new byte[]{}, ""), json);
            setDownloading(false);
            if (downloadListener != null) {
                downloadListener.onDownloadFailed(errorCode);
            }
        }

        @Override
        public void onDownloadFinished2(DownloadTask task, String filePath) {
            Object[] json = new Object[]{s_2.d(new byte[]{}, ""), filePath};
            Logger.debugArgs(s_2.d(new byte[]{}, ""), json);
            setDownloading(true);
            if (downloadListener != null) {
                downloadListener.onDownloadFinished();
            }
            // Installation starts only when the finished task reports a non-empty file path.
            if (StringUtils.isNotEmpty(filePath)) {
                AndroidUtils.installApk(appContext, filePath);
            }
        }
    }

    /**
     * Reacts only to broadcasts whose data URI's scheme-specific part equals the current ad's
     * package name. Broadcasts for any other package are ignored.
     */
    public class PackageInstallReceiver extends BroadcastReceiver {
        private PackageInstallReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Uri uri = intent.getData();
                if (uri == null) {
                    return;
                }
                String packageName = uri.getSchemeSpecificPart();
                if (!TextUtils.isEmpty(packageName) && TextUtils.equals(adInfo.getPackageName(), packageName)) {
                    Logger.debug(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""));
                    String action = intent.getAction();
                    // Maps the received package action to the branch that handles it.
                    int actionType;
                    // The three registered actions map to 0, 1 and 2. Any other action maps to -1
                    // and does nothing.
                    if (action.equals(s_2.d(new byte[]{}, ""))) {
                        actionType = 0;
                    } else if (action.equals(s_2.d(new byte[]{}, ""))) {
                        actionType = 1;
                    } else if (action.equals(s_2.d(new byte[]{}, ""))) {
                        actionType = 2;
                    } else {
                        actionType = -1;
                    }
                    switch (actionType) {
                        // Actions 0 and 2 end the wait. The receiver field and waitingForResult
                        // are cleared only if unregistering succeeds, while reportAction runs in
                        // either case.
                        case 0:
                        case 2:
                            setDownloading(false);
                            try {
                                appContext.unregisterReceiver(packageReceiver);
                                packageReceiver = null;
                                waitingForResult = false;
                            } catch (IllegalArgumentException e) {
                                Logger.errorWithCause(s_2.d(new byte[]{}, ""), s_2.d(new byte[]{}, ""), e);
                            }
                            reportAction();
                            break;
                        // Action 1 only clears the downloading flag and leaves the receiver
                        // registered.
                        case 1:
                            setDownloading(false);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * true means the user confirmed the SDK popup. false means no popup was shown on this path.
     */
    public interface PopupCallback {
        void onResult(boolean isPopupConfirm);
    }

    /**
     * Reports whether the local or remote launch finally succeeded.
     */
    public interface LaunchResultCallback {
        void onResult(boolean success);
    }

    /**
     * Gets the popup confirmation state for each completed click, not whether the launch
     * succeeded.
     */
    public interface ActionResultListener {
        void onResult(boolean isPopupConfirm);
    }
}
