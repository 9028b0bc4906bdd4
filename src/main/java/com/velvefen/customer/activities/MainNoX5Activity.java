/*
 * Hosts the app's web front end in a WebView and bridges page JavaScript to native features:
 * Bluetooth printing, sounds, notifications, QR scanning, WeChat login, share and pay, push topics
 * and the clipboard. onCreate runs in a set order: permissions and push first, then views and
 * printer, the message handler, both web views, the receivers, and the wake and Wi-Fi locks, and
 * finally the settings prompts. Bridge calls arrive off the UI thread, so they either switch to it
 * with runOnUiThread or post numbered messages to the static handler. That handler plays sounds,
 * shows notifications and throttled network toasts, and retries or restarts after load errors. A
 * second web view is used only for WeChat Pay pages, and file chooser and scanner results come
 * back through onActivityResult into the page.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.utils.AppMessages;
import com.velvefen.customer.utils.AppStrings;
import com.velvefen.customer.utils.AppUtils;
import com.velvefen.customer.utils.ImageDownloader;
import com.velvefen.customer.utils.NetworkUtils;
import com.velvefen.customer.utils.PrefsUtils;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BluetoothPrinter;
import com.velvefen.customer.btprint.BtPrintManager;
import com.velvefen.customer.jpush.MyReceiver;
import com.velvefen.customer.jpush.PushTopicManager;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.receivers.BatteryReceiver;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.wxapi.WxApiHelper;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.zbar.lib.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.litepal.LitePal;

/**
 * sendWxBackToWeb is static and uses the view stored in mainWebView, so an instance must have
 * passed through onCreate before it is called.
 */
public class MainNoX5Activity extends AppCompatActivity {

    /**
     * Static so that the static sendWxBackToWeb can reach it; it is assigned in initViews and
     * destroyed in onDestroy, so it always refers to the view of the most recently created
     * instance.
     */
    public static WebView mainWebView;
    /**
     * Created on the UI thread in initMessageHandler, it turns numbered messages from bridge
     * methods, web view callbacks and the connectivity receiver into UI work. onDestroy sets it to
     * null.
     */
    private static Handler messageHandler;
    private static BtPrintManager btPrintManager;
    /**
     * printText writes this on the UI thread just before each print job; it is public static, so
     * other classes can read it.
     */
    public static String printTitle;
    private Context activityContext;
    private String[] clearHistoryUrls;
    /**
     * Both locks are created non-reference-counted, so a single release frees them however many
     * times acquire ran.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Single-URI file chooser callback; onActivityResult uses it only when filePathCallback is
     * null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Set by onShowFileChooser and cleared once a result is delivered, so each chooser request is
     * answered exactly once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ConnectivityReceiver connectivityReceiver = null;
    /**
     * Written by ConnectivityReceiver and read by shouldInterceptRequest. It starts true, so
     * requests made before the first connectivity broadcast raise no toast.
     */
    private boolean networkConnected = true;
    /**
     * Millisecond timestamps used by showBackgroundToast: this one keeps checks at least 3 seconds
     * apart, and lastReminderTime forces a toast every ten minutes even while in the background.
     */
    private long lastToastTime = 0;
    private long lastReminderTime = 0;
    private SoundPool soundPool = null;
    private int soundId = 0;
    /**
     * Stream id returned by the most recent play, which message 2018 stops.
     */
    private int soundStreamId = 0;


    /**
     * Time of the first back press made when the web view had no history; a second press within
     * 2000 ms ends the activity.
     */
    private long lastExitClickTime = 0;

    private Dialog loadingDialog;
    /**
     * Set on the first load error in the main view; any later error while it is true restarts the
     * app through message 404.
     */
    private boolean pageLoadFailed = false;
    /**
     * Both come from the launching intent: type 1 opens adUrl inside the main web view, type 2
     * hands it to an external viewer, and any other type loads the index page.
     */
    private String adUrl = "";
    private int adUrlType = 0;

