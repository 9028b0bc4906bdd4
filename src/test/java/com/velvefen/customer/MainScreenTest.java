package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.utils.AppStrings;
import com.velvefen.customer.wxapi.WXEntryActivity;
import com.velvefen.customer.wxapi.WxApiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The jobs both main screens offer, each run on both screens; the page's calls go through the lingdian bridge. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = MainScreenTest.StopRecordingSoundPool.class)
public class MainScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{MainNoX5Activity.class}, new Object[]{MainX5Activity.class});
    }

    private final Class<? extends Activity> screen;
    private Application app;
    private Activity activity;
    private WebView page;
    private Object bridge;

    public MainScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        // one screen runs in a process: forget the other's page, kept in a static field from an earlier test
        MainNoX5Activity.mainWebView = null;
        MainX5Activity.mainWebView = null;
        app = RuntimeEnvironment.getApplication();
        activity = open(new Intent(app, screen));
    }

    private Activity open(Intent intent) throws Exception {
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        Object view = screen.getField("mainWebView").get(null);
        page = view instanceof WebView ? (WebView) view : (WebView) ((com.tencent.smtt.sdk.WebView) view).getView();
        bridge = shadowOf(page).getJavascriptInterface("lingdian");
        return opened;
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Object result = method.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object field(String name) throws Exception {
        Field field = screen.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    // 1
    @Test
    public void startOpensMainScreenLoadingTheIndex() throws Exception {
        assertEquals(app.getString(R.string.url_index), loaded());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(bridge);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainNoX5Activity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    // 8
    @Test
    public void networkLossShowsTheNoticeAndBatteryLevelIsRecorded() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(AppStrings.NETWORK_ERROR_TIP, ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals(42, MyApplication.phoneBattery);
    }

    // 10
    @Test
    public void weChatLoginSaysWhenMissingAndTheAnswerReachesThePage() throws Exception {
        assertEquals(false, call("isWeiXinAppInstalled"));
        call("weiXinLogin");
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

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
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals("javascript:appback.wxback('code-1')", loaded());
    }

    // 13
    @Test
    public void playSoundLoopsTheNoticeAndStopSoundStopsIt() throws Exception {
        call("playSound", "order", 3);
        SoundPool pool = (SoundPool) field("soundPool");
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.notify).get(0).loop);
        call("stopSound");
        assertEquals(field("soundStreamId"), StopRecordingSoundPool.stopped);
    }

    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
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
        call("sendNotify", "order", "content", "title", 0L, false);
        assertEquals(app.getString(R.string.notice_text),
                shadowOf(shadowOf(manager).getNotification(2004)).getContentText());
        call("cancelNotify");
        assertNull(shadowOf(manager).getNotification(2004));
    }
}
