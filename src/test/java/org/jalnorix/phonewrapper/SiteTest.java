package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalnorix.stubs.SiteStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh site stand-in, with notifications allowed as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected Application app;
    protected SiteStandIn site;
    protected SharedPreferences prefs;
    protected String base;

    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.web_base_url);
        site = SiteStandIn.start(base);
        // This file name must match the one the app writes its prefs to.
        prefs = app.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
        // Granted up front, so posting notifications is never blocked by the runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // WorkManager has to be set up before the app asks for it, or getInstance throws
        // IllegalStateException.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void stopSite() {
        site.stop();
        // Closing the work database lets the next test start with a fresh one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /**
     * Starts MainActivity as the launcher would after the site's login page set user 1's session
     * cookie, lets its page finish, then sends it to the background.
     */
    protected ActivityController<MainActivity> startLoggedIn(Intent intent) throws Exception {
        // Path=/ makes the cookie apply to every page under the base URL.
        CookieManager.getInstance().setCookie(base, site.sessionCookieFor(1) + "; Path=/");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        // Robolectric's WebView never calls onPageFinished itself, so the test calls it with the
        // last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Pausing leaves the activity out of the foreground, as when a user switches away.
        controller.pause();
        return controller;
    }

    protected void startLoggedIn() throws Exception {
        startLoggedIn(new Intent(app, MainActivity.class));
    }

    /** Waits for the app's background threads, running the main looper meanwhile. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, so about 5 s plus looper time before failing.
        for (int i = 0; i < 200; i++) {
            // Idling each round runs callbacks that background threads posted to the main thread.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** The requests the site has answered, as "api notification_ack", "phone_api decline_call", … */
    protected int count(String request) throws Exception {
        // Counts exact matches only.
        return Collections.frequency(requests(), request);
    }

    protected List<String> requests() throws Exception {
        JSONArray rows = site.state().getJSONArray("requests");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.getString(i));
        return out;
    }

    /** The site's own answer to the app's snapshot request, for user 1. */
    protected JSONObject snapshot() throws Exception {
        // Posts straight to the site with user 1's cookie, independent of any session the app
        // stored.
        return AppNotificationHelper.postJson(base + "/fbp/api.php", new JSONObject().put("action", "notification_snapshot"), site.sessionCookieFor(1));
    }
}
