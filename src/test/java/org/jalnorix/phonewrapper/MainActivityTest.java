/*
 * Checks MainActivity's start-up and intent handling. It covers which URL the WebView loads from
 * an open_path extra or from intent data, and the shared preferences the screen writes for other
 * parts. The logged-in test also checks that one periodic poll is enqueued under
 * "notification_poll".
 */
package org.jalnorix.phonewrapper;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends SiteTest {
    @Test
    public void startWithOpenPathLoadsItAndStoresTheValuesEveryPartReads() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("open_path", "/fbp/chat.php?dm=2");
        ActivityController<MainActivity> controller = startLoggedIn(intent);
        WebView webView = controller.get().findViewById(R.id.webView);

        // open_path is resolved against the base URL, so the relative path becomes a full site
        // URL.
        assertEquals(base + "/fbp/chat.php?dm=2", shadowOf(webView).getLastLoadedUrl());
        assertFalse(prefs.getString("install_id", "").isEmpty());
        assertEquals(base + "/fbp/api.php", prefs.getString("app_api_url", ""));
        // The stored header is the site's session cookie, copied from the WebView by storeCookies.
        assertEquals(site.sessionCookieFor(1), prefs.getString("cookie_header", ""));
        // false shows that startLoggedIn left the screen paused, since onPause writes false.
        assertFalse(prefs.getBoolean("app_in_foreground", true));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification_poll").get().size());
    }

    @Test
    public void notificationIntentsReachTheRunningScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        assertEquals(base, shadowOf(webView).getLastLoadedUrl());
        String installId = prefs.getString("install_id", "");

        // An https link in the intent data is loaded as it is.
        controller.newIntent(new Intent(app, MainActivity.class).setData(Uri.parse(base + "/fbp/calendar.php")));
        assertEquals(base + "/fbp/calendar.php", shadowOf(webView).getLastLoadedUrl());
        // A tel: link is neither http nor https, so the base URL loads instead.
        controller.newIntent(new Intent(app, MainActivity.class).setData(Uri.parse("tel:123")));
        assertEquals(base, shadowOf(webView).getLastLoadedUrl());
        // setup() resumed the screen, and no pause has happened since.
        assertTrue(prefs.getBoolean("app_in_foreground", false));

        // A second launch finds the stored id and keeps it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("the install id is made once", installId, prefs.getString("install_id", ""));
    }
}
