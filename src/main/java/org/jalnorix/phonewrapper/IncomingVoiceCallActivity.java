/*
 * Full-screen incoming voice call screen that can appear over the lock screen and turn the display
 * on. onCreate reads the call id, notification id, open path and display text from the launching
 * intent, shows the caller's initial, and downloads the avatar on a background thread, swapping it
 * in on the UI thread. Accept and decline send an explicit broadcast to VoiceCallActionReceiver
 * and then finish, and mute asks VoiceCallRingService to silence this call. The static close
 * method broadcasts ACTION_CLOSE, which finishes the screen whose call id matches, or any screen
 * when the id is zero or negative. If the accept broadcast throws, the screen opens MainActivity
 * itself with auto-accept query parameters.
 */
package org.jalnorix.phonewrapper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IncomingVoiceCallActivity extends Activity {
    public static final String ACTION_CLOSE = "org.jalnorix.phonewrapper.VOICE_CALL_CLOSE_SCREEN";

    /**
     * 0 when the intent carries no usable call id; this value is what the close receiver and the
     * action broadcasts use.
     */
    private int callId = 0;
    private int notificationId = 0;
    private String openPath = "";
    private String caller = "";
    private String avatarUrl = "";

    private TextView titleView;
    private TextView callerView;
    private TextView bodyView;
    private TextView initialView;
    private ImageView avatarView;
    private Button muteButton;

    /**
     * Example: a screen for call 42 finishes on a broadcast carrying 42 or 0, but stays open on
     * one carrying 43.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            int incomingCallId = readCallId(intent);
            if (incomingCallId <= 0 || incomingCallId == callId) finish();
        }
    };

    /**
     * setPackage limits delivery to this app's receivers; pass 0 to close whichever call screen is
     * showing. Broadcast errors are swallowed.
     */
    public static void close(Context context, int callId) {
        if (context == null) return;
        Intent intent = new Intent(ACTION_CLOSE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("call_id", callId);
        try { context.sendBroadcast(intent); } catch (Throwable ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindowForIncomingCall();
        setContentView(R.layout.activity_incoming_voice_call);

        callId = readCallId(getIntent());
        // When the extra is missing the id is derived from the call id, clamped with Math.max so a
        // call id of 0 or less is treated as call 1.
        notificationId = getIntent().getIntExtra("notification_id", VoiceCallRingService.notificationIdForCall(Math.max(1, callId)));
        openPath = trim(getIntent().getStringExtra("open_path"));
        // Fallback when no path was supplied, for example call 42 gives
        // "/fbp/phone.php?call_id=42".
        if (openPath.isEmpty() && callId > 0) openPath = "/fbp/phone.php?call_id=" + callId;

        titleView = findViewById(R.id.voiceCallTitle);
        callerView = findViewById(R.id.voiceCallerName);
        bodyView = findViewById(R.id.voiceCallBody);
        initialView = findViewById(R.id.voiceCallerInitial);
        avatarView = findViewById(R.id.voiceCallerAvatar);
        muteButton = findViewById(R.id.buttonVoiceMute);

        // bindText fills avatarUrl, so it must run before loadAvatarIfAvailable reads it.
        bindText();
        loadAvatarIfAvailable();

        View accept = findViewById(R.id.buttonVoiceAccept);
        View decline = findViewById(R.id.buttonVoiceDecline);
        // Each button is null-checked, so a layout without one of them still loads.
        if (accept != null) accept.setOnClickListener(v -> acceptCall());
        if (decline != null) decline.setOnClickListener(v -> declineCall());
        if (muteButton != null) muteButton.setOnClickListener(v -> muteCall());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        try {
            // On API 33 and newer a runtime receiver must declare its export state;
            // RECEIVER_NOT_EXPORTED keeps the close action to this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(closeReceiver, filter);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered once the screen is created and removed when it is destroyed,
        // so a close sent while the screen is stopped still finishes it. Any error from a receiver
        // that was never registered is swallowed.
        try { unregisterReceiver(closeReceiver); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private void configureWindowForIncomingCall() {
        Window window = getWindow();
        if (window == null) return;
        try {
            // These flags cover older releases; from API 27 the activity methods below apply the
            // same lock-screen and screen-on behaviour.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // Asks the system to dismiss the keyguard; the null callback means the outcome is
                // not observed.
                if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
            }
        } catch (Throwable ignored) {}
    }

    private void bindText() {
        // Empty or missing extras fall back to the app's default title and body strings.
        String title = firstNonEmpty(getIntent().getStringExtra("title"), getString(R.string.voice_call_incoming_title));
        String body = firstNonEmpty(getIntent().getStringExtra("body"), getString(R.string.voice_call_incoming_body));
        caller = firstNonEmpty(getIntent().getStringExtra("caller_name"), body);
        avatarUrl = trim(getIntent().getStringExtra("caller_avatar_url"));
        // Avoids showing the same text twice: if caller_name and title are both "Voice call", the
        // caller line shows the body instead.
        if (caller.equals(title)) caller = body;
        if (titleView != null) titleView.setText(title);
        if (callerView != null) callerView.setText(caller);
        if (bodyView != null) bodyView.setText(body);
        if (initialView != null) initialView.setText(initialFor(caller));
    }

    private void loadAvatarIfAvailable() {
        String url = normalizeAvatarUrl(avatarUrl);
        // No thread is started without a URL or an avatar view, and the initial letter stays
        // visible.
        if (url.isEmpty() || avatarView == null) return;
        new Thread(() -> {
            Bitmap bitmap = fetchAvatar(url);
            // On any download or decode failure the initial letter remains in place.
            if (bitmap == null) return;
            // View changes must happen on the UI thread; a circular avatar replaces the initial.
            runOnUiThread(() -> {
                try {
                    RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    rounded.setCircular(true);
                    avatarView.setImageDrawable(rounded);
                    avatarView.setVisibility(View.VISIBLE);
                    if (initialView != null) initialView.setVisibility(View.GONE);
                } catch (Throwable ignored) {}
            });
        }).start();
    }

    /**
     * Both timeouts are 3.5 s and the WebView cookie for the URL is attached, so the request
     * carries the same session as web content. A 400-or-above response still reads the error
     * stream, and undecodable bytes give a null bitmap; any exception returns null.
     */
    private Bitmap fetchAvatar(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setUseCaches(true);
            connection.setRequestProperty("Accept", "image/*");
            connection.setRequestProperty("User-Agent", AppNotificationHelper.getWrapperUserAgent());
            try {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.trim().isEmpty()) connection.setRequestProperty("Cookie", cookie);
            } catch (Throwable ignored) {}
            InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) return null;
            try (InputStream input = stream) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int count;
                while ((count = input.read(data)) > 0) buffer.write(data, 0, count);
                byte[] bytes = buffer.toByteArray();
                return bytes.length > 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A value with a scheme is returned as is; otherwise it is joined to web_base_url with
     * trailing slashes removed, so a base of "base/" and "img/a.png" becomes "base/img/a.png".
     */
    private String normalizeAvatarUrl(String raw) {
        String value = trim(raw);
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (uri != null && uri.getScheme() != null && !uri.getScheme().isEmpty()) return value;
        } catch (Throwable ignored) {}
        String base = trim(getString(R.string.web_base_url));
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + (value.startsWith("/") ? value : "/" + value);
    }

    private void acceptCall() {
        // The screen finishes whether or not the broadcast succeeded.
        sendVoiceAction("org.jalnorix.phonewrapper.VOICE_CALL_ACCEPT");
        finish();
    }

    private void declineCall() {
        sendVoiceAction("org.jalnorix.phonewrapper.VOICE_CALL_DECLINE");
        finish();
    }

    /**
     * The button is disabled after one press, and the body text changes to the muted message.
     */
    private void muteCall() {
        try { VoiceCallRingService.mute(this, callId); } catch (Throwable ignored) {}
        if (bodyView != null) bodyView.setText(getString(R.string.voice_call_muted_body));
        if (muteButton != null) {
            muteButton.setEnabled(false);
            muteButton.setText(getString(R.string.voice_call_muted_short));
        }
    }

    private void sendVoiceAction(String action) {
        try {
            // Explicit component intent, so only VoiceCallActionReceiver gets it; the extras give
            // it the call, the path to open and the notification to cancel.
            Intent intent = new Intent(this, VoiceCallActionReceiver.class);
            intent.setAction(action);
            intent.putExtra("call_id", callId);
            intent.putExtra("open_path", openPath);
            intent.putExtra("accept_source", "phone");
            intent.putExtra("audio_route", "auto");
            intent.putExtra("notification_id", notificationId);
            sendBroadcast(intent);
        } catch (Throwable ignored) {
            // Only accept has a fallback; a failed decline just closes the screen.
            if ("org.jalnorix.phonewrapper.VOICE_CALL_ACCEPT".equals(action)) openCallDirectly();
        }
    }

    private void openCallDirectly() {
        String target = appendAutoOpen(openPath);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!target.isEmpty()) intent.putExtra("open_path", target);
        try { startActivity(intent); } catch (Throwable ignored) {}
        // The receiver path did not run, so ringing and the notification are stopped here.
        try { VoiceCallRingService.stop(this, callId); } catch (Throwable ignored) {}
        try { NotificationManagerCompat.from(this).cancel(notificationId); } catch (Throwable ignored) {}
    }

    /**
     * Example: "/fbp/phone.php?call_id=42" becomes
     * "/fbp/phone.php?call_id=42&auto_open=1&auto_accept=1&cc_accept_source=phone&cc_route=auto".
     */
    private static String appendAutoOpen(String path) {
        String value = trim(path);
        if (value.isEmpty()) return "";
        value = appendQuery(value, "auto_open", "1");
        value = appendQuery(value, "auto_accept", "1");
        value = appendQuery(value, "cc_accept_source", "phone");
        value = appendQuery(value, "cc_route", "auto");
        return value;
    }

    private static String appendQuery(String url, String key, String value) {
        String clean = trim(url);
        String cleanKey = trim(key);
        String cleanValue = trim(value);
        // A key already present as "key=" anywhere in the string is left untouched, so an existing
        // value is never overridden.
        if (clean.isEmpty() || cleanKey.isEmpty() || cleanValue.isEmpty() || clean.contains(cleanKey + "=")) return clean;
        return clean + (clean.contains("?") ? "&" : "?") + cleanKey + "=" + cleanValue;
    }

    /**
     * Accepts numeric or string extras, for example " 42 " parses to 42; anything unparsable gives
     * 0.
     */
    private static int readCallId(Intent intent) {
        if (intent == null) return 0;
        try {
            Object value = intent.getExtras() == null ? null : intent.getExtras().get("call_id");
            if (value instanceof Number) return ((Number) value).intValue();
            if (value != null) return Integer.parseInt(String.valueOf(value).trim());
        } catch (Throwable ignored) {}
        return 0;
    }

    private static String initialFor(String value) {
        String clean = trim(value);
        if (clean.isEmpty()) return "C";
        // Taking the first code point keeps a surrogate pair such as an emoji whole; a blank name
        // shows "C".
        int first = clean.codePointAt(0);
        return new String(Character.toChars(first)).toUpperCase();
    }

    /**
     * Returns the trimmed first value unless it is blank, then the trimmed second, which may
     * itself be empty.
     */
    private static String firstNonEmpty(String a, String b) {
        String cleanA = trim(a);
        return cleanA.isEmpty() ? trim(b) : cleanA;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
