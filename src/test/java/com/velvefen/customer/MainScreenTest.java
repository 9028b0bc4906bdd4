/*
 * Each case opens the screen class under test with Robolectric and takes its page as a system
 * WebView and the "lingdian" interface object as the bridge. It then drives the screen by calling
 * bridge methods reflectively or by calling the page's WebViewClient and WebChromeClient directly.
 * Effects are read back through shadows: loaded URLs, started intents, toasts, dialogs,
 * notifications, preferences and the JPush tag store. A controller is kept for every opened
 * activity so teardown can destroy them all. A local HTTP server, when a case starts one, serves
 * image bytes.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.activities.PushSettingActivity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BluetoothPrinter;
import com.velvefen.customer.jpush.MyReceiver;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.utils.AppStrings;
import com.velvefen.customer.utils.PrefsUtils;
import com.velvefen.customer.wxapi.WXEntryActivity;
import com.velvefen.customer.wxapi.WxApiHelper;
import com.yanzhenjie.permission.PermissionActivity;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The jobs both main screens offer, each run on both screens; the page's calls go through the lingdian bridge. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {MainScreenTest.StopRecordingSoundPool.class, MainScreenTest.DebugRecordingWebView.class})
public class MainScreenTest {

    // Each case runs once for each screen, and the name shows the class in reports.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{MainNoX5Activity.class}, new Object[]{MainX5Activity.class});
    }

    private final Class<? extends Activity> screen;
    // Every controller that open builds, so that close can tear all of them down.
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private Application app;
    private Activity activity;
    // Page and bridge of the most recently opened screen; open overwrites both.
    private WebView page;
    private Object bridge;
    // Set only by serve; null means there is no server to stop.
    private HttpServer server;

    public MainScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        // one screen runs in a process: forget the other's page, kept in a static field from an earlier test
        MainNoX5Activity.mainWebView = null;
        MainX5Activity.mainWebView = null;
        app = RuntimeEnvironment.getApplication();
        // open also sets page and bridge, so every case starts with both ready.
        activity = open(new Intent(app, screen));
    }

    @After
    public void close() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Pauses, stops and destroys each opened screen in lifecycle order.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }

    // setup takes the activity through create, start and resume. The page is then read from the
    // screen's static mainWebView, so the screen must have set it by that point.
    private Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        page = systemView(screen.getField("mainWebView").get(null));
        // Null if the screen registered no interface under that name.
        bridge = shadowOf(page).getJavascriptInterface("lingdian");
        return controller.get();
    }

    // the X5 view wraps the system WebView when no X5 core is installed
    private static WebView systemView(Object view) {
        return view instanceof WebView ? (WebView) view : (WebView) ((com.tencent.smtt.sdk.WebView) view).getView();
    }

    // Picks the first public method with this name and argument count, so overloads of the same
    // length are not told apart. Reflection unboxes values, e.g. 3 into an int parameter.
    // Main-looper tasks that the call posted are run before it returns.
    private Object call(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Object result = method.invoke(bridge, args);
                idle();
                return result;
            }
        }
        // Thrown for an unknown name or a wrong argument count.
        throw new NoSuchMethodException(name);
    }

    private Object field(String name) throws Exception {
        // Looked up on the screen class itself, so a field inherited from a parent class is not
        // found.
        Field field = screen.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls up to 500 times, 10 ms apart, which is about 5 s, idling the main looper each time so
    // toasts posted from worker threads appear. The final assert fails the case on timeout.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String loaded() {
        // Last URL given to loadUrl on the current page.
        return shadowOf(page).getLastLoadedUrl();
    }

    private Intent lastStarted() {
        // Pops one recorded start from the application's queue, or returns null when the queue is
        // empty.
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowActivity.IntentForResult lastStartedForResult() {
        // Does the same for starts made with startActivityForResult on the current screen.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the returned base URL carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.jpg");
            // Only /image.jpg exists: it returns 200 with the body length, while other paths
            // return 404 with -1, meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Set<String> pushTags() {
        // Tags as held under "tags" in the "jpush" preferences file; null when none are stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("jpush", Context.MODE_PRIVATE).getStringSet("tags", null);
    }

    private static List<String> alertTitles() {
        List<String> titles = new ArrayList<>();
        // Collects only the titles of alert dialogs and skips other dialog types.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }

    // 1
    @Test
    public void startOpensMainScreenLoadingTheIndex() throws Exception {
        // On open the page loads the url_index resource and the latest dialog is showing.
        assertEquals(app.getString(R.string.url_index), loaded());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(bridge);
        Activity asking = null;
        // Drains every recorded start. The permission screen is among them and is built so that
        // its request can be read. If it is not found, asking stays null and the next step fails.
        for (Intent started = lastStarted(); started != null; started = lastStarted()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
                asking = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
            }
        }
        List<String> asked = Arrays.asList(shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        // The foreground service is started on open.
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // false rather than null shows that the screen called the debugging switch and turned
        // debugging off.
        assertEquals(false, DebugRecordingWebView.debugging);

        // Under Robolectric X5 can't load, so the launcher picks the plain screen.
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainNoX5Activity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Implements(WebView.class)
    public static class DebugRecordingWebView extends ShadowWebView {
        /**
         * Last value passed to setWebContentsDebuggingEnabled; null until it is called.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    // 2
    @Test
    public void loadFailureRetriesOverHttpThenGoesBackToTheLauncher() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // On the first error the page is reloaded from url_index_http.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", loaded());
        idle();
        assertEquals(app.getString(R.string.url_index_http), loaded());

        // A second error on that address makes the screen start StartActivity with ismainreset
        // set, which skips the ad, and finish itself.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", loaded());
        idle();
        Intent back = lastStarted();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("ismainreset", false));
        assertTrue(activity.isFinishing());
    }

    // 3
    @Test
    public void linksDialTextOpenTheirAppOrStayInThePage() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // tel: links are handled (true) by opening the dialer with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:10086"));
        Intent dial = lastStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // sms: links become smsto:, with a body query moved into the sms_body extra.
        // "sms:10086?body=hello" gives "smsto:10086" plus "hello"; without a query only the scheme
        // changes.
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:10086?body=hello"));
        Intent sms = lastStarted();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:10010"));
        assertEquals("smsto:10010", lastStarted().getDataString());

        // Other app schemes are opened by an intent carrying the URI.
        assertTrue(client.shouldOverrideUrlLoading(page, "alipays://platformapi/startapp"));
        assertEquals("alipays://platformapi/startapp", lastStarted().getDataString());
        // The local http address stays in the page (false), while the https link to another host
        // is handed to an outside app.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:8080/order"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/news"));
        assertEquals("https://www.example.com/news", lastStarted().getDataString());
    }

    // 4
    @Test
    public void alertAndConfirmBecomeDialogsThatAnswerThePage() {
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // The alert becomes a dialog with the same message. Pressing its positive button answers
        // true through the JsResult receiver.
        assertTrue(chrome.onJsAlert(page, loaded(), "已保存", new JsResult(r -> confirmed[0] = r.getResult())));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已保存", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);

        JsResult answer = new JsResult(r -> { });
        // The confirm dialog's neutral button cancels the answer rather than confirming it.
        assertTrue(chrome.onJsConfirm(page, loaded(), "确定删除？", answer));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(answer).wasCancelled());
    }

    // 5
    @Test
    public void fileChooserGetsThePickedFileOrNothingWhenCancelled() {
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        chrome.onShowFileChooser(page, picked::add, null);
        // The chooser is started for result with request code 5173.
        ShadowActivity.IntentForResult chooser = lastStartedForResult();
        assertEquals(5173, chooser.requestCode);
        Uri file = Uri.parse("content://media/external/images/1");
        // An OK result hands the callback a one-element array holding the picked URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));

        chrome.onShowFileChooser(page, picked::add, null);
        // A cancelled pick still calls back, with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(lastStartedForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    // 6
    @Test
    public void geolocationPromptIsGranted() {
        boolean[] granted = new boolean[1];
        // The prompt is answered with allow set to true without asking the user.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080",
                (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
    }

    // 7
    @Test
    public void backGoesBackInThePageThenASecondPressQuits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history present, back goes back one page and the key is consumed.
        shadowOf(page).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        shadowOf(page).setCanGoBack(false);
        // Without history the first press only shows a toast, and the next press finishes the
        // screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    // 8
    @Test
    public void networkLossShowsTheNoticeAndBatteryLevelIsRecorded() {
        // With no active network, a connectivity broadcast produces the network tip toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(AppStrings.NETWORK_ERROR_TIP, ShadowToast.getTextOfLatestToast());

        // A level of 21 on a scale of 50 is recorded as 42 percent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals(42, MyApplication.phoneBattery);
    }

    // 9
    @Test
    public void weChatPayLoadsWithRefererOpensWeChatAndRefusesBadCertificates() throws Exception {
        // weixinPay loads the URL into the separate wv_pay view, not into the main page.
        call("weixinPay", "https://127.0.0.1:8443/h5pay");
        WebView pay = systemView(activity.findViewById(R.id.wv_pay));
        assertEquals("https://127.0.0.1:8443/h5pay", shadowOf(pay).getLastLoadedUrl());

        WebViewClient client = shadowOf(pay).getWebViewClient();
        String payUrl = app.getString(R.string.pay_url);
        // A tenpay checkout URL is reloaded with redirect_url set to pay_url, and pay_url is sent
        // as the Referer header.
        assertTrue(client.shouldOverrideUrlLoading(pay, "https://wx.tenpay.com/cgi-bin/checkmweb?prepay_id=1"));
        assertEquals("https://wx.tenpay.com/cgi-bin/checkmweb?prepay_id=1&redirect_url=" + payUrl,
                shadowOf(pay).getLastLoadedUrl());
        assertEquals(payUrl, shadowOf(pay).getLastAdditionalHttpHeaders().get("Referer"));

        // weixin: links open WeChat by intent while some activity can handle them.
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", lastStarted().getDataString());
        // With activity checks on, nothing resolves the intent, so the screen shows a toast saying
        // WeChat is missing.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=2"));
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());

        boolean[] cancelled = new boolean[1];
        // SSL errors on the pay view are cancelled rather than proceeded.
        client.onReceivedSslError(pay, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1:8443/"));
        assertTrue(cancelled[0]);
    }

    // 10
    @Test
    public void weChatLoginSaysWhenMissingAndTheAnswerReachesThePage() throws Exception {
        // WeChat isn't installed here, so the login call only shows a toast.
        assertEquals(false, call("isWeiXinAppInstalled"));
        call("weiXinLogin");
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // Builds a successful auth response carrying code "code-1" and delivers it to
        // WXEntryActivity. The page then receives the code through a javascript: call to
        // appback.wxback.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code-1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + WxApiHelper.APP_ID;
        Intent answer = new Intent(app, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.VERSION.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.VERSION.SDK_INT, "com.tencent.mm"));
        // Setup runs onCreate, where the SDK dispatches onResp before the activity finishes.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals("javascript:appback.wxback('code-1')", loaded());
    }

    // 11
    @Test
    public void bluetoothPrintingTurnsOnConnectsThePrinterAndPrintsTitleAndText() throws Exception {
        // Printing before any connection only shows a toast.
        call("printText", "没有打印机", "标题");
        assertEquals("蓝牙打印机未连接", ShadowToast.getTextOfLatestToast());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, startBa asks the user to enable it.
        shadowOf(adapter).setEnabled(false);
        call("startBa");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, lastStarted().getAction());

        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        // startBa connects to the bonded device with major class IMAGING. The connect runs on a
        // worker thread, hence the await below.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        call("startBa");
        await(BluetoothPrinter::isConnected);
        assertEquals("Printer58", call("currentConnectedBTPrinter"));

        call("printText", "牛肉面 x1", "订单 #12");
        // The socket's output is read back through its shadow sink.
        BluetoothSocket socket = ReflectionHelpers.getField(BluetoothPrinter.getInstance(), "socket");
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes are RESET, the title line, the text line, then FEED. "订单 #12" prints
        // before the text even though printText received the text first.
        expected.write(new byte[]{0x1B, 0x40});
        expected.write("订单 #12\n牛肉面 x1\n".getBytes(Charset.forName("GBK")));
        expected.write(new byte[]{0x1B, 0x64, 4});
        byte[] printed = new byte[expected.size()];
        assertEquals(printed.length, sink.read(printed));
        assertArrayEquals(expected.toByteArray(), printed);
    }

    // 12
    @Test
    public void toastClipboardBrowserGpsAndAppQueries() throws Exception {
        call("showToast", "下单成功");
        assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
        // cutText copies to the clipboard and confirms with a toast.
        call("cutText", "ORDER-12");
        assertEquals("ORDER-12", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // tuneUpBrowser hands the URL to an outside app with ACTION_VIEW.
        call("tuneUpBrowser", "https://127.0.0.1:8443/help");
        Intent browser = lastStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:8443/help", browser.getDataString());
        call("setGps");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, lastStarted().getAction());

        // isBGRun reports false while the screen is in front, and oemCode returns the oem string
        // resource.
        assertEquals(false, call("isBGRun"));
        assertEquals(app.getString(R.string.oem), call("oemCode"));
    }

    // 13
    @Test
    public void playSoundLoopsTheNoticeAndStopSoundStopsIt() throws Exception {
        // The count 3 arrives at SoundPool as a loop value of 2.
        call("playSound", "order", 3);
        SoundPool pool = (SoundPool) field("soundPool");
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.notify).get(0).loop);
        call("stopSound");
        // stopSound stops the stream id that the screen kept from play.
        assertEquals(field("soundStreamId"), StopRecordingSoundPool.stopped);
    }

    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
        /**
         * Stays -1 until stop is called, after which the shadow records the stream id.
         */
        static int stopped = -1;

        @Implementation
        protected void stop(int streamId) {
            stopped = streamId;
        }
    }

    // 14
    @Test
    public void sendNotifyPostsTheNoticeAndCancelNotifyTakesItBack() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification goes out under id 2004 with the notice_text resource as its content,
        // not the "content" argument.
        call("sendNotify", "order", "content", "title", 0L, false);
        assertEquals(app.getString(R.string.notice_text),
                shadowOf(shadowOf(manager).getNotification(2004)).getContentText());
        call("cancelNotify");
        // cancelNotify removes that same id.
        assertNull(shadowOf(manager).getNotification(2004));
    }

    // 15
    @Test
    public void subscribeSavesTopicsAndSetsTagsUnsubscribeCleansThem() throws Exception {
        // Subscribing sets the JPush tags, saves the topics as "[store-1, store-2]" and keeps the
        // phone number in MyApplication.
        call("subscribeTopics", new String[]{"store-1", "store-2"}, "13800000000");
        assertEquals(new HashSet<>(Arrays.asList("store-1", "store-2")), pushTags());
        assertEquals("[store-1, store-2]", PrefsUtils.getString("topics"));
        assertEquals("13800000000", MyApplication.userTel);

        // Unsubscribing clears all tags even though only one topic is passed, and it empties both
        // saved values.
        call("unsubscribeTopics", (Object) new String[]{"store-1"});
        assertNull(pushTags());
        assertEquals("", PrefsUtils.getString("topics"));
        assertEquals("", PrefsUtils.getString("userTel"));
    }

    // 16
    @Test
    public void receivedPushPlaysUntilThePageIsTouchedAndOpenedPushStartsTheApp() {
        // Gives every media source a 3000 ms duration so the player can be prepared and can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").setPackage(app.getPackageName()));
        idle();
        assertTrue(MyReceiver.mediaPlayer.isPlaying());
        long now = SystemClock.uptimeMillis();
        // Touching the page stops the notification sound.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(MyReceiver.mediaPlayer.isPlaying());

        // Opening the notification starts StartActivity.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName()));
        idle();
        assertEquals(StartActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    // 17
    @Test
    public void pushSettingsShowTheTopicsAndAChangeResetsTheTags() throws Exception {
        PrefsUtils.putString("topics", "[store-1]");
        // The setting screen receives the topics through its intent, and the saved "[store-1]"
        // ticks only the first box.
        call("presentPushSettingVC", (Object) new String[]{"store-1", "store-2"});
        PushSettingActivity settings = Robolectric.buildActivity(PushSettingActivity.class, lastStarted()).setup().get();
        LinearLayout list = settings.findViewById(R.id.topic_list);
        // addView appends after the child the layout already holds, so the topic boxes sit at
        // indexes 1 and 2.
        CheckBox first = (CheckBox) list.getChildAt(1);
        CheckBox second = (CheckBox) list.getChildAt(2);
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());

        // Ticking the second box saves both topics and resets the tags to both.
        second.performClick();
        assertEquals(new HashSet<>(Arrays.asList("store-1", "store-2")), pushTags());
        assertEquals("[store-1, store-2]", PrefsUtils.getString("topics"));
    }

    // 18
    @Test
    public void codeScanResultReachesThePage() throws Exception {
        call("TwodimensionalCodeScan", "scan-7");
        ShadowActivity.IntentForResult scan = lastStartedForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", "A 1&2"));
        // The result is URL-encoded before it reaches the callback: "A 1&2" becomes "A+1%262", and
        // the id "scan-7" is passed back unchanged.
        assertEquals("javascript:appback.setCodeScanValue('A+1%262','scan-7')", loaded());
    }

    // 19
    @Test
    public void imageDownloadSavesThePictureOrSaysItFailed() throws Exception {
        String base = serve("picture".getBytes());
        // The download runs off the main thread, so the case waits for the toast.
        call("imageDownload", base + "/image.jpg");
        await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file holds exactly the served bytes.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals("picture", new String(Files.readAllBytes(saved[0].toPath())));

        // A 404 response leads to the failure toast.
        call("imageDownload", base + "/missing.jpg");
        await(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    // 20
    @Test
    public void statusBarTakesTheColourNowAndNextStartAndABadColourChangesNothing() throws Exception {
        call("setStatusBarColor", "#FF5722");
        assertEquals(Color.parseColor("#FF5722"), activity.getWindow().getStatusBarColor());
        // An unparsable colour is ignored and the earlier colour stays.
        call("setStatusBarColor", "orange-ish");
        assertEquals(Color.parseColor("#FF5722"), activity.getWindow().getStatusBarColor());

        // A newly opened screen starts with the colour set earlier, which shows the colour was
        // stored.
        Activity next = open(new Intent(app, screen));
        assertEquals(Color.parseColor("#FF5722"), next.getWindow().getStatusBarColor());
    }

    // 21
    @Test
    public void shareAndMiniProgramRequestsGoToWeChat() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 400 * 400; i++) {
            // Each pixel's colour depends on its position, so the JPEG is not uniform.
            picture.setPixel(i % 400, i / 400, Color.rgb(i % 400, (i / 400) ^ (i % 400), i % 7 * 30));
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        String base = serve(jpeg.toByteArray());
        call("shareToWX", "https://127.0.0.1:8443/shop", "小店", "欢迎光临", base + "/image.jpg", 0);
        // The download and compression run off the main thread, so the case waits until the
        // request intent to WeChat is recorded.
        await(() -> shadowOf(app).peekNextStartedActivity().getComponent() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("小店", share.getStringExtra("_wxobject_title"));
        // The thumbnail sent stays within 64 KB.
        assertTrue(share.getByteArrayExtra("_wxobject_thumbdata").length <= 64 * 1024);

        // still over 32 KB at the lowest quality: the quality stops at 0, and WeChat refuses the thumbnail
        int[] noise = new int[1600 * 1600];
        Random random = new Random(7);
        // Opaque random colours; the fixed seed keeps the bytes the same on each run.
        for (int i = 0; i < noise.length; i++) noise[i] = 0xFF000000 | random.nextInt();
        jpeg.reset();
        Bitmap.createBitmap(noise, 1600, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Stopped before serve reassigns the field; otherwise close would never stop this first
        // server.
        server.stop(0);
        base = serve(jpeg.toByteArray());
        call("shareToWX", "https://127.0.0.1:8443/shop", "小店", "欢迎光临", base + "/image.jpg", 0);
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> "sendReq checkArgs fail".equals(log.msg)));

        // Registers a provider under the authority the SDK queries for mini-program launches; the
        // last path segment of the query names the operation.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        call("goToMiniProgram", "gh_0123456789ab", "pages/index", 0);
        assertEquals("launchWXMiniprogram", WeChatProvider.last.getLastPathSegment());
    }

    public static class WeChatProvider extends android.content.ContentProvider {
        /**
         * Last URI queried. The provider answers with an empty one-column cursor, and its other
         * operations do nothing.
         */
        static Uri last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            last = uri;
            return new MatrixCursor(new String[]{"result"});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // 22
    @Test
    public void savedAdShowsAtNextStartAndATapOpensIt() throws Exception {
        String base = serve("ad-picture".getBytes());
        // setAdParam downloads the image to ad.jpg in the files directory and saves adImgUrl once
        // the download completes.
        call("setAdParam", base + "/image.jpg", 3, 1, "https://127.0.0.1:8443/sale");
        await(() -> !PrefsUtils.getString("adImgUrl").isEmpty());
        assertTrue(new File(app.getFilesDir(), "ad.jpg").exists());

        // Cleared so that the null check below sees only what the launcher starts.
        shadowOf(app).clearNextStartedActivities();
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With an ad to show, the launcher starts nothing yet.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        ImageView ad = launcher.findViewById(R.id.iv_ad);
        ad.performClick();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals("https://127.0.0.1:8443/sale", main.getStringExtra("adUrl"));
        // Opened with the extras from the tap, the screen loads the ad link in its page.
        open(new Intent(app, screen).putExtras(main));
        assertEquals("https://127.0.0.1:8443/sale", loaded());

        // With adUrlType 2 the link is handed to an outside app instead.
        open(new Intent(app, screen).putExtra("adUrl", "https://127.0.0.1:8443/sale").putExtra("adUrlType", 2));
        assertEquals("https://127.0.0.1:8443/sale", lastStarted().getDataString());

        // An empty image URL means the next launcher goes straight on to the main screen.
        call("setAdParam", "", 3, 1, "https://127.0.0.1:8443/sale");
        StartActivity plain = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(shadowOf(plain).getNextStartedActivity());
        assertTrue(plain.isFinishing());
    }

    // 23
    @Test
    public void startUpAsksForGpsNotificationsAndBatteryExemption() throws Exception {
        // On open, the screen requests the battery-optimisation exemption for this package.
        Intent exemption = lastStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:" + app.getPackageName(), exemption.getDataString());

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_POST_NOTIFICATION,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Runs tasks due within 1100 ms; with GPS off and notifications ignored, both warning
        // dialogs appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(alertTitles().containsAll(Arrays.asList("定位未打开", "通知栏未打开")));
    }

    // 24
    @Test
    public void closingRecordsALogEventAndTheNextStartDropsOtherDays() throws Exception {
        // A row dated 2000-01-01 counts as another day.
        LogEvent old = new LogEvent();
        old.setDate("2000-01-01");
        old.save();
        // Removed from opened so teardown doesn't destroy it a second time; destroying it writes
        // the onDestroy row.
        opened.remove(0).pause().stop().destroy();
        open(new Intent(app, screen));

        Cursor rows = app.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT event FROM logevent", null);
        // Only today's onDestroy row is left, because the old row was dropped when the screen
        // opened again.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(screen.getSimpleName() + " onDestroy", rows.getString(0));
        rows.close();
    }
}