    /**
     * Static WeChat API instance created in onCreate from the application context; the share and
     * mini-program bridge methods use it.
     */
    private static IWXAPI wxApi;
    private WxApiHelper wxLogin;
    private ClipboardManager clipboardManager;
    private BatteryReceiver batteryReceiver;
    public WebView paymentWebView;
    /**
     * Opaque value a page passes to TwodimensionalCodeScan; it is handed back unchanged beside the
     * scan text.
     */
    private String scanCallbackParam = "";
    /**
     * On Android 4.4.3 and 4.4.4 this limits the script redirect to the payment page to once per
     * weixinPay call; weixinPay sets it back to true.
     */
    boolean paymentPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_no_x5);
        // getStringExtra gives null when no ad is passed, and getIntExtra falls back to 0, which
        // selects the normal index page.
        adUrl = getIntent().getStringExtra("adUrl");
        adUrlType = getIntent().getIntExtra("adUrlType", 0);
        // 申请运行时权限
        requestPermissions();
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        // Runs before this run writes any log row of its own, so only rows from earlier dates are
        // removed.
        deleteOldLogEvents();
        activityContext = this;
        // Must run before the two configure methods, because it finds both web views and creates
        // loadingDialog, which their callbacks dismiss.
        initViews();
        wxLogin = new WxApiHelper(this);
        wxApi = WXAPIFactory.createWXAPI(this.getApplicationContext(), WxApiHelper.APP_ID, false);
        // The handler has to exist before the main view starts loading, because onPageStarted and
        // the error callbacks post to it straight away.
        initMessageHandler();
        configureMainWebView();
        configurePaymentWebView();
        registerConnectivityReceiver();
        registerBatteryReceiver();
        // onPageFinished calls CookieSyncManager.getInstance, which needs this instance to have
        // been created first.
        CookieSyncManager.createInstance(this);
        acquireWakeLock();
        acquireWifiLock();
        // 检查通知权限
        if (getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            // Posted one second later on the main looper. isNotificationEnabled also returns false
            // when its reflection fails, so a failure shows the dialog too.
            new Handler().postDelayed(() -> {
                if (!isNotificationEnabled(getApplicationContext())) {
                    showNotificationDialog();
                }
            }, 1000);
        }
        // 申请排除电池优化
        requestIgnoreBatteryOptimization();
        // Type 2 opens the ad in whatever app handles ACTION_VIEW, while this activity keeps
        // loading the index page behind it.
        if (adUrlType == 2) {
            Uri uri = Uri.parse(adUrl);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        // Half a second later; only the GPS provider decides whether the dialog appears.
        new Handler().postDelayed(() -> checkLocationEnabled(), 500);
    }

    // 排除电池优化
    private void requestIgnoreBatteryOptimization() {
        // The exemption request exists only from API 23. The system dialog starts only when the
        // app is not already exempt, and a missing settings screen is caught and logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes every LogEvent whose date differs from today's AppUtils.getDate value, so today's
     * rows survive and older ones go; any database error is ignored.
     */
    private void deleteOldLogEvents() {
        try {
            LitePal.deleteAll(LogEvent.class, "date != ?", AppUtils.getDate());
        } catch (Exception e) {
        }
    }

    private void checkLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        assert lm != null;
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps) {
            showGpsDialog();
        }
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // 请求运行时权限
    private void requestPermissions() {
        // Requests the camera, storage and location groups in one go; no result callbacks are
        // attached, so a denial is not acted on here.
        AndPermission.with(this).runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION).start();
    }

    /**
     * Parses the legacy Build.VERSION.SDK string and returns 0 when it is not a number.
     */
    private int getSdkVersion() {
        int sdkVersion = 0;
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return sdkVersion;
    }

    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {

        // Calls AppOpsManager.checkOpNoThrow through reflection, passing the OP_POST_NOTIFICATION
        // code, this app's uid and its package; true only when the answer is MODE_ALLOWED.
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Every reflection failure lands here as false, which onCreate treats as notifications
        // switched off.
        return false;
    }

    private void showNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        // The positive button opens this app's details page in system settings; the negative
        // button only closes the dialog.
        builder.setPositiveButton("设置", (dialog, which) -> openAppSettings());
        builder.setNegativeButton("取消", (dialog, which) -> {
        });
        builder.create().show();
    }


    private void openAppSettings() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }

    /**
     * Creates and acquires the lock only once. The acquire has no timeout, so the CPU stays awake
     * until releaseWakeLock runs in onDestroy.
     */
    private void acquireWakeLock() {
        if (this.wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (this.wakeLock != null) {
                this.wakeLock.setReferenceCounted(false);
                this.wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
        // 5173 is the request code onShowFileChooser uses. Return early when no callback is
        // waiting.
        if (pRequestCode == 5173) {
            if (uploadMessage == null && filePathCallback == null) {
                return;
            }
            // A cancelled chooser or a missing intent gives null. It is still delivered, because
            // the WebView waits for the callback before it accepts another file request.
            Uri result = pIntent == null || pResultCode != RESULT_OK ? null : pIntent.getData();
            // The array callback takes priority; the single-URI callback is answered only when
            // there is no array callback.
            if (filePathCallback != null) {
                handleFileChooserResult(pRequestCode, pResultCode, pIntent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        // 200 is the request code of the scanner started by TwodimensionalCodeScan. Only a
        // RESULT_OK reply reaches the page.
        switch (pRequestCode) {
            case 200:
                if (pResultCode == RESULT_OK) {
                    String scanResult = pIntent.getStringExtra("scan_result");
                    sendScanResultToWeb(scanResult);
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileChooserResult(int pRequestCode, int pResultCode, Intent pIntent) {
        if (pRequestCode != 5173 || filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (pResultCode == RESULT_OK) {
            if (pIntent != null) {
                String dataString = pIntent.getDataString();
                ClipData clipData = pIntent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Delivered on every path, null included, then cleared so a later chooser can register its
        // own callback.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    private void initMessageHandler() {
        // One stream on the music channel; R.raw.notify is loaded once and reused by every play.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.notify, 1);
        // Built on the UI thread, so every message runs there even when posted from a bridge or
        // WebView worker thread.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // 101 follows the first load error. With no network it shows the throttled
                    // toast; otherwise, while pageLoadFailed is set, it clears history and reloads
                    // url_index_http.
                    case 101:
                        if (!NetworkUtils.isNetworkAvailable(MainNoX5Activity.this)) {
                            showBackgroundToast();
                        } else {
                            if (pageLoadFailed) {
                                mainWebView.clearHistory();
                                mainWebView.loadUrl(
                                        (String) getResources().getText(R.string.url_index_http));
                            }
                        }
                        break;
                    // 404 follows a second load error and relaunches StartActivity.
                    case 404:
                        restartApp();
                        break;
                    case 200336:
                        Toast.makeText(MainNoX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                    case 200341:
                        Toast.makeText(MainNoX5Activity.this, AppMessages.ERROR_TIP, Toast.LENGTH_LONG).show();
                        break;
                    // 2015 comes from shouldInterceptRequest while offline and from the
                    // connectivity receiver when the network drops.
                    case 2015:
                        showBackgroundToast();
                        break;
                    // arg1 is the SoundPool loop value and arg2 the priority, both set by
                    // playSound, with volumes and rate at 1. Each play replaces soundStreamId, so
                    // 2018 stops only the latest stream.
                    case 2007:
                        soundStreamId = soundPool.play(soundId, 1, 1, msg.arg2, msg.arg1, 1);
                        break;
                    case 2018:
                        soundPool.stop(soundStreamId);
                        break;
                    // Notification id 2004 is built by Notifiservice and auto-cancels on tap;
                    // message 2017 removes the same id.
                    case 2004:
                        NotificationManagerCompat.from(MainNoX5Activity.this).notify(2004,
                                Notifiservice.notification(MainNoX5Activity.this, R.string.notice_text).setAutoCancel(true).build());
                        break;
                    case 2017:
                        NotificationManagerCompat.from(MainNoX5Activity.this).cancel(2004);
                        break;
                    case 20:
                        loadingDialog.dismiss();
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well, and this
                // handler does not override it.
                return false;
            }
        });
    }

    /**
     * The ismainreset extra is set, and finish removes this activity so the new start replaces it.
     */
    private void restartApp() {
        Intent it = new Intent(this, StartActivity.class);
        it.putExtra("ismainreset", true);
        startActivity(it);
        finish();
    }

    /**
     * A call less than 3000 ms after the last accepted one does nothing. Otherwise the time is
     * recorded and the toast is dropped when the app is in the background, unless over 600000 ms
     * (ten minutes) have passed since the last forced toast. Example: background calls at t and
     * t+4000 ms both pass the 3 s gate, but the second is silent because the reminder fired only 4
     * s earlier.
     */
    private void showBackgroundToast() {
        boolean doToast = true;
        long now = System.currentTimeMillis();
        // lastToastTime is updated even when the toast is then suppressed, so a suppressed call
        // still blocks the next 3 seconds.
        if (now - lastToastTime > 2999) {
            lastToastTime = now;
            if (isAppInBackground()) {
                doToast = false;
            }
            if (now - lastReminderTime > 1000 * 60 * 10) {
                lastReminderTime = now;
                doToast = true;
            }
            if (doToast) {
                Toast.makeText(this, AppStrings.NETWORK_ERROR_TIP, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initViews() {
        // Notifiservice runs as long as this activity does; onDestroy stops it.
        startService(new Intent(this, Notifiservice.class));
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        btPrintManager = new BtPrintManager(this);
        btPrintManager.init();//初始化打印机
        // 加载动画
        loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.mydialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Stays up until the first page reaches progress 40 or 50, a page finishes, a load fails
        // or message 20 arrives.
        loadingDialog.show();
        mainWebView = findViewById(R.id.web_view);
        paymentWebView = findViewById(R.id.wv_pay);
        mainWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch while MyReceiver's player is playing stops the player and consumes that
                // touch, so it never reaches the page.
                if (MyReceiver.mediaPlayer != null && MyReceiver.mediaPlayer.isPlaying()) {
                    MyReceiver.mediaPlayer.stop();
                    return true;
                }
                return false;
            }
        });

        try {
            // Restores the colour last saved by setStatusBarColor; a missing or unparseable value
            // throws, is caught, and leaves the default bar colour.
            String statusBarColor = PrefsUtils.getString("status_bar_color");
            StatusBarUtil.setColor(this, Color.parseColor(statusBarColor), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configurePaymentWebView() {
        WebSettings settings = paymentWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        // Same user agent suffix as the main view, so both views identify themselves the same way
        // to the server.
        String userAgent = settings.getUserAgentString() + " /APPBT_ANDROID";
        settings.setUserAgentString(userAgent);
        settings.setBuiltInZoomControls(true);//设置可以缩放
        settings.setDisplayZoomControls(false);//隐藏缩放工具
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Below KitKat, removes interfaces the platform may register by default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && mainWebView != null) {
            paymentWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            paymentWebView.removeJavascriptInterface("accessibility");
            paymentWebView.removeJavascriptInterface("accessibilityTraversal");
        }
        paymentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(MainNoX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (url.contains("wx.tenpay.com")) {
                    String referer = getString(R.string.pay_url);
                    // On 4.4.3 and 4.4.4, instead loads a small HTML page whose base URL is the
                    // referer and whose script jumps to the new URL. This happens once per
                    // weixinPay call because paymentPending is cleared; this branch returns false,
                    // so the view also loads the original URL.
                    if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                        if (paymentPending) {
                            String _newurl = url + "&redirect_url=" + referer;
                            String content = "<script>window.location.href=\"" + _newurl + "\";</script>";
                            view.loadDataWithBaseURL(referer, content, "text/html", "utf-8", null);
                            paymentPending = false;
                        }
                    } else {
                        String _newurl = url + "&redirect_url=" + referer;
                        Map<String, String> map = new HashMap<>(1);
                        map.put("Referer", referer);
                        view.loadUrl(_newurl, map);
                        return true;
                    }
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API 21+ form; it uses the same rules as the string form.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches to a hardware layer after each payment page finishes.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                request.isForMainFrame();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL error cancels that load instead of proceeding.
                handler.cancel();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void configureMainWebView() {
        mainWebView.setFadingEdgeLength(0);
        WebSettings settings = mainWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDatabaseEnabled(true);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // Geolocation data is kept in the app-private "database" directory.
        settings.setGeolocationDatabasePath(getApplicationContext().getDir("database", MODE_PRIVATE).getPath());
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes every page load fetch from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);// 设置WebView能够访问本地文件系统
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true); // 启用地理定位
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSaveFormData(false); // 不自动保存表单数据
        String userAgent = settings.getUserAgentString() + " /APPBT_ANDROID";
        settings.setUserAgentString(userAgent);
        settings.setSupportZoom(false); // 不支持缩放
        settings.setBuiltInZoomControls(true);//设置可以缩放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && mainWebView != null) {
            mainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mainWebView.removeJavascriptInterface("accessibility");
            mainWebView.removeJavascriptInterface("accessibilityTraversal");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the web content is turned on only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // 设置webview滚动条的样式
        mainWebView.setVerticalFadingEdgeEnabled(true);
        mainWebView.setVerticalScrollBarEnabled(false); // 设置垂直滚动条
        mainWebView.setHorizontalScrollBarEnabled(false); // 设置水平滚动条

        // Registered as "lingdian" before the first load so the start page can use it.
        // shouldOverrideUrlLoading keeps only the app's own hosts in this view, which decides
        // which pages see the bridge.
        mainWebView.addJavascriptInterface(new JsBridge(this), "lingdian");
        if (adUrlType == 1) {
            mainWebView.loadUrl(adUrl);
        } else {
            mainWebView.loadUrl((String) getResources().getText(R.string.url_index));
        }
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Dismisses only when progress is reported as exactly 40 or 50. If those values
                // are skipped, onPageFinished dismisses it instead; dismissing an already hidden
                // dialog has no effect.
                if (newProgress == 40) loadingDialog.dismiss();
                if (newProgress == 50) loadingDialog.dismiss();
                super.onProgressChanged(view, newProgress);
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> pFilePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Keeps the callback for onActivityResult; returning true tells the WebView the
                // callback will be invoked later.
                filePathCallback = pFilePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), 5173);
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true leaves the page's alert blocked until result is confirmed or
                // cancelled, so both the button and the cancel listener settle it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(),
                        AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(AppStrings.DIALOG_TITLE)
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        });
                builder.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;

            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Same dialog as onJsAlert, with a neutral button acting as cancel; the cancel
                // listener handles back presses and outside taps.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(),
                        AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(AppStrings.DIALOG_TITLE)
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        })
                        .setNeutralButton("取消", (dialog, which) -> {
                            result.cancel();
                            dialog.dismiss();
                        });

                builder.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });

                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants location to every origin without retaining the choice, so the WebView
                // asks again next time.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!networkConnected) {
                    messageHandler.sendEmptyMessage(2015);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                messageHandler.sendEmptyMessage(99);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtils.log("shouldOverrideUrlLoading", url);
                // 处理拨打电话的请求
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                    }
                    return true;
                }
                // 处理发短信的请求
                if (url.startsWith("sms:")) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        if (url.contains("body")) {
                            String tel = url.substring(url.indexOf(":") + 1,
                                    url.indexOf("?"));
                            String massage = url.substring(url.indexOf("=") + 1);
                            sendIntent.setData(Uri.parse("smsto:" + tel));
                            sendIntent.putExtra("sms_body", massage);
                        } else {
                            String tel = url.substring(url.indexOf(":") + 1);
                            sendIntent.setData(Uri.parse("smsto:" + tel));
                        }
                        startActivity(sendIntent);
                        return true;
                    } catch (Exception e) {

                    }
                }
                // 只有本应用的网页留在页面内，其他网页交给浏览器，不能调用 lingdian 接口
                String host = Uri.parse(url).getHost();
                if ((url.startsWith("http") || url.startsWith("https"))
                        && (Uri.parse(getString(R.string.url_index)).getHost().equals(host)
                        || Uri.parse(getString(R.string.url_index_http)).getHost().equals(host))) {
                    // The base implementation returns false, so the WebView loads the page itself.
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // When no app can view the link, the WebView gets the chance to load it.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
                // Sync the cookies to storage once each page is done.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
                if (clearHistoryUrls != null) {
                    for (String newurl : clearHistoryUrls) {
                        if (url.toLowerCase().matches(newurl)) {
                            mainWebView.clearHistory();
                            break;
                        }
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The first error posts 101, which retries or warns. Any later error posts 404,
                // which restarts the app through StartActivity. Both stop the load and clear the
                // view first.
                if (!pageLoadFailed) {
                    pageLoadFailed = true;
                    view.stopLoading();
                    view.clearView();
                    messageHandler.sendEmptyMessage(101);
                } else {
                    view.stopLoading();
                    view.clearView();
                    messageHandler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadingDialog.dismiss();
            }
        });
    }

    // JavaScript调用方法
    public class JsBridge {
        /**
         * The activity passed in from configureMainWebView; used for toasts and the image
         * downloader.
         */
        Context context;

        /**
         * The WebView calls methods marked JavascriptInterface on its own background thread, which
         * is why they use runOnUiThread or post to messageHandler for any UI or WebView work.
         */
        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void weixinPay(final String payUrl) {
            // Re-arms the one-time redirect on 4.4.3/4.4.4; the load itself moves to the UI
            // thread, because WebView methods must be called there.
            paymentPending = true;
            AppUtils.log("weixinPay", payUrl);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentWebView.loadUrl(payUrl);
                }
            });
        }

        @JavascriptInterface
        public void weiXinLogin() {
            AppUtils.log("weiXinLogin", "weiXinLogin");
            wxLogin.login();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            AppUtils.log("isWeiXinAppInstalled", "isWeiXinAppInstalled");
           return wxLogin.isWXAppInstalled();
        }

        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            // Returns an empty string when no printer is connected or no instance exists, never
            // null.
            String btPrinterName = "";
            if (BluetoothPrinter.isConnected()) {
                BluetoothPrinter printer = BluetoothPrinter.getInstance();
                if (printer != null) {
                    btPrinterName = printer.getDeviceName();
                }
            }
            return btPrinterName;
        }

        @JavascriptInterface
        public void showToast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // With -1, playSound sets the loop value to -1, so the sound repeats until stopSound
            // is called.
            playSound(null, -1);
        }

        @JavascriptInterface
        public void playSound(String key, int loopCount) {
            Message message = Message.obtain();
            message.what = 2007;
            // Converts a play count to SoundPool's loop value: 3 becomes 2, meaning three plays in
            // all, and 0 or a negative count becomes -1, meaning loop forever. Priority 5 travels
            // in arg2.
            if (loopCount <= 0) loopCount = -1;
            else loopCount = loopCount - 1;
            message.arg1 = loopCount;
            message.arg2 = 5;
            messageHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void stopSound() {
            messageHandler.sendEmptyMessage(2018);
        }

        @JavascriptInterface
        public void sendNotify(String key, String content, String title, long delay, boolean repeat) {
            Message message = Message.obtain();
            // The arguments are not used; message 2004 always shows the same fixed notification.
            message.what = 2004;
            messageHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void cancelNotify() {
            messageHandler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            return isAppInBackground();
        }

        @JavascriptInterface
        public void printText(final String msg, final String title) {
            Log.e("dayincontent", String.valueOf(msg));
            // A null message logs "null" and prints nothing. Otherwise the title and print call
            // run together on the UI thread, so the title is set before the job starts.
            if (msg != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printTitle = title;
                        btPrintManager.print(msg, 0);
                    }
                });
            }
        }

        @JavascriptInterface
        public void startBa() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btPrintManager.startBluetooth();
                }
            });
        }

        @JavascriptInterface
        public String oemCode() {
            // Reads the oem string resource through the application instance.
            return MyApplication.getInstance().getString(R.string.oem);
        }

        @JavascriptInterface
        public void unsubscribeTopics(String[] topics) {
            AppUtils.log("Topics", "unsubscribeTopics");
            // Sends the request through PushTopicManager, then clears the topics saved in
            // PrefsUtils.
            PushTopicManager.PushTopicRequest request = new PushTopicManager.PushTopicRequest();
            request.action = 4;
            request.isAliasAction = false;
            PushTopicManager.getInstance().handleAction(MyApplication.getInstance(), 100, request);
            PrefsUtils.clearTopics();
        }

        @JavascriptInterface
        public void subscribeTopics(String[] topics, String tel) {
            AppUtils.log("Topics", "subscribeTopics");
            // A null array leaves the stored topics, phone number and push state unchanged.
            if (topics == null) return;
            // Saved in Arrays.toString form, so ["a","b"] is stored as "[a, b]", both in
            // preferences and on MyApplication.
            PrefsUtils.putString("topics", Arrays.toString(topics));
            MyApplication.topics = Arrays.toString(topics);
            PrefsUtils.putString("userTel", tel);
            MyApplication.userTel = tel;
            Set<String> topicSet = new HashSet<>();
            // The set drops duplicates, so ["a","a","b"] is sent as two topics.
            Collections.addAll(topicSet, topics);
            AppUtils.log("Topics", String.valueOf(topicSet));
            PushTopicManager.PushTopicRequest request = new PushTopicManager.PushTopicRequest();
            request.action = 2;
            request.topics = topicSet;
            request.isAliasAction = false;
            PushTopicManager.getInstance().handleAction(MyApplication.getInstance(), 100, request);
        }

        @JavascriptInterface
        public void cutText(String text) {
            clipboardManager.setText(text);
            // The toast shows only if the clipboard reports text after setText.
            if (clipboardManager.hasText()) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void presentPushSettingVC(String[] topics) {
            Intent it = new Intent(MainNoX5Activity.this, PushSettingActivity.class);
            it.putExtra("topics", topics);
            startActivity(it);
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(String callbackParam) {
            // Stored for sendScanResultToWeb, which returns it with the result of request code
            // 200.
            scanCallbackParam = callbackParam;
            Intent intent = new Intent(MainNoX5Activity.this, CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, 200);
        }

        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            // A null URL is ignored; anything else goes to whatever app handles ACTION_VIEW.
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        }

        @JavascriptInterface
        public void imageDownload(String url) {
            Log.d("MainNoX5Activity", url);
            // ImageDownloader gets the activity context and the URL as given.
            new ImageDownloader(context, url).download();
        }


        @JavascriptInterface
        public void setStatusBarColor(final String color) {
            // On the UI thread, applies the colour and then saves it for initViews to restore at
            // the next start. A string parseColor rejects throws before the save, so a bad colour
            // is never stored.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StatusBarUtil.setColor(MainNoX5Activity.this, Color.parseColor(color), 0);
                        PrefsUtils.putString("status_bar_color", color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void shareToWX(String wxUrl, String title, String description, String imgUrl, int type) {
            Log.d("shareToWX", wxUrl + "\t" + title + "\t" + description + "\t" + imgUrl + "\t" + type);
            // Glide loads the bitmap from the main thread; compression and sending happen in
            // onResourceReady once the image is ready.
            runOnUiThread(() -> Glide.with(MainNoX5Activity.this)
                    .load(imgUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap source, GlideAnimation<? super Bitmap> glideAnimation) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            source.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            int options = 80;
                            // Starts at quality 100, then retries at 80, 70 and so on down to 0,
                            // stopping once the integer KB size is 32 or less. Example: 90 KB at
                            // 100, 45 KB at 80, 30 KB at 70 stops there; 33 000 bytes counts as 32
                            // KB and is kept.
                            while (baos.toByteArray().length / 1024 > 32 && options >= 0) {//循环判断大小是否大于32KB 是就压缩 不是结束
                                baos.reset();//还原清空 baos
                                source.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                options -= 10;//每次循环 是的压缩比例 变小
                            }
                            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());    //压缩好之后存放入 ByteArrayInputStream
                            // Decoding the compressed bytes gives a smaller bitmap for the message
                            // thumbnail.
                            Bitmap bitmap = BitmapFactory.decodeStream(bais, null, null);//把ByteArrayInputStream数据生成图片

                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = wxUrl;
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = title;
                            msg.description = description;
                            msg.setThumbImage(bitmap);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = "wxShare";
                            req.message = msg;
                            // The page's type value is passed straight through as the WeChat
                            // scene.
                            req.scene = type;
                            wxApi.sendReq(req);
                            // Only the decoded thumbnail copy is recycled; the source bitmap Glide
                            // delivered is left alone.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    })
            );
        }

        @JavascriptInterface
        public void goToMiniProgram(String miniprogram_original_id, String path, int miniprogram_version) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // All three values go to WeChat exactly as the page sent them.
            req.userName = miniprogram_original_id;//小程序的原始id
            req.path = path;//拉起小程序页面的可带参路径
            req.miniprogramType = miniprogram_version;//可选打开 开发版，体验版和正式版
            wxApi.sendReq(req);
        }

        @JavascriptInterface
        public void setAdParam(String adImgUrl, int adTime, int adUrlType, String adUrl) {
            AppUtils.log("setAdParam", adImgUrl + "\n" + adTime + "\n" + adUrlType + "\n" + adUrl);
            // URL, display time and type are saved straight away; the image URL is saved
            // separately below.
            PrefsUtils.putString("adUrl", adUrl);
            PrefsUtils.putInt("adTime", adTime);
            PrefsUtils.putInt("adUrlType", adUrlType);
            // An empty or null image URL clears the stored one.
            if (TextUtils.isEmpty(adImgUrl)) {
                PrefsUtils.putString("adImgUrl", "");
            } else runOnUiThread(() -> OkHttpUtils.get()
                        .url(adImgUrl)
                        .build()
                        .execute(new FileCallBack(getFilesDir().toString(), "ad.jpg") {
                            @Override
                            public void onResponse(File response, int id) {
                                saveAdImage(response, id);
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                AppUtils.log("onError", e.toString());
                            }

                            public void saveAdImage(File file, int id) {
                                PrefsUtils.putString("adImgUrl", adImgUrl);
                                AppUtils.log("onResponse", file.getPath());
                            }
                    })
            );
        }

        @JavascriptInterface
        public void setGps() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the system location settings; onActivityResult has no branch for request code
            // 0.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the page has history, back steps back in it. Otherwise the first press shows a toast
        // and starts a 2000 ms window. Example: presses at 10 000 and 11 500 ms finish the
        // activity, while presses at 10 000 and 12 500 ms only show the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
                return true;
            } else if (System.currentTimeMillis() - lastExitClickTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastExitClickTime = System.currentTimeMillis();
                return true;
            } else {
                finish();
            }
        }
        // Every other key, and the exiting back press, goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void registerConnectivityReceiver() {
        // Registers at most once; the null check matches unregisterConnectivityReceiver, which
        // clears the field.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private void registerBatteryReceiver() {
        // Receives battery changes for the life of the activity; unregisterBatteryReceiver removes
        // it in onDestroy.
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    // 本应用进程不在前台时返回 true，出错时也返回 true
    public boolean isAppInBackground() {
        // Returns true when a process named after the package exists and is not at foreground
        // importance. If no process matches, it returns false.
        boolean result = true;
        try {
            ActivityManager activityManager = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            boolean success = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName()) && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    success = true;
                }
            }
            result = success;
        } catch (Exception e) {
        }
        return result;
    }

    private void releaseWakeLock() {
        // Releases only a held lock; only then is the field cleared.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        // The lock is created once. It is acquired only if Wi-Fi is available when this runs, so
        // joining Wi-Fi later does not take it.
        if (this.wifiLock == null) {
            WifiManager wim = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            this.wifiLock = wim.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (this.wifiLock != null) {
                this.wifiLock.setReferenceCounted(false);
            }
        }
        if (isWifiConnected() && (this.wifiLock != null)
                && !this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }
    }

    private boolean isWifiConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses availability rather than an actual connection. Returns false when the device
        // reports no Wi-Fi network info.
        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo != null) {
            return mWiFiNetworkInfo.isAvailable();
        }
        return false;
    }
    private void releaseWifiLock() {
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves a row dated today before teardown; deleteOldLogEvents keeps it until the date
        // changes.
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(AppUtils.getDeviceId());
        logEvent.setPhoneVersion(AppUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.phoneBattery);
        logEvent.setAppFlag(AppUtils.getAppFlag());
        logEvent.setAppInfo(AppUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("MainNoX5Activity onDestroy");
        logEvent.setTime(AppUtils.getTime());
        logEvent.setDate(AppUtils.getDate());
        logEvent.save();

        // Child views are removed before destroy, and the static reference keeps pointing at the
        // destroyed view.
        mainWebView.removeAllViews();
        mainWebView.destroy();
        stopService(new Intent(this, Notifiservice.class));
        unregisterConnectivityReceiver();
        unregisterBatteryReceiver();
        // Clearing the handler makes ConnectivityReceiver skip its 2015 post after destruction.
        messageHandler = null;
        btPrintManager.release();
        releaseWakeLock();
        releaseWifiLock();
        soundPool.release();
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the network flag changes when the network returns; a drop also posts the
            // throttled toast when the handler still exists.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtils.isNetworkAvailable(MainNoX5Activity.this)) {
                    networkConnected = false;
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(2015);
                    }
                } else {
                    networkConnected = true;
                }
            }
        }
    }

    private void sendScanResultToWeb(String scanResult) {
        try {
            // URL-encoding turns spaces into "+" and a quote into %27. For example "a b'c" becomes
            // "a+b%27c", so the text cannot end the JavaScript string literal.
            scanResult = URLEncoder.encode(scanResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The page receives the result through appback.setCodeScanValue, with the encoded text
        // first and the stored callback value second.
        String jscode = "javascript:appback.setCodeScanValue('" + scanResult + "','" + scanCallbackParam + "')";
        AppUtils.log("setScanner", jscode);
        mainWebView.loadUrl(jscode);
        Log.d("MainNoX5Activity", scanResult + "/" + scanCallbackParam);
    }

    public static void sendWxBackToWeb(String data) {
        AppUtils.log("wxback", "wxback");
        AppUtils.log("wxback", data);
        // data is placed inside the single-quoted literal as given. This loads a URL into the web
        // view, so it must be called on the UI thread.
        String jscode = "javascript:appback.wxback('" + data + "')";
        mainWebView.loadUrl(jscode);
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("定位未打开");
        builder.setMessage("您需要在系统中打开GPS定位");
        // Uses the same settings screen and request code 0 as the setGps bridge method.
        builder.setPositiveButton("设置", (dialog, which) -> {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(i, 0);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
        });
        builder.create().show();
    }
}
