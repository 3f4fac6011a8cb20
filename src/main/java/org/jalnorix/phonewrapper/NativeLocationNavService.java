/*
 * Runs a foreground service that follows the device's position for an in-app navigation to a
 * target and for live location shares, and reports accepted fixes to a web endpoint. Start and
 * stop requests arrive as intents built by the static helpers, and onStartCommand merges them
 * into, or trims them out of, one JSON object held in `state` and mirrored into shared preferences
 * so outside callers can read it back. GPS and network fixes pass a 10 m movement filter, are
 * stored as last_position and are posted on a single background thread; a route returned by the
 * server is written back on the main thread and shown in the ongoing notification. When neither
 * navigation nor any share remains, the state is cleared, a stop ping is queued and the service
 * stops itself after that ping.
 */
package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The `state` object carries nav_active, target, mode, last_position, last_route, live_shares,
 * sharing_active and timestamps. Every handler below reads and rewrites it, and isActive decides
 * from it whether the service keeps running.
 */
public class NativeLocationNavService extends Service {
    public static final String ACTION_START_NAV = "org.jalnorix.phonewrapper.LOC_START_NAV";
    public static final String ACTION_STOP_NAV = "org.jalnorix.phonewrapper.LOC_STOP_NAV";
    public static final String ACTION_START_SHARE = "org.jalnorix.phonewrapper.LOC_START_SHARE";
    public static final String ACTION_STOP_SHARE = "org.jalnorix.phonewrapper.LOC_STOP_SHARE";
    /**
     * Within this class, this action is issued only by the notification's stop button. It wipes
     * navigation and all shares at once and sends a stop ping with stop_all=1.
     */
    public static final String ACTION_STOP_ALL = "org.jalnorix.phonewrapper.LOC_STOP_ALL";

    public static final String EXTRA_STATE_JSON = "state_json";
    public static final String EXTRA_SHARE_JSON = "share_json";
    public static final String EXTRA_SHARE_ID = "share_id";

    /**
     * The state key holds JSON only while something is active, because persistState removes it
     * otherwise. Last-accepted coordinates are stored as strings, since SharedPreferences has no
     * double type; the _AT key holds epoch milliseconds.
     */
    public static final String PREFS_KEY_NATIVE_STATE = "native_location_state_json";
    public static final String PREFS_KEY_NATIVE_LAST_ACCEPT_LAT = "native_location_last_accept_lat";
    public static final String PREFS_KEY_NATIVE_LAST_ACCEPT_LON = "native_location_last_accept_lon";
    public static final String PREFS_KEY_NATIVE_LAST_ACCEPT_AT = "native_location_last_accept_at";

    private static final int NOTIFICATION_ID = 7303;
    /**
     * Passed to the location manager as the minimum time between updates with a minimum distance
     * of 0, so spacing by distance is left to handleLocation and MOVEMENT_THRESHOLD_M.
     */
    private static final long LOCATION_INTERVAL_MS = 2500L;
    private static final float MOVEMENT_THRESHOLD_M = 10f;

    /**
     * One thread runs every network post in submission order. The stop handlers rely on this: a
     * stopSelf queued after a stop ping runs only once that ping has finished.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    private JSONObject state = new JSONObject();
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * NaN means no fix has been accepted yet. validLatLon rejects NaN, so the first fix after a
     * start or reset skips the distance check.
     */
    private double lastAcceptedLat = Double.NaN;
    private double lastAcceptedLon = Double.NaN;
    private boolean startedForeground = false;

