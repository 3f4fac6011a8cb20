/*
 * Runs NativeLocationNavService against the test site, with fake GPS fixes from Robolectric's
 * location manager. The service is built once from the first started intent, and every later
 * intent goes to that same instance, so state carries across starts as on a device. The first test
 * goes through MainActivity's JavaScript bridge, including the permission request. It checks
 * navigation, a live share, distance filtering and the order of stops at the site. The second uses
 * the notification's stop-all action, and the third covers share merging, mode names, ignored
 * targets and the distance and time texts.
 */
package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationNavTest extends SiteTest {
    private NativeLocationNavService service;

    /**
     * Each fix gets a 5 m accuracy and the current wall-clock and elapsed times, so it reads as a
     * new GPS reading.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Fixes come every 2.5 s, the interval that the service asks for. */
    private static void nextFix(ShadowLocationManager locations, double lat, double lon) {
        // Idling 3 s first lets the 2.5 s interval pass before the fix arrives; the second idle
        // lets the service handle it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        locations.simulateLocation(fix(lat, lon));
        ShadowLooper.idleMainLooper();
    }

    /** Android hands each started intent to the one running service instance. */
    private void deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Only create() runs here; each intent, the first one included, is delivered through the
        // explicit onStartCommand below.
        if (service == null) service = Robolectric.buildService(NativeLocationNavService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    private String notificationText() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private JSONObject siteLocation() throws Exception {
        return site.state().getJSONObject("locations").getJSONObject("1");
    }

    @Test
    public void navigationAndSharingFromTheSitesPageReachTheSite() throws Exception {
        MainActivity main = startLoggedIn(new Intent(app, MainActivity.class)).get();
        WebView webView = main.findViewById(R.id.webView);
        MainActivity.LocationBridge bridge = (MainActivity.LocationBridge) shadowOf(webView).getJavascriptInterface(MainActivity.LOCATION_BRIDGE_NAME);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(42.6500, 23.3000));

        // No permission is held yet, so the bridge stores this start and asks for fine and coarse
        // location.
        bridge.startNavigation("{\"target\":{\"lat\":42.6850,\"lon\":23.3190,\"name\":\"НДК\"},\"mode\":\"driving\"}");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission now granted, this result runs the stored start, which queues the
        // service intent that is delivered next.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        deliverNext();

        // The site's route comes back and shows in the notification: 4.2 km by car.
        await(() -> notificationText().startsWith("4.2 km · 5 мин"));
        assertEquals("Навигация: НДК", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The page sent "driving", and both the site and the bridge's state show it as "car".
        assertEquals("car", siteLocation().getJSONObject("navigation").getString("mode"));
        assertEquals("car", new JSONObject(bridge.getStateJson()).getString("mode"));

        // This fix is about 7 m from the last known one: 0.00005° of latitude is about 5.6 m and
        // of longitude, at this latitude, about 4.1 m. That keeps it under the 10 m threshold, so
        // no new ping goes out.
        nextFix(locations, 42.65005, 23.30005);
        // The entry whose id is "x" is dropped, so only one live share remains below.
        bridge.startSharing("{\"shares\":[{\"id\":7,\"scope\":\"family\",\"expires_at\":\"2026-12-12 20:00:00\"},{\"id\":\"x\"}]}");
        deliverNext();
        assertEquals("a fix less than 10 m away is not sent", 1, count("loc ping"));
        // About 1.1 km north, far enough to be sent, which marks share 7 live at the site.
        nextFix(locations, 42.6600, 23.3000);
        await(() -> "live".equals(siteLocation().getJSONObject("shares").optString("7")));
        assertEquals(1, new JSONObject(bridge.getStateJson()).getJSONArray("live_shares").length());
        assertTrue(notificationText().contains("към семейство · до 20:00"));

        // Stopping the share leaves navigation running, so the service keeps going.
        bridge.stopShare("7");
        deliverNext();
        await(() -> "stopped".equals(siteLocation().getJSONObject("shares").optString("7")));
        assertTrue(siteLocation().has("navigation"));
        bridge.stopNavigation();
        deliverNext();
        // With navigation and the only share both ended, the service stops itself and the bridge's
        // state becomes the empty string.
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse("the stop reaches the site before the service stops", siteLocation().has("navigation"));
        assertEquals("", bridge.getStateJson());
    }

    @Test
    public void notificationStopAllEndsNavigationAndShares() throws Exception {
        startLoggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NativeLocationNavService.startSharing(app, "{\"shares\":[{\"share_id\":9,\"scope\":\"friends\"}]}");
        deliverNext();
        NativeLocationNavService.startNavigation(app, "{\"target\":{\"lat\":42.1,\"lon\":24.7},\"mode\":\"bike\"}");
        deliverNext();
        assertFalse(NativeLocationNavService.getStateJson(app).isEmpty());

        // The second notification action ends navigation and every share through one intent.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        deliverNext();
        // Both a "loc stop" request and share 9 marked stopped must reach the site.
        await(() -> requests().contains("loc stop") && "stopped".equals(siteLocation().getJSONObject("shares").optString("9")));
        assertEquals("", NativeLocationNavService.getStateJson(app));
    }

    @Test
    public void sharesMergeByIdModesNormaliseAndTextsRound() throws Exception {
        startLoggedIn();
        // A target at 0,0 counts as no target, and with no shares there is nothing to run.
        NativeLocationNavService.startNavigation(app, "{\"target\":{\"lat\":0,\"lon\":0}}");
        deliverNext();
        assertTrue("nothing to run: it still enters the foreground before it stops", shadowOf(service).getLastForegroundNotificationId() > 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Of these four entries, id 7 and share_id 8 are kept; id 0 and the entry with no id are
        // dropped.
        NativeLocationNavService.startSharing(app, "{\"shares\":[{\"id\":7,\"scope\":\"family\"},{\"share_id\":8,\"scope\":\"dm\"},{\"id\":0},{\"scope\":\"x\"}]}");
        deliverNext();
        // Shares merge by id. The repeated 7 keeps its first scope, family, and 9 is appended,
        // which gives the three entries asserted below in that order.
        NativeLocationNavService.startSharing(app, "{\"shares\":[{\"id\":7,\"scope\":\"private\"},{\"id\":9,\"scope\":\"gdm\"}]}");
        deliverNext();
        assertEquals("[{\"id\":7,\"scope\":\"family\"},{\"share_id\":8,\"scope\":\"dm\"},{\"id\":9,\"scope\":\"gdm\"}]",
                new JSONObject(NativeLocationNavService.getStateJson(app)).getJSONArray("live_shares").toString());
        // The family, dm and gdm scopes each show as their own label, joined by commas.
        assertTrue(notificationText().contains("към семейство, лично, група"));

        // An empty id matches no share, so all three stay.
        NativeLocationNavService.stopShare(app, "");
        deliverNext();
        assertEquals(3, new JSONObject(NativeLocationNavService.getStateJson(app)).getJSONArray("live_shares").length());
        // The string "8" still matches the entry stored under share_id 8.
        NativeLocationNavService.stopShare(app, "8");
        deliverNext();
        assertFalse(NativeLocationNavService.getStateJson(app).contains("\"share_id\":8"));

        // " Bicycle " is trimmed and normalised to "bike".
        NativeLocationNavService.startNavigation(app, "{\"target\":{\"lat\":42.1,\"lon\":24.7},\"mode\":\" Bicycle \"}");
        deliverNext();
        // This later start is ignored because of its 0,0 target, so the bike route and its 24.7
        // longitude stay.
        NativeLocationNavService.startNavigation(app, "{\"target\":{\"lat\":0,\"lon\":0},\"mode\":\"car\"}");
        deliverNext();
        JSONObject state = new JSONObject(NativeLocationNavService.getStateJson(app));
        assertEquals("a target at 0,0 is ignored", "bike", state.getString("mode"));
        assertEquals(24.7, state.getJSONObject("target").getDouble("lon"), 0);

        // 850.4 gives "850 m" in whole metres, 1234 gives "1.2 km" with one decimal, and 12345
        // gives "12 km" with none.
        assertEquals("850 m", text("distanceText", 850.4));
        assertEquals("1.2 km", text("distanceText", 1234));
        assertEquals("12 km", text("distanceText", 12345));
        // 20 still shows one minute and 150 shows three. 0 shows no time part at all, not even the
        // separator.
        assertEquals(" · 1 мин", text("timeText", 20));
        assertEquals(" · 3 мин", text("timeText", 150));
        assertEquals("", text("timeText", 0));
    }

    /**
     * Calls the service's private one-double text methods by name through reflection.
     */
    private String text(String method, double value) {
        return ReflectionHelpers.callInstanceMethod(service, method, ReflectionHelpers.ClassParameter.from(double.class, value));
    }
}
