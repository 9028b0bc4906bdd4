/*
 * Robolectric run that follows the start-up chain. Starting from the package's launcher intent, it
 * builds each activity, drains the main looper, then moves on to whatever that activity started
 * next, until nothing more is started. It then reads the final screen's static mainWebView and
 * prints the URL that page last loaded.
 */
package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user would: the manifest's launcher activity, run on to the main screen (README). */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // Stops at a null intent or at one without a component, such as an implicit action.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
            // Drains posted tasks so that any start they trigger is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("started: " + type.getName());
            intent = shadowOf(shown).getNextStartedActivity();
        }
        // A static field, so the argument to get is ignored; a final screen without mainWebView
        // fails here.
        Object page = shown.getClass().getField("mainWebView").get(null);
        if (!(page instanceof WebView)) {
            // An X5 view is unwrapped to the system WebView, whose shadow records loads.
            page = ((com.tencent.smtt.sdk.WebView) page).getView();
        }
        System.out.println("shown: " + shown.getClass().getName() + "\nloaded: " + shadowOf((WebView) page).getLastLoadedUrl());
    }
}