    /**
     * A null payload becomes an empty string, which mergeNavigationState ignores because there is
     * no target. onStartCommand then still promotes the service to foreground before stopping it.
     */
    public static void startNavigation(Context context, String stateJson) {
        Intent intent = new Intent(context, NativeLocationNavService.class);
        intent.setAction(ACTION_START_NAV);
        intent.putExtra(EXTRA_STATE_JSON, stateJson == null ? "" : stateJson);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startSharing(Context context, String shareJson) {
        Intent intent = new Intent(context, NativeLocationNavService.class);
        intent.setAction(ACTION_START_SHARE);
        intent.putExtra(EXTRA_SHARE_JSON, shareJson == null ? "" : shareJson);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Stops go through startService rather than startForegroundService because the stop branches
     * need not reach startForeground. Any exception from the start request is swallowed, so the
     * caller never sees a failed stop.
     */
    public static void stopNavigation(Context context) {
        Intent intent = new Intent(context, NativeLocationNavService.class);
        intent.setAction(ACTION_STOP_NAV);
        try {
            context.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The id is later compared as a string against the decimal form of each row's numeric id,
     * after trimming. A blank id matches no row.
     */
    public static void stopShare(Context context, String shareId) {
        Intent intent = new Intent(context, NativeLocationNavService.class);
        intent.setAction(ACTION_STOP_SHARE);
        intent.putExtra(EXTRA_SHARE_ID, shareId == null ? "" : shareId);
        try {
            context.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns an empty string both when nothing is active, because persistState removes the key
     * then, and when reading preferences fails.
     */
    public static String getStateJson(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE);
            return prefs.getString(PREFS_KEY_NATIVE_STATE, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Removes only the state JSON. The last-accepted coordinates stay, unlike in handleStopAll.
     */
    public static void clearState(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE);
            prefs.edit().remove(PREFS_KEY_NATIVE_STATE).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Either permission is enough here. With only coarse access, the GPS request in
     * startLocationUpdates throws and is swallowed, and fixes come from the network provider
     * alone.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are set up before any notification can be built in the start paths.
        AppNotificationHelper.createChannels(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Restoring the persisted state lets a sticky restart, which arrives with a null intent,
        // resume the navigation and shares that were running.
        loadStateFromPrefs();
        loadLastAcceptedFromPrefs();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action, while an intent without an action gives the text
        // "null". Both fall through to the reload branch.
        String action = intent == null ? "" : String.valueOf(intent.getAction());

        if (ACTION_STOP_ALL.equals(action)) {
            handleStopAll(true);
            return START_NOT_STICKY;
        }

        if (ACTION_STOP_NAV.equals(action)) {
            handleStopNav();
            // The service is kept sticky only when sharing still runs after navigation stopped;
            // handleStopNav has already queued stopSelf otherwise.
            if (!isActive()) return START_NOT_STICKY;
            return START_STICKY;
        }

        if (ACTION_STOP_SHARE.equals(action)) {
            handleStopShare(intent == null ? "" : intent.getStringExtra(EXTRA_SHARE_ID));
            if (!isActive()) return START_NOT_STICKY;
            return START_STICKY;
        }

        // Merging may leave the state inactive, for example when a navigation payload has no valid
        // target. persistState then drops the preference key, and the inactive branch below ends
        // the service.
        if (ACTION_START_SHARE.equals(action)) {
            mergeSharingState(intent == null ? "" : intent.getStringExtra(EXTRA_SHARE_JSON));
            persistState();
        } else if (ACTION_START_NAV.equals(action)) {
            mergeNavigationState(intent == null ? "" : intent.getStringExtra(EXTRA_STATE_JSON));
            persistState();
        } else {
            // Any other action, including a sticky restart, rebuilds `state` from preferences
            // instead of trusting the in-memory copy.
            loadStateFromPrefs();
        }

        if (!isActive()) {
            // The two starts come through startForegroundService, which has to reach
            // startForeground even when there is nothing to run; the notification goes with the
            // service.
            if (ACTION_START_NAV.equals(action) || ACTION_START_SHARE.equals(action)) startForegroundIfNeeded();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Foreground first, then listener registration, then an immediate last-known fix. The
        // notification and server thus get a position without waiting for the first update.
        startForegroundIfNeeded();
        startLocationUpdates();
        acceptBestLastKnownLocation();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        networkExecutor.shutdownNow();
        // Cancels queued and running network posts; handleStopAll stops the service only after
        // the stop pings queued before it.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The payload is applied only when it has a target with a valid lat/lon; otherwise `state` is
     * left untouched. Changes go into a copy made through a toString round-trip, so an exception
     * halfway leaves the old state in place. Mode falls back from the incoming value to the
     * current one to walk, so "Driving" becomes car. started_at is kept from an earlier start when
     * present.
     */
    private void mergeNavigationState(String stateJson) {
        try {
            JSONObject incoming = new JSONObject(stateJson == null || stateJson.trim().isEmpty() ? "{}" : stateJson.trim());
            JSONObject target = incoming.optJSONObject("target");
            if (target == null || !validLatLon(target.optDouble("lat", Double.NaN), target.optDouble("lon", Double.NaN))) return;

            JSONObject next = new JSONObject(state.toString());
            next.put("active", true);
            next.put("native_controlled", true);
            next.put("nav_active", true);
            next.put("mode", normalizeMode(incoming.optString("mode", next.optString("mode", "walk"))));
            next.put("target", target);
            if (incoming.has("last_position")) next.put("last_position", incoming.opt("last_position"));
            if (incoming.has("last_route")) next.put("last_route", incoming.opt("last_route"));
            String now = isoNow();
            if (!next.has("started_at")) next.put("started_at", incoming.optString("started_at", now));
            next.put("updated_at", now);
            state = next;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shares already running come first and win on duplicate ids. active stays true while
     * navigation runs even if the merged share list is empty, and sharing_active follows the
     * merged count.
     */
    private void mergeSharingState(String stateJson) {
        try {
            JSONObject incoming = new JSONObject(stateJson == null || stateJson.trim().isEmpty() ? "{}" : stateJson.trim());
            JSONArray incomingShares = incoming.optJSONArray("shares");
            if (incomingShares == null) incomingShares = new JSONArray();

            JSONObject next = new JSONObject(state.toString());
            JSONArray current = next.optJSONArray("live_shares");
            JSONArray merged = mergeShares(current, incomingShares);
            boolean navActive = next.optBoolean("nav_active", false);
            next.put("active", navActive || merged.length() > 0);
            next.put("native_controlled", true);
            next.put("sharing_active", merged.length() > 0);
            next.put("live_shares", merged);
            next.put("updated_at", isoNow());
            state = next;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: current [{id:5}] and incoming [{id:5, newer fields}, {share_id:7}] give [{id:5 as
     * it was}, {share_id:7}]. Rows without a usable id are dropped from both lists.
     */
    private JSONArray mergeShares(JSONArray current, JSONArray incoming) {
        JSONArray out = new JSONArray();
        ArrayList<String> ids = new ArrayList<String>();
        appendShares(out, ids, current);
        appendShares(out, ids, incoming);
        return out;
    }

    private void appendShares(JSONArray out, ArrayList<String> ids, JSONArray source) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null) continue;
            // The id comes from "id", then "share_id", then 0. Rows resolving to 0 are skipped,
            // and the first row seen for each id is kept.
            String id = String.valueOf(row.optLong("id", row.optLong("share_id", 0)));
            if (id.equals("0") || ids.contains(id)) continue;
            ids.add(id);
            out.put(row);
        }
    }

    /**
     * The state is reloaded from preferences before editing, so the stop applies to the persisted
     * copy. Shares are kept and decide whether the service stays active. The ping is built after
     * the edit, so its native_state and fields reflect the stopped navigation and carry no target.
     */
    private void handleStopNav() {
        loadStateFromPrefs();
        try {
            state.put("nav_active", false);
            state.remove("target");
            state.remove("last_route");
            JSONArray liveShares = state.optJSONArray("live_shares");
            boolean sharingActive = liveShares != null && liveShares.length() > 0;
            state.put("sharing_active", sharingActive);
            state.put("active", sharingActive);
            state.put("updated_at", isoNow());
        } catch (Throwable ignored) {
        }
        persistState();
        sendNativeStopPing(false);
        if (!isActive()) {
            handleStopAll(false);
        } else {
            startForegroundIfNeeded();
        }
    }

    /**
     * Every row whose id string equals the trimmed id is removed; a blank id removes nothing. The
     * stop ping carries share_stop and explicit_stop and names only the stopped share when an id
     * was given, or all remaining share ids otherwise.
     */
    private void handleStopShare(String shareId) {
        loadStateFromPrefs();
        String targetId = shareId == null ? "" : shareId.trim();
        JSONArray current = state.optJSONArray("live_shares");
        JSONArray next = new JSONArray();
        if (current != null) {
            for (int i = 0; i < current.length(); i++) {
                JSONObject row = current.optJSONObject(i);
                if (row == null) continue;
                String id = String.valueOf(row.optLong("id", row.optLong("share_id", 0)));
                if (!id.equals(targetId)) next.put(row);
            }
        }
        try {
            state.put("live_shares", next);
            state.put("sharing_active", next.length() > 0);
            state.put("active", state.optBoolean("nav_active", false) || next.length() > 0);
            state.put("updated_at", isoNow());
        } catch (Throwable ignored) {
        }
        persistState();
        sendNativeStopPing(buildNativeStopBody(false, true, targetId));
        if (!isActive()) {
            handleStopAll(false);
        } else {
            startForegroundIfNeeded();
        }
    }

    /**
     * The stop body is built before the state is cleared, so it still carries the navigation
     * target and the ids of the shares being ended. The stop runs on the network thread after the
     * ping, because onDestroy's shutdownNow would otherwise cancel the ping.
     */
    private void handleStopAll(boolean sendStopPing) {
        String stopBody = sendStopPing ? buildNativeStopBody(true) : "";
        stopLocationUpdates();
        clearState(this);
        state = new JSONObject();
        // The next navigation starts afresh, so its first fix is not compared with this one's.
        lastAcceptedLat = Double.NaN;
        lastAcceptedLon = Double.NaN;
        prefs().edit().remove(PREFS_KEY_NATIVE_LAST_ACCEPT_LAT).remove(PREFS_KEY_NATIVE_LAST_ACCEPT_LON).apply();
        try {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {
        }
        // Removes the foreground notification along with the foreground status; the explicit
        // cancel above covers the case where it was only posted through notify.
        stopForeground(true);
        if (sendStopPing) {
            networkExecutor.execute(() -> {
                try {
                    postJson(buildUrl("/fbp/loc/loc-api.php"), stopBody);
                } catch (Throwable ignored) {
                }
                try {
                    stopSelf();
                } catch (Throwable ignored) {
                }
            });
        } else {
            // Queued behind the stop ping that handleStopNav or handleStopShare has just sent.
            networkExecutor.execute(this::stopSelf);
        }
    }

    /**
     * Navigation counts only when nav_active is set and a target object exists, so a state with
     * nav_active true but no target is inactive unless shares remain.
     */
    private boolean isActive() {
        boolean nav = state.optBoolean("nav_active", false) && state.optJSONObject("target") != null;
        JSONArray shares = state.optJSONArray("live_shares");
        boolean sharing = shares != null && shares.length() > 0;
        return nav || sharing;
    }

    /**
     * Called again whenever state changes, which replaces the ongoing notification's text. If
     * startForeground throws, the same notification is posted with notify instead.
     */
    private void startForegroundIfNeeded() {
        Notification notification = buildNotification();
        try {
            startForeground(NOTIFICATION_ID, notification);
            startedForeground = true;
        } catch (Throwable ignored) {
            try {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * The content tap and the map action share one PendingIntent, which opens the resume path in
     * an existing activity when one is on top. FLAG_UPDATE_CURRENT refreshes the extras of an
     * earlier intent with the same request code.
     */
    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.putExtra("open_path", "/fbp/loc/map.php?nav=resume");
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(
                this,
                73031,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent stopIntent = new Intent(this, NativeLocationNavService.class);
        stopIntent.setAction(ACTION_STOP_ALL);
        PendingIntent stopPending = PendingIntent.getService(
                this,
                73032,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String title = notificationTitle();
        String text = notificationText();

        return new NotificationCompat.Builder(this, "location_service")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openPending)
                .addAction(android.R.drawable.ic_menu_mapmode, "Карта", openPending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, notificationStopLabel(), stopPending)
                .build();
    }

    /**
     * Uses the same navigation and sharing tests as isActive, so the label matches what the stop
     * button will end.
     */
    private String notificationStopLabel() {
        boolean nav = state.optBoolean("nav_active", false) && state.optJSONObject("target") != null;
        JSONArray shares = state.optJSONArray("live_shares");
        boolean sharing = shares != null && shares.length() > 0;
        if (nav && sharing) return "Стоп";
        if (sharing) return "Спри споделяне";
        if (nav) return "Спри навигация";
        return "Стоп";
    }

    /**
     * The navigation title needs nav_active and a non-blank target name. Otherwise the share title
     * is used when shares exist, then the app name.
     */
    private String notificationTitle() {
        JSONObject target = state.optJSONObject("target");
        String name = target == null ? "" : target.optString("name", "").trim();
        if (state.optBoolean("nav_active", false) && !name.isEmpty()) return "Навигация: " + name;
        JSONArray shares = state.optJSONArray("live_shares");
        if (shares != null && shares.length() > 0) return "Споделяне на локация";
        return getString(R.string.app_name);
    }

    /**
     * Example: last_route distance 2300 m and duration 610 s, one family share expiring at 18:30
     * and a fix at 14:05 give "2.3 km · 10 мин · към семейство · до 18:30 · обновено 14:05". The
     * text is "активно" when there is no part.
     */
    private String notificationText() {
        JSONObject route = state.optJSONObject("last_route");
        String distance = "";
        if (route != null && route.optDouble("distance_m", 0) > 0) {
            distance = distanceText(route.optDouble("distance_m", 0)) + timeText(route.optDouble("duration_s", 0));
        }

        JSONArray shares = state.optJSONArray("live_shares");
        List<String> parts = new ArrayList<String>();
        if (!distance.isEmpty()) parts.add(distance);

        String audience = shareAudienceText(shares);
        if (!audience.isEmpty()) parts.add("към " + audience);

        String until = shareExpiresText(shares);
        if (!until.isEmpty()) parts.add("до " + until);

        JSONObject pos = state.optJSONObject("last_position");
        if (pos != null && !pos.optString("at", "").isEmpty()) {
            parts.add("обновено " + timeOnly(pos.optString("at", "")));
        }

        if (parts.isEmpty()) return "активно";
        return join(parts, " · ");
    }

    /**
     * Labels are deduplicated, so a friends share and a global share, which map to the same label,
     * appear once.
     */
    private String shareAudienceText(JSONArray shares) {
        if (shares == null || shares.length() <= 0) return "";
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < shares.length(); i++) {
            JSONObject row = shares.optJSONObject(i);
            if (row == null) continue;
            String label = shareScopeLabel(row);
            if (!label.isEmpty() && !parts.contains(label)) parts.add(label);
        }
        return join(parts, ", ");
    }

    private String shareScopeLabel(JSONObject row) {
        String scope = row.optString("scope", "").trim().toLowerCase(Locale.ROOT);
        if ("family".equals(scope)) return "семейство";
        if ("friends".equals(scope) || "global".equals(scope)) return "#общ";
        if ("private".equals(scope)) return "само аз";
        if ("dm".equals(scope)) return "лично";
        if ("ff".equals(scope)) return "приятелско семейство";
        if ("gdm".equals(scope)) return "група";
        // Unknown scopes are shown as their trimmed, lower-cased raw value, and a missing scope
        // adds nothing.
        return scope;
    }

    /**
     * The earliest expiry is chosen by string comparison, which is chronological only when every
     * value uses the same fixed timestamp layout.
     */
    private String shareExpiresText(JSONArray shares) {
        if (shares == null || shares.length() <= 0) return "";
        String earliest = "";
        for (int i = 0; i < shares.length(); i++) {
            JSONObject row = shares.optJSONObject(i);
            if (row == null) continue;
            String expires = row.optString("expires_at", "").trim();
            if (expires.isEmpty()) continue;
            if (earliest.isEmpty() || expires.compareTo(earliest) < 0) earliest = expires;
        }
        return timeOnly(earliest);
    }

    /**
     * A value with a space at index 10 and at least 16 characters returns characters 11 to 15, the
     * HH:mm of a "yyyy-MM-dd HH:mm" layout. Otherwise the five characters after the first 'T' are
     * returned, and anything else comes back trimmed but unchanged.
     */
    private String timeOnly(String value) {
        if (value == null) return "";
        String v = value.trim();
        if (v.length() >= 16 && v.charAt(10) == ' ') return v.substring(11, 16);
        int t = v.indexOf('T');
        if (t >= 0 && v.length() >= t + 6) return v.substring(t + 1, t + 6);
        return v;
    }

    /**
     * Examples: 850.4 gives "850 m", 1234 gives "1.2 km" and 15400 gives "15 km". Locale.US keeps
     * the decimal point.
     */
    private String distanceText(double meters) {
        if (meters >= 1000) return String.format(Locale.US, meters >= 10000 ? "%.0f km" : "%.1f km", meters / 1000.0);
        return Math.round(meters) + " m";
    }

    /**
     * Rounds to whole minutes with a floor of one, so 20 s shows as 1 minute. Zero or negative
     * durations give an empty string, and the distance is shown alone.
     */
    private String timeText(double seconds) {
        if (seconds <= 0) return "";
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return " · " + minutes + " мин";
    }

    /**
     * Blank parts are skipped and the rest are trimmed, so the leading separator from timeText is
     * not doubled when joined.
     */
    private String join(List<String> parts, String separator) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) continue;
            if (out.length() > 0) out.append(separator);
            out.append(part.trim());
        }
        return out.toString();
    }

    /**
     * Returns early when a listener is already registered, so repeated start commands do not
     * register twice. Each provider request has its own try, so a missing provider or coarse-only
     * permission does not block the other one.
     */
    private void startLocationUpdates() {
        if (!hasLocationPermission(this) || locationManager == null || locationListener != null) return;
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { handleLocation(location); }
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0, locationListener);
        } catch (Throwable ignored) {}
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL_MS, 0, locationListener);
        } catch (Throwable ignored) {}
    }

    /**
     * Clears the listener even when removal fails, so a later start can register a fresh one.
     */
    private void stopLocationUpdates() {
        if (locationManager != null && locationListener != null) {
            try { locationManager.removeUpdates(locationListener); } catch (Throwable ignored) {}
        }
        locationListener = null;
    }

    /**
     * The newer of the two cached fixes goes through handleLocation, so it still has to pass the
     * movement threshold.
     */
    private void acceptBestLastKnownLocation() {
        if (!hasLocationPermission(this) || locationManager == null) return;
        Location best = null;
        try { best = better(best, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)); } catch (Throwable ignored) {}
        try { best = better(best, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)); } catch (Throwable ignored) {}
        if (best != null) handleLocation(best);
    }

    /**
     * Picks the fix with the later timestamp; on a tie, or when b is null, a is kept.
     */
    private Location better(Location a, Location b) {
        if (b == null) return a;
        if (a == null || b.getTime() > a.getTime()) return b;
        return a;
    }

    /**
     * Rejects null fixes, out-of-range coordinates and points within about 1e-6 degrees of 0,0.
     * The last-accepted point is updated and saved before the JSON work, so a later JSON failure
     * does not let the same spot through again.
     */
    private void handleLocation(Location location) {
        if (location == null || !validLatLon(location.getLatitude(), location.getLongitude())) return;
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // Ignore fixes that moved less than the threshold since the last accepted one.
        if (validLatLon(lastAcceptedLat, lastAcceptedLon)) {
            float[] result = new float[1];
            Location.distanceBetween(lastAcceptedLat, lastAcceptedLon, lat, lon, result);
            // Example: a fix 6 m from the last accepted one is dropped with no persist,
            // notification refresh or post; one 12 m away is accepted.
            if (result[0] < MOVEMENT_THRESHOLD_M) return;
        }

        lastAcceptedLat = lat;
        lastAcceptedLon = lon;
        saveLastAccepted(lat, lon);

        try {
            JSONObject pos = new JSONObject();
            pos.put("lat", lat);
            pos.put("lon", lon);
            pos.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            pos.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            pos.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            // "at" is the device clock at acceptance, not the fix's own timestamp.
            pos.put("at", isoNow());
            state.put("last_position", pos);
            state.put("updated_at", isoNow());
            persistState();
        } catch (Throwable ignored) {}

        startForegroundIfNeeded();
        // Runs on the thread that delivered the fix; the body is built there from the current
        // state before being handed to the network thread.
        postLocation(location);
    }

    /**
     * Snapshotting the body before queueing means later changes to `state` do not alter a post
     * that is still waiting.
     */
    private void postLocation(Location location) {
        if (location == null) return;
        final String body = buildPingBody(location, false);
        networkExecutor.execute(() -> {
            try {
                JSONObject res = postJson(buildUrl("/fbp/loc/loc-api.php"), body);
                JSONObject route = res.optJSONObject("route");
                // The route is read from a nested "route" object, or from the top level when the
                // response carries distance_m itself. A missing "ok" counts as true, and only a
                // positive distance is stored.
                if (route == null && res.has("distance_m")) route = res;
                if (route != null && route.optBoolean("ok", true) && route.optDouble("distance_m", 0) > 0) {
                    JSONObject last = new JSONObject();
                    last.put("ok", true);
                    last.put("distance_m", route.optDouble("distance_m", 0));
                    last.put("duration_s", route.optDouble("duration_s", 0));
                    last.put("provider", route.optString("provider", ""));
                    last.put("mode", normalizeMode(state.optString("mode", "walk")));
                    last.put("updated_at", isoNow());
                    // The shared state is written on the main thread, where fixes and stops change
                    // it too; a route that comes back after a stop is dropped.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // The route is dropped when nothing is active any more, such as after a
                        // stop that was handled while the request was in flight.
                        if (!isActive()) return;
                        try {
                            state.put("last_route", last);
                            state.put("updated_at", isoNow());
                        } catch (Throwable ignored) {}
                        persistState();
                        startForegroundIfNeeded();
                    });
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Fire-and-forget: the response and any error are ignored.
     */
    private void sendNativeStopPing(boolean stopAll) {
        String body = buildNativeStopBody(stopAll);
        sendNativeStopPing(body);
    }

    private void sendNativeStopPing(String bodyInput) {
        final String body = bodyInput == null ? "" : bodyInput;
        networkExecutor.execute(() -> {
            try { postJson(buildUrl("/fbp/loc/loc-api.php"), body); } catch (Throwable ignored) {}
        });
    }

    private String buildNativeStopBody(boolean stopAll) {
        return buildNativeStopBody(stopAll, false, "");
    }

    /**
     * Stop pings use the same action as position pings, flagged with native_stop=1; stop_all tells
     * a full stop from a partial one. When a share id is given it replaces the list of active
     * share ids, so only that share is named.
     */
    private String buildNativeStopBody(boolean stopAll, boolean shareStop, String shareId) {
        StringBuilder body = new StringBuilder();
        append(body, "action", "native_location_ping");
        append(body, "source", "android_wrapper");
        append(body, "native_stop", "1");
        append(body, "stop_all", stopAll ? "1" : "0");
        if (shareStop) {
            append(body, "share_stop", "1");
            append(body, "explicit_stop", "1");
        }
        append(body, "native_state", state.toString());
        append(body, "mode", normalizeMode(state.optString("mode", "walk")));
        JSONObject target = state.optJSONObject("target");
        if (target != null) {
            append(body, "target_lat", target.optString("lat", ""));
            append(body, "target_lon", target.optString("lon", ""));
            append(body, "place_id", target.optString("place_id", target.optString("id", "")));
            append(body, "place_name", target.optString("name", ""));
        }
        List<String> ids = collectShareIds(state.optJSONArray("live_shares"));
        String wanted = shareId == null ? "" : shareId.trim();
        if (!wanted.isEmpty()) {
            ids.clear();
            ids.add(wanted);
        }
        if (!ids.isEmpty()) append(body, "share_ids", join(ids, ","));
        return body.toString();
    }

    /**
     * Only positive ids are collected, so rows with no id or a zero id add nothing to share_ids.
     */
    private List<String> collectShareIds(JSONArray source) {
        List<String> ids = new ArrayList<String>();
        if (source == null) return ids;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null) continue;
            long id = row.optLong("id", row.optLong("share_id", 0));
            if (id > 0) ids.add(String.valueOf(id));
        }
        return ids;
    }

    /**
     * Accuracy, heading and speed are sent only when the fix has them. The full state JSON goes
     * along with the target fields so the server can route to the target.
     */
    private String buildPingBody(Location location, boolean stopAll) {
        StringBuilder body = new StringBuilder();
        append(body, "action", "native_location_ping");
        append(body, "lat", String.valueOf(location.getLatitude()));
        append(body, "lon", String.valueOf(location.getLongitude()));
        if (location.hasAccuracy()) append(body, "accuracy_m", String.valueOf(location.getAccuracy()));
        if (location.hasBearing()) append(body, "heading_deg", String.valueOf(location.getBearing()));
        if (location.hasSpeed()) append(body, "speed_mps", String.valueOf(location.getSpeed()));
        append(body, "source", "android_wrapper");
        append(body, "native_stop", stopAll ? "1" : "0");
        append(body, "native_state", state.toString());
        append(body, "mode", normalizeMode(state.optString("mode", "walk")));
        JSONObject target = state.optJSONObject("target");
        if (target != null) {
            append(body, "target_lat", target.optString("lat", ""));
            append(body, "target_lon", target.optString("lon", ""));
            append(body, "place_id", target.optString("place_id", target.optString("id", "")));
            append(body, "place_name", target.optString("name", ""));
        }
        List<String> ids = collectShareIds(state.optJSONArray("live_shares"));
        if (!ids.isEmpty()) append(body, "share_ids", join(ids, ","));
        return body.toString();
    }

    /**
     * The request has a 15 s connect and a 20 s read timeout. The install id and cookie headers
     * are added only when the stored values are non-blank. For status 400 or above, the error
     * stream is parsed and the "error" field, or http_<code>, is thrown as a RuntimeException. A
     * non-JSON body makes the JSONObject constructor throw.
     */
    private JSONObject postJson(String urlText, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", AppNotificationHelper.getWrapperUserAgent());
        conn.setRequestProperty("X-JalnoRix-App-Family", "wrapper");
        String installId = prefs().getString("install_id", "");
        if (installId != null && !installId.trim().isEmpty()) {
            conn.setRequestProperty("X-JalnoRix-App-Install-Id", installId.trim());
        }
        String cookieHeader = prefs().getString("cookie_header", "");
        if (cookieHeader != null && !cookieHeader.trim().isEmpty()) {
            conn.setRequestProperty("Cookie", cookieHeader.trim());
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A fixed-length stream sends the exact byte count of the UTF-8 body, including zero for a
        // null body.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(bytes);
        }
        int code = conn.getResponseCode();
        String responseText = readResponse(conn, code);
        JSONObject res = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText.trim());
        if (code >= 400) throw new RuntimeException(res.optString("error", "http_" + code));
        return res;
    }

    /**
     * Lines are joined without separators, which is harmless for JSON. A missing stream or any
     * read failure yields an empty string, which postJson treats as "{}".
     */
    private String readResponse(HttpURLConnection conn, int code) {
        try {
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) return "";
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return body.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Trailing slashes are stripped from the base and a leading slash is ensured on the path, so
     * base "B//" with path "p" gives "B/p".
     */
    private String buildUrl(String path) {
        String base = getString(R.string.web_base_url).trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (!path.startsWith("/")) path = "/" + path;
        return base + path;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: pairs are joined with '&', and URLEncoder
     * turns spaces into '+'. A null value becomes an empty string.
     */
    private void append(StringBuilder body, String key, String value) {
        try {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (Throwable ignored) {}
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE);
    }

    /**
     * Missing, blank or unparsable stored JSON all give an empty state, which isActive reports as
     * inactive.
     */
    private void loadStateFromPrefs() {
        try {
            String raw = prefs().getString(PREFS_KEY_NATIVE_STATE, "");
            state = raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw.trim());
        } catch (Throwable ignored) {
            state = new JSONObject();
        }
    }

    /**
     * The preference key exists only while isActive is true, which is why getStateJson returns an
     * empty string once nothing runs.
     */
    private void persistState() {
        try {
            if (isActive()) {
                prefs().edit().putString(PREFS_KEY_NATIVE_STATE, state.toString()).apply();
            } else {
                prefs().edit().remove(PREFS_KEY_NATIVE_STATE).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A parse failure on either value resets both to NaN, so the next fix is accepted without a
     * distance check.
     */
    private void loadLastAcceptedFromPrefs() {
        try {
            String latRaw = prefs().getString(PREFS_KEY_NATIVE_LAST_ACCEPT_LAT, "");
            String lonRaw = prefs().getString(PREFS_KEY_NATIVE_LAST_ACCEPT_LON, "");
            lastAcceptedLat = latRaw == null || latRaw.isEmpty() ? Double.NaN : Double.parseDouble(latRaw);
            lastAcceptedLon = lonRaw == null || lonRaw.isEmpty() ? Double.NaN : Double.parseDouble(lonRaw);
        } catch (Throwable ignored) {
            lastAcceptedLat = Double.NaN;
            lastAcceptedLon = Double.NaN;
        }
    }

    private void saveLastAccepted(double lat, double lon) {
        try {
            prefs().edit()
                    .putString(PREFS_KEY_NATIVE_LAST_ACCEPT_LAT, String.valueOf(lat))
                    .putString(PREFS_KEY_NATIVE_LAST_ACCEPT_LON, String.valueOf(lon))
                    .putLong(PREFS_KEY_NATIVE_LAST_ACCEPT_AT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Bounds are inclusive. The pair is rejected when both values lie within 1e-6 of zero, while a
     * zero latitude with a non-zero longitude passes.
     */
    private boolean validLatLon(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return false;
        if (Math.abs(lat) < 0.000001 && Math.abs(lon) < 0.000001) return false;
        return true;
    }

    /**
     * Null, blank and unknown values all become walk; matching ignores case and surrounding
     * spaces.
     */
    private String normalizeMode(String mode) {
        String value = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if ("bike".equals(value) || "bicycle".equals(value)) return "bike";
        if ("car".equals(value) || "drive".equals(value) || "driving".equals(value)) return "car";
        return "walk";
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe, and this runs
     * on both the main and network threads. XXX gives an offset such as +02:00, or Z for UTC.
     */
    private String isoNow() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        return fmt.format(new Date());
    }
}
