/*
 * Handles voice-call broadcast actions: mute, accept, end, decline and timeout. Mute only calls
 * VoiceCallRingService.mute. Accept, end and decline call into VoiceCallRingService,
 * IncomingVoiceCallActivity.close and the notification manager, and accept then starts
 * MainActivity with a call path that carries auto-accept, accept-source and audio-route query
 * parameters. End, decline and timeout also tell the web server on a background thread: it loads
 * the phone page to scrape a CSRF token, then posts the action with the stored session cookie, and
 * server failures are swallowed.
 */
package org.jalnorix.phonewrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VoiceCallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_ACCEPT = "org.jalnorix.phonewrapper.VOICE_CALL_ACCEPT";
    public static final String ACTION_DECLINE = "org.jalnorix.phonewrapper.VOICE_CALL_DECLINE";
    public static final String ACTION_END = "org.jalnorix.phonewrapper.VOICE_CALL_END";
    public static final String ACTION_MUTE = "org.jalnorix.phonewrapper.VOICE_CALL_MUTE";
    public static final String ACTION_TIMEOUT = "org.jalnorix.phonewrapper.VOICE_CALL_TIMEOUT";
    /**
     * These extras are read only by the accept branch.
     */
    public static final String EXTRA_ACCEPT_SOURCE = "accept_source";
    public static final String EXTRA_AUDIO_ROUTE = "audio_route";
    public static final String ACCEPT_SOURCE_PHONE = "phone";
    public static final String ACCEPT_SOURCE_NOTIFICATION = "notification";
    public static final String ACCEPT_SOURCE_TELECOM = "telecom";
    /**
     * When an accept intent has no route, source "phone" gives "auto"; any other source, including
     * none, gives "bluetooth".
     */
    public static final String ROUTE_AUTO = "auto";
    public static final String ROUTE_BLUETOOTH = "bluetooth";
    public static final String ROUTE_EARPIECE = "earpiece";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = trim(intent.getAction());
        // The call id is 0 when the extra is missing or unparsable.
        int callId = readCallId(intent);
        // The fallback id is clamped to call 1, so an intent without call_id or notification_id
        // cancels the id computed for call 1.
        int notificationId = intent.getIntExtra("notification_id", VoiceCallRingService.notificationIdForCall(Math.max(1, callId)));

        if (ACTION_MUTE.equals(action)) {
            VoiceCallRingService.mute(context, callId);
            return;
        }

        if (ACTION_ACCEPT.equals(action)) {
            String source = trim(intent.getStringExtra(EXTRA_ACCEPT_SOURCE));
            String route = trim(intent.getStringExtra(EXTRA_AUDIO_ROUTE));
            if (route.isEmpty()) route = ACCEPT_SOURCE_PHONE.equals(source) ? ROUTE_AUTO : ROUTE_BLUETOOTH;

            VoiceCallRingService.accepted(context, callId);
            IncomingVoiceCallActivity.close(context, callId);
            // Cancelling is best effort; a failure here must not stop the accept sequence.
            try { NotificationManagerCompat.from(context).cancel(notificationId); } catch (Throwable ignored) {}
            VoiceTelecomManager.markAnswered(context, callId);
            // The source and route are passed on as query parameters, so the page opened next
            // knows how the call was answered.
            openCall(context, intent.getStringExtra("open_path"), callId, true, source, route);
            return;
        }

        if (ACTION_END.equals(action)) {
            VoiceCallRingService.stop(context, callId);
            IncomingVoiceCallActivity.close(context, callId);
            try { NotificationManagerCompat.from(context).cancel(notificationId); } catch (Throwable ignored) {}
            // The application context is passed because the server request outlives this receiver
            // call.
            endOnServerAsync(context.getApplicationContext(), callId);
            return;
        }

        // Any other action closes our UI; decline and timeout also end the call and notify the server.
        VoiceCallRingService.stop(context, callId);
        IncomingVoiceCallActivity.close(context, callId);
        try { NotificationManagerCompat.from(context).cancel(notificationId); } catch (Throwable ignored) {}
        // Unrecognised actions only stop, close and cancel, and nothing is sent to the server.
        if (ACTION_DECLINE.equals(action) || ACTION_TIMEOUT.equals(action)) {
            VoiceTelecomManager.endCall(context, callId);
            declineOnServerAsync(context.getApplicationContext(), callId);
        }
    }

    /**
     * Falls back to the default call page when no open_path is given and callId is positive. For
     * call 42 accepted from the phone with route "auto", the result is
     * "/fbp/phone.php?call_id=42&auto_open=1&auto_accept=1&cc_accept_source=phone&cc_route=auto".
     */
    private static void openCall(Context context, String openPath, int callId, boolean autoAccept, String acceptSource, String audioRoute) {
        String path = trim(openPath);
        if (path.isEmpty() && callId > 0) path = "/fbp/phone.php?call_id=" + callId;

        if (autoAccept) {
            path = appendQuery(path, "auto_open", "1");
            path = appendQuery(path, "auto_accept", "1");
        }
        path = appendQuery(path, "cc_accept_source", trim(acceptSource));
        path = appendQuery(path, "cc_route", trim(audioRoute));

        Intent main = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // With no path and callId 0, MainActivity starts without an open_path extra.
        if (!path.isEmpty()) main.putExtra("open_path", path);
        try { context.startActivity(main); } catch (Throwable ignored) {}
    }

    /**
     * Returns the path unchanged when any part is blank or "key=" already occurs anywhere in it,
     * so an existing value is never duplicated. For example "/p" plus a=1 gives "/p?a=1", and
     * "/p?a=1" plus b=2 gives "/p?a=1&b=2".
     */
    private static String appendQuery(String path, String key, String value) {
        String p = trim(path);
        String k = trim(key);
        String v = trim(value);
        if (p.isEmpty() || k.isEmpty() || v.isEmpty()) return p;
        if (p.contains(k + "=")) return p;
        try {
            return p + (p.contains("?") ? "&" : "?") + enc(k) + "=" + enc(v);
        } catch (Throwable ignored) {
            return p;
        }
    }

    public static void endOnServerAsync(Context context, int callId) {
        postActionOnServerAsync(context, callId, "end_call");
    }

    public static void declineOnServerAsync(Context context, int callId) {
        postActionOnServerAsync(context, callId, "decline_call");
    }

    private static void postActionOnServerAsync(Context context, int callId, String action) {
        // Sends nothing when callId is 0 or less, or when there is no saved cookie.
        if (context == null || callId <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
        String cookie = prefs.getString("cookie_header", "");
        if (cookie == null || cookie.trim().isEmpty()) return;
        String base = cleanBase(context.getString(R.string.web_base_url));
        new Thread(() -> {
            try {
                String phoneUrl = base + "/fbp/phone.php?call_id=" + callId;
                String csrf = fetchCsrf(phoneUrl, cookie);
                // Without a token the action post is skipped entirely.
                if (csrf.isEmpty()) return;
                String apiUrl = base + "/fbp/phone_api.php";
                postPhoneAction(apiUrl, cookie, csrf, action, callId);
            } catch (Throwable ignored) {
            }
        }).start();
    }

    /**
     * A status of 400 or more reads the error body instead, so a token inside an error page is
     * still found. Lines are joined back with newlines before parsing.
     */
    private static String fetchCsrf(String phoneUrl, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(phoneUrl).openConnection();
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(9000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "text/html,*/*");
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("User-Agent", AppNotificationHelper.getWrapperUserAgent());

        InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) return "";
        StringBuilder html = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line).append('\n');
            }
        }
        return parseCsrf(html.toString());
    }

    /**
     * The token goes both in the form body and in the X-CSRF-Token header. The body is
     * form-encoded, for example "action=end_call&csrf=...&call_id=42".
     */
    private static void postPhoneAction(String apiUrl, String cookie, String csrf, String action, int callId) throws Exception {
        String body = "action=" + enc(action)
                + "&csrf=" + enc(csrf)
                + "&call_id=" + enc(String.valueOf(callId));

        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(9000);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("User-Agent", AppNotificationHelper.getWrapperUserAgent());
        connection.setRequestProperty("X-CSRF-Token", csrf);

        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        // Reading the reply cannot fail the call; an error status or a non-JSON body is ignored.
        try {
            InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream != null) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                }
                String text = response.toString().trim();
                if (!text.isEmpty()) {
                    // The reply is only parsed; its content is ignored.
                    new JSONObject(text);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * First looks for a csrf key inside a CC_PHONE_BOOT object. The backreference makes the
     * closing quote match the opening one, and DOTALL lets the object span lines; for example
     * "CC_PHONE_BOOT = {u:1, csrf:'ab12'}" gives "ab12". Otherwise it takes an input whose
     * name="csrf" comes before value="...", and returns "" if neither is found.
     */
    private static String parseCsrf(String html) {
        if (html == null) html = "";
        Matcher boot = Pattern.compile("CC_PHONE_BOOT\\s*=\\s*\\{.*?csrf\\s*:\\s*([\"'])(.*?)\\1", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        if (boot.find()) return trim(boot.group(2));

        Matcher input = Pattern.compile("name=\\\"csrf\\\"\\s+value=\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE).matcher(html);
        if (input.find()) return trim(input.group(1));
        return "";
    }

    /**
     * Strips every trailing slash, for example "base//" becomes "base", so appended paths have
     * exactly one slash.
     */
    private static String cleanBase(String base) {
        String b = trim(base);
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /**
     * Encodes as form data in UTF-8, with null treated as "" and spaces becoming "+".
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Accepts numeric or string extras. Numbers go through intValue, so a long is narrowed to int,
     * and strings are trimmed and parsed, for example "17 " gives 17 while "abc" gives 0.
     */
    private static int readCallId(Intent intent) {
        if (intent == null) return 0;
        try {
            Object value = intent.getExtras() == null ? null : intent.getExtras().get("call_id");
            if (value instanceof Number) return ((Number) value).intValue();
            if (value != null) return parseInt(String.valueOf(value));
        } catch (Throwable ignored) {}
        return 0;
    }

    private static int parseInt(String value) {
        try { return Integer.parseInt(value == null ? "0" : value.trim()); }
        catch (Throwable ignored) { return 0; }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
