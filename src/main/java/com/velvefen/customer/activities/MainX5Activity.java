/*
 * Hosts the app's web pages in an X5 WebView, offers them native features through a JavaScript
 * bridge, and keeps the process awake and connected in the background. onCreate has to run
 * initViews first, because it finds both WebViews and the loading dialog. initHandler must also
 * run before the WebViews are configured, because the web clients post integer codes to the shared
 * static messageHandler. The bridge and the clients hand view work to the UI thread, either
 * through that handler or through runOnUiThread. Results from the file chooser and the code
 * scanner come back through onActivityResult, keyed by request codes 5173 and 200. onDestroy
 * releases the locks, receivers, printer and sound pool, and it nulls the handler.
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
import android.content.Context;
import android.content.DialogInterface;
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BluetoothPrinter;
import com.velvefen.customer.btprint.BtPrintManager;
import com.velvefen.customer.jpush.MyReceiver;
import com.velvefen.customer.jpush.PushTopicManager;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.receivers.BatteryReceiver;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.utils.AppMessages;
import com.velvefen.customer.utils.AppStrings;
import com.velvefen.customer.utils.AppUtils;
import com.velvefen.customer.utils.ImageDownloader;
import com.velvefen.customer.utils.NetworkUtils;
import com.velvefen.customer.utils.PrefsUtils;
import com.velvefen.customer.wxapi.WxApiHelper;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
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
import java.util.Set;

import okhttp3.Call;

import org.litepal.LitePal;

public class MainX5Activity extends AppCompatActivity
{
    /**
     * A partial wake lock, created once by acquireWakeLock and held with no timeout until
     * releaseWakeLock runs in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * A Wi-Fi lock, created once and acquired only while Wi-Fi reports itself available; it is
     * released in onDestroy.
     */
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Non-null only while the receiver is registered, so registering twice or unregistering twice
     * does nothing.
     */
    private ConnectivityReceiver networkReceiver = null;

    /**
     * The single-Uri callback stored by the legacy openFileChooser path. It is cleared once a
     * result has been delivered, and it is used only when filePathCallback is null.
     */
    private ValueCallback<Uri> uploadCallback;

    /**
     * The array callback stored by onShowFileChooser. It takes precedence over uploadCallback in
     * onActivityResult and is nulled after every delivery.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Written by ConnectivityReceiver and read by shouldInterceptRequest. It starts true, so no
     * offline toast fires until a connectivity broadcast reports a loss.
     */
    private boolean networkConnected = true;

    private long lastCheckTime = 0;   // 最后一次检查的时间
    private long lastToastTime = 0;   // 最后一次弹Toast的时间

    /**
     * Static so that the static sendWxBackToWeb can reach the page. It is assigned in initViews
     * and destroyed in onDestroy.
     */
    public static WebView mainWebView;

    /**
     * Created and initialised in initViews. The bridge's print and Bluetooth calls use it on the
     * UI thread, and onDestroy releases it.
     */
    private static BtPrintManager printer;

    /**
     * Created in onCreate with WxApiHelper.APP_ID. It carries the WeChat share and mini-program
     * requests sent from the bridge.
     */
    private static IWXAPI wxApi;

    /**
     * Written by printText immediately before each printer.print call, on the same UI-thread
     * runnable.
     */
    public static String printTitle;

    /**
     * Shown as soon as initViews runs. It is dismissed at load progress 40 or 50, when a page
     * finishes, on a load error, or on handler code 20.
     */
    private Dialog loadingDialog;
    /**
     * Plays one stream at a time. soundId is the loaded notify sound, and soundStreamId is the
     * stream most recently started by code 2007, which code 2018 stops.
     */
    private SoundPool soundPool = null;
    private int soundId = 0;
    private int soundStreamId = 0;
    private int retryCount = 0;
    private int errorCount = 0;

    private long lastBackPressTime = 0;    // 最后一次按返回键的时间

    private Context activityContext;

    private ClipboardManager clipboardManager;

    /**
     * Set on the first main-frame load error. While it is set, code 101 reloads the index page,
     * and any further error sends code 404, which restarts at StartActivity.
     */
    private boolean pageLoadFailed = false;

    /**
     * Both come from the launching intent. Type 1 loads adUrl in the main WebView, type 2 opens it
     * with ACTION_VIEW outside the app, and any other value loads the normal index page.
     */
    private String adUrl = "";
    private int adUrlType = 0;

    private BatteryReceiver batteryReceiver;

    /**
     * Used only on Android 4.4.3 and 4.4.4. It lets the pay WebView rewrite a tenpay URL once per
     * weixinPay call, and weixinPay sets it back to true.
     */
    boolean payRedirectPending = true;

    // 微信登录
    private WxApiHelper wxHelper;

    /**
     * A separate WebView from R.id.wv_pay. It loads only what weixinPay sends and intercepts
     * WeChat pay URLs.
     */
    public WebView payWebView;

    /**
     * Stores the id that the page passed to TwodimensionalCodeScan. sendScanResult echoes it back,
     * and a second scan started before the first returns overwrites it.
     */
    private String scanCallbackId = "";

    /**
     * Created on the main thread in initHandler and set to null in onDestroy. The codes it
     * understands are listed in the switch there.
     */
    private static Handler messageHandler;

    /**
     * Regular expressions tested against each finished URL; a null array skips the test.
     */
    private String[] urlPatterns;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // getStringExtra yields null when the extra is absent, and adUrlType then defaults to 0,
        // so the normal index page loads.
        adUrl = getIntent().getStringExtra("adUrl");
        adUrlType = getIntent().getIntExtra("adUrlType", 0);

        requestPermissions();

        /**
         * 初始化极光推送
         */
        JPushInterface.setDebugMode(true);    // 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);            // 初始化 JPush

        // 清除上次的日志
        clearOldLogs();

        // context
        activityContext = this;

        // init views
        initViews();

        // 微信登录
        wxHelper = new WxApiHelper(this);

        // Created with registration off (false). shareToWX and goToMiniProgram use it.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), WxApiHelper.APP_ID, false);

        // 消息处理
        initHandler();

        // 配置WebView
        configureMainWebView();
        // By this point initViews has assigned mainWebView, payWebView and loadingDialog, and
        // initHandler has created messageHandler. The main WebView's client posts to that handler
        // from its first load, so these configure calls cannot move earlier.
        configurePayWebView();

        // 注册网络状态接收器
        registerNetworkReceiver();

        // 注册电池状态接收器
        registerBatteryReceiver();

        // 初始化Cookie同步
        CookieSyncManager.createInstance(this);

        // 保持cpu一直运行，不管屏幕是否黑屏
        acquireWakeLock();

        // 保持Wifi一直开启
        acquireWifiLock();

        // 检查通知是否打开
        if(getSdkInt() >= Build.VERSION_CODES.KITKAT) {
            // Waits one second before checking notification permission. getSdkInt returns 0 when
            // the version string cannot be parsed, which skips the check.
            new Handler().postDelayed(() -> {
                if (!isNotificationEnabled(getApplicationContext())) {
                    showNotificationDialog();
                }
            }, 1000);
        }

        // 请求忽略电池优化
        requestIgnoreBatteryOptimization();

        // 启动加载广告
        if(this.adUrlType == 2) {
            // Type 2 opens the ad link in whatever app handles ACTION_VIEW. The main WebView still
            // loads the index page, because configureMainWebView loads adUrl only for type 1.
            Uri uri = Uri.parse(this.adUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        // The GPS prompt is delayed 500 ms so it comes up after the other startup dialogs and
        // system screens.
        new Handler().postDelayed(() -> checkLocationProvider(), 500);
    }

    /**
     * Runs only on API 23 and later. If the package is not yet exempt from battery optimisation,
     * it opens the system request screen; a failure to start that screen is printed and ignored.
     */
    private void requestIgnoreBatteryOptimization(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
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
     * Deletes every LogEvent row whose date column differs from AppUtils.getDate(), so only rows
     * with the current date survive, including the one onDestroy saves. Any failure is swallowed
     * so startup continues.
     */
    private void clearOldLogs() {
        try {
            // 清除非今天的log
            LitePal.deleteAll(LogEvent.class, "date != ?", AppUtils.getDate());
        } catch (Exception e) {

        }
    }

    private void checkLocationProvider() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        assert locationManager != null;

        // The dialog appears only when the GPS provider is off. Its settings button uses request
        // code 0, which onActivityResult does not handle.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDialog();
        }

        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Requests the camera, storage and location groups at runtime. No callbacks are attached, so
     * the outcome is not acted on here.
     */
    private void requestPermissions() {
        AndPermission.with(this).runtime().permission(
                Permission.Group.CAMERA,
                Permission.Group.STORAGE,
                Permission.Group.LOCATION)
                .start();
    }


    /**
     * 获取SDK
     */
    private int getSdkInt() {
        // Falls back to 0 when Build.VERSION.SDK cannot be parsed, which makes the KITKAT test in
        // onCreate fail and skips the notification prompt.
        int iSdkVer = 0;
        try {
            iSdkVer = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return iSdkVer;
    }

    /**
     * Uses reflection to read the value of AppOpsManager.OP_POST_NOTIFICATION and pass it, with
     * this app's uid and package, to checkOpNoThrow. It returns true only for MODE_ALLOWED. Any
     * reflection failure prints and returns false, which makes onCreate show the notification
     * dialog.
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();

        int uid = appInfo.uid;
        Class appOpsClass;

        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE,Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // OP_POST_NOTIFICATION is a static field, so Field.get ignores its argument and
            // returns the constant.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return  (int)checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;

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
        return false;
    }

    /**
     * The settings button opens the app's system details page; cancelling simply closes the
     * dialog.
     */
    private void showNotificationDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");

        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppNotificationSettings();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.create().show();
    }

    /**
     * 打开应用详情设置页
     *
     */
    private void openAppNotificationSettings() {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK starts the settings page in its own task. The package URI is
        // built with Uri.fromParts, so it takes the "package:<name>" form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Tagged with the class's canonical name. Because it is not reference counted, the
            // single acquire here is undone by the single release in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());

            if(wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 5173 comes from both file-chooser paths and code 200 from the scanner. The location
        // settings screens use code 0 and fall through untouched.
        if(requestCode == 5173) {
            if(uploadCallback == null && filePathCallback == null) return;

            // A cancelled pick or an empty intent yields null, which still completes a pending
            // legacy upload request.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            if (filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else if(uploadCallback != null){
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
        }

        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                // Only RESULT_OK reaches the page; a cancelled scan sends nothing back, and
                // scanCallbackId keeps its old value.
                sendScanResult(intent.getStringExtra("scan_result"));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 5173 || filePathCallback == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    ClipData.Item item = clipData.getItemAt(index);
                    results[index] = item.getUri();
                }
            }

            if (dataString != null)
                results = new Uri[] { Uri.parse(dataString) };
        }

        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    /**
     * 初始化消息处理方法
     */
    private void initHandler()
    {
        // One stream, on the music stream. The notify sound is loaded once here, and its id is
        // reused by every code 2007.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.notify, 1);
        // Built on the main thread during onCreate, so every message below runs on the UI thread.
        // Bridge methods and web-client callbacks post codes here instead of touching views
        // themselves.
        messageHandler = new Handler(new Handler.Callback()
        {
            public boolean handleMessage(Message message)
            {
                switch (message.what)
                {
                    // Code 101 is sent after the first load error. With no network it shows the
                    // offline toast. With a network and pageLoadFailed set, it clears history and
                    // loads the http index page.
                    case 101:
                        if (!NetworkUtils.isNetworkAvailable(MainX5Activity.this)) {
                            showBackgroundToast();
                        } else if (pageLoadFailed) { //if true then the web page is not loaded previous ,so load it
                            mainWebView.clearHistory();
                            mainWebView.loadUrl((String) getResources().getText(R.string.url_index_http));
                        }
                        break;

                    // Code 2015 is sent by the connectivity receiver and by intercepted requests
                    // while offline; showBackgroundToast throttles how often the toast appears.
                    case 2015:
                        showBackgroundToast();
                        break;

                    // Code 400 and code 99 (sent by onPageStarted) do nothing; 99 reaches the
                    // default branch.
                    case 400:
                        break;

                    case 200341:
                        Toast.makeText(MainX5Activity.this, AppMessages.ERROR_TIP, Toast.LENGTH_LONG).show();
                        break;

                    case 2007:
                        // arg2 is the priority and arg1 the loop count: -1 loops until code 2018,
                        // and n plays n + 1 times. The bridge sends priority 5.
                        soundStreamId = soundPool.play(soundId, 1, 1, message.arg2, message.arg1, 1);
                        break;
                    case 2018:
                        // Stops only the stream started most recently by code 2007.
                        soundPool.stop(soundStreamId);
                        break;
                    case 2004:
                        // Posts a fixed notification with id 2004 built from R.string.notice_text;
                        // code 2017 cancels that same id.
                        NotificationManagerCompat.from(MainX5Activity.this).notify(2004,
                                Notifiservice.notification(MainX5Activity.this, R.string.notice_text).setAutoCancel(true).build());
                        break;
                    case 2017:
                        NotificationManagerCompat.from(MainX5Activity.this).cancel(2004);
                        break;
                    case 20:
                        loadingDialog.dismiss();
                        break;

                    case 404:
                        returnToStartActivity();
                        break;

                    case 200336:
                        Toast.makeText(MainX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well; it does
                // nothing here.
                return false;
            }
        });
    }

    private void returnToStartActivity() {
        Intent intent = new Intent(MainX5Activity.this, StartActivity.class);
        // The ismainreset extra goes to StartActivity. finish() then ends this activity, so its
        // onDestroy teardown runs.
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        finish();
    }


    /*
     * 距上次检查超过3秒时，若应用在前台或距上次提示已超过10分钟，则弹Toast提醒
     */
    private void showBackgroundToast() {
        // Does nothing within 2999 ms of the previous check. Otherwise it toasts when the app is
        // in the foreground, and in any state once 10 minutes have passed since the last forced
        // toast. Because lastToastTime starts at 0, the first qualifying call always toasts. A
        // background call 5 s later is silent, while a foreground call 5 s later toasts.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastCheckTime) > 2999) {
            boolean doToast = !isAppInBackground();
            if ((currentTime - lastToastTime) > (10 * 60 * 1000)) {
                lastToastTime = currentTime;
                doToast = true;
            }
            lastCheckTime = currentTime;
            if (doToast)
                Toast.makeText(this, AppStrings.NETWORK_ERROR_TIP,
                    Toast.LENGTH_LONG).show();
        }
    }


    /*
     * 初始化Views
     */
    private void initViews()
    {
        // 启动服务
        startService(new Intent(this, Notifiservice.class));

        // 初始化剪贴板
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // The Bluetooth print manager is created here, before any bridge call can reach printText
        // or startBa.
        printer = new BtPrintManager(this);
        printer.init();

        // 加载进度对话框
        loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.mydialog);
        // The dialog cannot be dismissed by touching outside it; only the load callbacks and code
        // 20 close it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        // WebView
        mainWebView = findViewById(R.id.web_view);
        payWebView = findViewById(R.id.wv_pay);

        // 关闭声音
        mainWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A touch on the page first stops a playing push-alert player and consumes that
                // touch, so the page does not receive it.
                if(MyReceiver.mediaPlayer != null && MyReceiver.mediaPlayer.isPlaying()) {
                    MyReceiver.mediaPlayer.stop();
                    return true;
                }
                return false;
            }
        });

        // 设置状态栏
        try {
            // Restores the colour last saved by setStatusBarColor. A missing or unparsable value
            // throws, the exception is caught, and the default bar colour stays.
            StatusBarUtil.setColor(this, Color.parseColor(PrefsUtils.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Logs the X5 extension object, which shows whether the X5 core is in use for this
        // WebView.
        AppUtils.log("X5", mainWebView.getX5WebViewExtension() + "");
    }

    private void configurePayWebView()
    {
        WebSettings webSettings = payWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        // Appends the same marker that the main WebView adds, so pages loaded here see the app's
        // user-agent suffix.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID");
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // On pre-KitKat engines, removes JavaScript objects that may be registered under these
        // names.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (mainWebView != null) {
                payWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                payWebView.removeJavascriptInterface("accessibility");
                payWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        payWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Url", url);

                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(MainX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;

                } else {
                    // 拦截微信支付页面
                    if(url.contains("wx.tenpay.com")) {
                        String pay_url = getString(R.string.pay_url);

                        // On 4.4.3 and 4.4.4, loads a small script page with pay_url as its base,
                        // and the script then navigates to the tenpay URL with redirect_url
                        // appended. The flag is cleared, so when that navigation comes back
                        // through this method it is not rewritten again.
                        if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                            if(payRedirectPending) {
                                view.loadDataWithBaseURL(pay_url, "<script>window.location.href=\"" + url + "&redirect_url=" + pay_url + "\";</script>", "text/html", "utf-8",null);
                                payRedirectPending = false;
                            }
                        } else {
                            // 非4.4.3及4.4.4版本添加referer
                            HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
                            extraHeaders.put("Referer", pay_url);
                            // Elsewhere, loads the tenpay URL with redirect_url appended and a
                            // Referer header of pay_url. For example, "...?id=1" becomes
                            // "...?id=1&redirect_url=" followed by pay_url.
                            view.loadUrl(url + "&redirect_url=" + pay_url, extraHeaders);
                            return true;
                        }
                    }
                    return false;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload delegates to the string version so both engine paths
                // share the same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches the view to a hardware layer once a pay page has finished loading.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
                super.onReceivedError(view, errCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    return;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
                req.isForMainFrame();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时拒绝加载
                handler.cancel();
            }
        });
    }

    /**
     * 配置WebView
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface" })
    private void configureMainWebView()
    {
        // 去掉边缘渐变
        mainWebView.setFadingEdgeLength(0);
        WebSettings webSettings = mainWebView.getSettings();
        // 是否允许加载js
        webSettings.setJavaScriptEnabled(true);
        // 是否允许记住密码
        webSettings.setSavePassword(false);
        // 是否允许弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 数据本地缓存
        webSettings.setDatabaseEnabled(true);
        // 字体
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // 地理位置
        webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        // 启用内置缓存机制
        webSettings.setAppCacheEnabled(true);
        // 缓存模式：不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 是否允许访问文件
        webSettings.setAllowFileAccess(true);
        // 启用dom缓存
        webSettings.setDomStorageEnabled(true);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSaveFormData(false);

        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID");

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (mainWebView != null) {
                mainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                mainWebView.removeJavascriptInterface("accessibility");
                mainWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Enables remote debugging of system WebView contents only when the app is built
            // debuggable.
            android.webkit.WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        mainWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // 设置滚动条相关
        mainWebView.setVerticalFadingEdgeEnabled(true);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setHorizontalScrollBarEnabled(false);

        // 添加JS接口
        mainWebView.addJavascriptInterface(new JsBridge(this), "lingdian");

        // Type 1 opens the ad link in place of the index page; the chrome and view clients are set
        // right after the load starts.
        if(adUrlType == 1) { //打开url
            mainWebView.loadUrl(adUrl);
        } else {
            // 加载Url
            mainWebView.loadUrl((String) getResources().getText(R.string.url_index));
        }
        mainWebView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The dialog closes at exactly 40 or 50. Progress that skips both values leaves it
                // to onPageFinished or onReceivedError.
                if (newProgress == 40) {
                    loadingDialog.dismiss();
                }

                if(newProgress == 50) {
                    loadingDialog.dismiss();
                }

                super.onProgressChanged(view, newProgress);
            }

            /**
             * js上传文件
             */
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                // The legacy upload hook, called by the engine under this name. It stores the
                // single-Uri callback and opens a chooser for any type with request code 5173.
                uploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), 5173);
            }

            /**
             * <input type="file" id="file" accept="image/*"/>
             */
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The accept types in fileChooserParams are not consulted; the chooser always
                // allows any type. Returning true tells the engine that the callback will be
                // answered.
                MainX5Activity.this.filePathCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                startActivityForResult(Intent.createChooser(intent, "File Browser"), 5173);
                return true;
            }

            @SuppressLint("NewApi")
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Replaces the page's alert with a native dialog. OK confirms and Back cancels, so
                // the script is always released. Returning true means the engine shows no dialog
                // of its own.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(AppStrings.DIALOG_TITLE).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            @SuppressLint("NewApi")
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                // OK maps to a true result in the page script, while the neutral button and Back
                // both map to false.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(AppStrings.DIALOG_TITLE).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                        dialog.dismiss();
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon)
            {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,GeolocationPermissionsCallback callback) {
                // Grants geolocation to any requesting origin without asking, and does not retain
                // the grant (retain is false).
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        });

        mainWebView.setWebViewClient(new WebViewClient() {

            // 处理请求
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Called for every resource request. While offline each request posts code 2015,
                // which showBackgroundToast throttles. Returning null lets the engine load the
                // resource normally.
                if(!networkConnected) messageHandler.sendEmptyMessage(2015);

                return null;
            }

            // 页面开始加载执行
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                messageHandler.sendEmptyMessage(99);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // 拨打电话
                AppUtils.log("shouldOverrideUrlLoading", url);
                // Opens the dialer with the number rather than placing a call. A missing dialer is
                // ignored, and the link still counts as handled.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                    return true;
                }

                // 发送短信
                if (url.startsWith("sms:")) {
                    // For "sms:123?body=hi" the phone is "123" and the body is "hi"; the body is
                    // everything after the first "=". Any exception, such as "body" appearing
                    // without a "?", falls through to the generic handling below.
                    try {
                        String phone;
                        String body;

                        Intent intent = new Intent( Intent.ACTION_VIEW );
                        if(url.contains("body")) {
                            phone = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            body = url.substring(url.indexOf("=") + 1);
                            intent.setData( Uri.parse( "smsto:" + phone ) );
                            intent.putExtra( "sms_body", body);
                        } else {
                            phone = url.substring(url.indexOf(":") +1 );
                            intent.setData( Uri.parse( "smsto:" + phone ) );
                        }

                        startActivity(intent);
                        return true;
                    } catch (Exception e) {

                    }
                }

                // 只有本应用的网页留在页面内，其他网页交给浏览器，不能调用 lingdian 接口
                String host = Uri.parse(url).getHost();
                // The "http" prefix also covers https. Only hosts equal to those of url_index or
                // url_index_http stay in the WebView. Every other URL goes to ACTION_VIEW and
                // falls back to the WebView only if no app can take it.
                if ((url.startsWith("http") || url.startsWith("https"))
                        && (Uri.parse(getString(R.string.url_index)).getHost().equals(host)
                        || Uri.parse(getString(R.string.url_index_http)).getHost().equals(host))) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    // 其他协议和网页交给系统处理
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the loading dialog and syncs cookies before the history check.
                loadingDialog.dismiss();
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);

                // String.matches needs the whole lower-cased URL to fit a pattern, not just part
                // of it. The first match clears history, so Back cannot return past that page.
                if(urlPatterns != null) {
                    for (String urlPattern: urlPatterns) {
                        if(url.toLowerCase().matches(urlPattern)) {
                            mainWebView.clearHistory();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the first error triggers the code 101 reload. Because pageLoadFailed stays
                // set, any later error blanks the view and sends code 404 back to StartActivity.
                if (!pageLoadFailed) {
                    pageLoadFailed = true;
                    view.stopLoading();
                    view.clearView();

                    // 通知检查网络并重新加载
                    messageHandler.sendEmptyMessage(101);
                } else { //the second try to load page failed
                    view.stopLoading();
                    view.clearView();
                    messageHandler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes to the previous page while history exists. With no history, the first press
        // shows a toast, and a second press within 2000 ms finishes the activity. For example,
        // presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s show the toast twice.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();// 返回前一个页面
                return true;
            } else {
                if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public class JsBridge {

        Context context = null;

        JsBridge(Context context) {
            this.context = context;
        }

        // 微信支付
        @JavascriptInterface
        public void weixinPay(String url) {
            // Re-arms the single rewrite for older Android releases, then loads the payment URL in
            // the pay WebView on the UI thread.
            payRedirectPending = true;
            AppUtils.log("weixinPay", url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payWebView.loadUrl(url);
                }
            });
        }

        // 微信登录
        @JavascriptInterface
        public void weiXinLogin() {
            AppUtils.log("weiXinLogin", "weiXinLogin");
            wxHelper.login();
        }

        // 是否安装了微信app
        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            AppUtils.log("isWeiXinAppInstalled", "isWeiXinAppInstalled");
            return wxHelper.isWXAppInstalled();
        }

        // 连接的蓝牙打印机
        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            // Returns an empty string when no printer is connected or no instance exists.
            String ret = "";
            if(BluetoothPrinter.isConnected()) {
                BluetoothPrinter printer = BluetoothPrinter.getInstance();
                if(printer != null) ret = printer.getDeviceName();
            }
            return ret;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // Loop count -1 maps to arg1 -1, which loops until stopSound.
            playSound(null, -1);
        }

        @JavascriptInterface
        public void playSound(String url, int loopCount) {
            Message message = Message.obtain();
            message.what = 2007;
            // A count of 0 or less loops forever; a count n above zero becomes n - 1 repeats. For
            // example, 3 becomes arg1 2, and SoundPool plays the sound 3 times.
            if (loopCount <= 0) {
                message.arg1 = -1;
            } else {
                message.arg1 = loopCount - 1;
            }
            message.arg2 = 5;
            messageHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void stopSound() {
            messageHandler.sendEmptyMessage(2018);
        }

        @JavascriptInterface
        public void sendNotify(String title, String content, String tag, long interval, boolean autoCancel) {
            Message msg = Message.obtain();
            // Posts code 2004, which shows the fixed notice notification.
            msg.what = 2004;
            messageHandler.sendMessage(msg);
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
        public void printText(final String content, final String title) {
            Log.e("dayincontent", String.valueOf(content));
            // A null content is ignored. The title and the print call share one UI-thread
            // runnable, so the printer always sees the matching title.
            if(content != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        printTitle = title;
                        printer.print(content, 0);
                    }
                });
            }
        }

        @JavascriptInterface
        public void startBa() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printer.startBluetooth();
                }
            });
        }

        @JavascriptInterface
        public String oemCode() {
            return MyApplication.getInstance().getString(R.string.oem);
        }

        // 取消推送
        @JavascriptInterface
        public void unsubscribeTopics(String[] topics) {
            AppUtils.log("Topics", "unsubscribeTopics");
            PushTopicManager.PushTopicRequest request = new PushTopicManager.PushTopicRequest();
            // Builds a non-alias request with action 4 and hands it to PushTopicManager, then
            // clears the stored topics.
            request.action = 4;
            request.isAliasAction = false;
            PushTopicManager.getInstance().handleAction(MyApplication.getInstance(), 100, request);
            PrefsUtils.clearTopics();
        }

        // 设置推送
        @JavascriptInterface
        public void subscribeTopics(String[] topicList, String mobile ) {
            AppUtils.log("Topics", "subscribeTopics");

            // A null list returns before anything is stored.
            if(topicList == null) return;

            Set<String> set_topics = new HashSet<>();

            // Stores the Arrays.toString form, so ["a","b"] is saved as "[a, b]" both in
            // preferences and in MyApplication.topics.
            PrefsUtils.putString("topics", Arrays.toString(topicList));
            MyApplication.topics = Arrays.toString(topicList);

            PrefsUtils.putString("userTel", mobile);
            MyApplication.userTel = mobile;

            // The HashSet collapses duplicate topic names before the action 2 request is built.
            Collections.addAll(set_topics, topicList);

            AppUtils.log("Topics", String.valueOf(set_topics));

            PushTopicManager.PushTopicRequest request = new PushTopicManager.PushTopicRequest();
            request.action = 2;
            request.topics = set_topics;
            request.isAliasAction = false;
            PushTopicManager.getInstance().handleAction(MyApplication.getInstance(), 100, request);
        }

        // 复制到剪贴板
        @JavascriptInterface
        public void cutText(String text) {
            clipboardManager.setText(text);
            // The toast appears only if the clipboard reports text after the write.
            if (clipboardManager.hasText()) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        // 打开push设置界面
        @JavascriptInterface
        public void presentPushSettingVC(String[] topicList) {
            Intent intent = new Intent(MainX5Activity.this, PushSettingActivity.class);
            intent.putExtra("topics", topicList);
            startActivity(intent);
        }

        // 扫描二维码
        @JavascriptInterface
        public void TwodimensionalCodeScan(String callbackId) {
            // The id is kept until the scanner returns through request code 200, and
            // sendScanResult then passes it back to the page.
            scanCallbackId = callbackId;
            Intent intent = new Intent(MainX5Activity.this, CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, 200);
        }

        // 打开系统浏览器
        @JavascriptInterface
        public void tuneUpBrowser(String url){
            // A null URL is ignored; anything else goes to whatever app handles ACTION_VIEW.
            if(url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        // 下载图片
        @JavascriptInterface
        public void imageDownload(String imageUrl) {
            Log.d("MainX5Activity", imageUrl);
            ImageDownloader downloader = new ImageDownloader(context, imageUrl);
            downloader.download();
        }

        // 状态栏
        @JavascriptInterface
        public void setStatusBarColor(String color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The colour is saved only after it parses and is applied, so an invalid
                    // string leaves the earlier saved colour for initViews to restore.
                    try {
                        StatusBarUtil.setColor(MainX5Activity.this, Color.parseColor(color), 0);
                        PrefsUtils.putString("status_bar_color", color);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        // 微信分享
        @JavascriptInterface
        public void shareToWX(String url, String title, String desc, String imgUrl, int type) {
            Log.d("shareToWX", url + "\t"+ title + "\t" + desc +"\t" + imgUrl + "\t" + String.valueOf(type));
            runOnUiThread(() -> {
                // Glide loads the thumbnail on the UI thread. If the load fails, onResourceReady
                // never runs and nothing is shared.
                Glide.with(MainX5Activity.this)
                        .load(imgUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bm, GlideAnimation<? super Bitmap> glideAnimation) {

                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到output中
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                int options = 80;
                                // 循环判断如果压缩后图片是否大于32 kb,大于继续压缩
                                while (output.toByteArray().length / 1024 > 32 && options >= 0) {
                                    output.reset();// 重置output即清空output
                                    bm.compress(Bitmap.CompressFormat.JPEG, options, output);// 这里压缩options%，把压缩后的数据存放到output中
                                    options -= 10;// 每次都减少10
                                }

                                ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
                                // Decodes the compressed bytes back into a bitmap, so the
                                // thumbnail carries the reduced quality.
                                bm = BitmapFactory.decodeStream(input, null, null);

                                WXWebpageObject webObj = new WXWebpageObject();
                                webObj.webpageUrl = url;

                                final WXMediaMessage msg = new WXMediaMessage(webObj);
                                msg.title = title;
                                msg.description = desc;
                                msg.setThumbImage(bm);

                                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = "wxShare";
                                req.message = msg;
                                // The type argument is passed straight through as the WeChat share
                                // scene.
                                req.scene = type;

                                wxApi.sendReq(req);

                                // The decoded thumbnail is recycled only after sendReq has been
                                // called with it.
                                if (bm != null && !bm.isRecycled()) bm.recycle();
                            }
                        });
            });
        }

        // 进入微信小程序
        @JavascriptInterface
        public void goToMiniProgram(String userName, String path, int miniprogramType){
            // Passes the page's name, path and mini-program type straight into a WeChat launch
            // request.
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            req.miniprogramType = miniprogramType;
            wxApi.sendReq(req);
        }

        @JavascriptInterface
        public void setAdParam(String img_url, int ad_time, int ad_type, String url) {
            AppUtils.log("setAdParam", img_url + "\n" + ad_time + "\n" + ad_type + "\n" + url);
            // Stores the ad settings that StartActivity-side code can read on the next launch.
            PrefsUtils.putString("adUrl", url);
            PrefsUtils.putInt("adTime", ad_time);
            PrefsUtils.putInt("adUrlType", ad_type);

            // An empty image URL clears the saved image URL. Otherwise the image is downloaded to
            // ad.jpg in the files directory, and its URL is saved only after a successful
            // download, so a failure keeps the previous value.
            if(TextUtils.isEmpty(img_url)) {
                PrefsUtils.putString("adImgUrl", "");
            } else {
                runOnUiThread(() -> {
                    OkHttpUtils
                            .get()
                            .url(img_url)
                            .build()
                            .execute(new FileCallBack(getFilesDir().toString(), "ad.jpg") {
                                @Override
                                public void onError(Call call, Exception e, int id) {

                                }

                                @Override
                                public void onResponse(File response, int id) {
                                    onDownloaded(response, id);
                                }

                                public void onDownloaded(File response, int id) {
                                    PrefsUtils.putString("adImgUrl", img_url);
                                }
                            });
                });
            }
        }

        @JavascriptInterface
        public void setGps() {
            // Opens location settings with request code 0, which onActivityResult ignores.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity change updates networkConnected. A loss also posts code 2015,
            // unless onDestroy has already nulled the handler.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtils.isNetworkAvailable(MainX5Activity.this)) {
                    networkConnected = false;
                    if(messageHandler != null) messageHandler.sendEmptyMessage(2015);
                } else {
                    networkConnected = true;
                }
            }
        }
    }

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so BatteryReceiver receives the current battery state as
     * soon as it is registered.
     */
    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    private void unregisterBatteryReceiver() {
        if(batteryReceiver != null)
            unregisterReceiver(batteryReceiver);
    }

    /**
     * @return true: 本应用进程不在前台（或查询出错）; false: 本应用进程在前台或未找到
     */
    public boolean isAppInBackground() {
        // Checks every running process named after the package; any one whose importance is not
        // IMPORTANCE_FOREGROUND makes the result true. Any exception, including a null process
        // list, also returns true.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();

            boolean isAppInBackground = false;
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                if (processInfo.processName.equals(getPackageName())) {
                    if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isAppInBackground = true;
                    }
                }
            }
            return isAppInBackground;
        } catch (Exception e) {
            return true;
        }
    }

    /*
     * 释放CPU锁
     */
    private void releaseWakeLock() {
        // Releases only a lock that is actually held and then drops it, so a second call does
        // nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Tagged with the class's canonical name plus "wifiLock". It is not reference counted,
            // so a single release frees it.
            wifiLock = wifiManager.createWifiLock(getClass().getCanonicalName() + "wifiLock");

            if(wifiLock != null) {
                wifiLock.setReferenceCounted(false);
            }
        }

        // Acquires the lock only when Wi-Fi reports itself available and the lock is not already
        // held.
        if(isWifiConnected() && wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns info.isAvailable() for the Wi-Fi network, or false when the system has no Wi-Fi
        // information.
        NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(info != null) {
            return info.isAvailable();
        }

        return false;
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saves a LogEvent stamped with the current date, which clearOldLogs keeps only if the
        // next start happens on the same date.
        LogEvent event = new LogEvent();
        event.setDeviceId(AppUtils.getDeviceId());
        event.setPhoneVersion(AppUtils.getPhoneVersion());
        event.setPhoneBattery(MyApplication.phoneBattery);
        event.setAppFlag(AppUtils.getAppFlag());
        event.setAppInfo(AppUtils.getAppInfo());
        event.setUserTel(MyApplication.userTel);
        event.setTopics(MyApplication.topics);
        event.setEvent("MainX5Activity onDestroy");
        event.setTime(AppUtils.getTime());
        event.setDate(AppUtils.getDate());
        event.save();

        // Child views are removed before the WebView is destroyed.
        mainWebView.removeAllViews();
        mainWebView.destroy();

        stopService(new Intent(this, Notifiservice.class));
        unregisterNetworkReceiver();
        unregisterBatteryReceiver();
        // Nulling the handler stops ConnectivityReceiver from posting after teardown; the
        // receivers are unregistered just before.
        messageHandler = null;
        printer.release();
        releaseWakeLock();
        releaseWifiLock();
        soundPool.release();
    }

    /*
     * 扫描条码回调
     */
    private void sendScanResult(String scanResult) {

        try {
            // URL-encodes the value so that quotes and spaces cannot end the JavaScript string
            // early. For example, "a b'c" becomes "a+b%27c", and the page receives it still
            // encoded.
            scanResult = URLEncoder.encode(scanResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Calls appback.setCodeScanValue in the page with the encoded value and the stored
        // callback id.
        String url = String.format("javascript:appback.setCodeScanValue('%s','%s')", scanResult, scanCallbackId);
        AppUtils.log("setScanner", url);
        mainWebView.loadUrl(url);

        Log.d("MainX5Activity", scanResult + "/" + scanCallbackId);
    }

    public static void sendWxBackToWeb(String str) {
        AppUtils.log("wxback", "wxback");
        AppUtils.log("wxback", str);
        // Inserts the string between single quotes and calls appback.wxback through the static
        // WebView. As with any WebView call, it must run on the UI thread.
        String url = String.format("javascript:appback.wxback('%s')", str);
        mainWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the X5 extension on every resume, as initViews does at start.
        AppUtils.log("X5", mainWebView.getX5WebViewExtension() + "");
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("定位未打开");
        builder.setMessage("您需要在系统中打开GPS定位");

        // Opens location settings with request code 0, which onActivityResult ignores.
        builder.setPositiveButton("设置", (dialogInterface, i) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        });
        builder.setNegativeButton("取消", (dialogInterface, i) -> {});

        builder.create().show();
    }
}
