package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.services.Notifiservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The jobs both main screens offer, each run on both screens; the page's calls go through the lingdian bridge. */
@RunWith(ParameterizedRobolectricTestRunner.class)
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
}
