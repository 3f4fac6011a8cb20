/*
 * Foreground service that rings for the current incoming call. It plays the ringtone, vibrates,
 * posts a silent ongoing call notification with accept, mute and decline actions, and adds the
 * call to Telecom through VoiceTelecomManager. Other code drives it through the static start,
 * stop, accepted and mute helpers, which each send an action to onStartCommand. The current*
 * fields hold the ringing call's data and feed the notification, the incoming screen intents and
 * the action broadcasts. A main-thread handler repeats the ringtone and fires a 60 second timeout;
 * stopRinging clears both tasks before the service stops itself.
 */
package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Servicio nativo de llamada entrante.
 * No depende de JavaScript. Usa RingtoneManager para sonido + Vibrator para vibración.
 */
public class VoiceCallRingService extends Service {
    /**
     * Actions understood by onStartCommand; an intent with any other action is ignored.
     */
    public static final String ACTION_START = "org.jalnorix.phonewrapper.VOICE_RING_START";
    public static final String ACTION_STOP = "org.jalnorix.phonewrapper.VOICE_RING_STOP";
    public static final String ACTION_ACCEPTED = "org.jalnorix.phonewrapper.VOICE_RING_ACCEPTED";
    public static final String ACTION_MUTE = "org.jalnorix.phonewrapper.VOICE_RING_MUTE";
    /**
     * Extra keys shared with the connection service and the incoming screen, so senders and
     * readers must use the same names.
     */
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_CALLER_NAME = "caller_name";
    public static final String EXTRA_CALLER_AVATAR_URL = "caller_avatar_url";
    public static final String EXTRA_OPEN_PATH = "open_path";
    public static final String EXTRA_CONVERSATION_KEY = "conversation_key";

    /**
     * Vibration waveform in milliseconds: wait 0, vibrate 650, pause 350, vibrate 650, pause 900,
     * a 2550 ms cycle that startVibration repeats from index 0 until it is cancelled.
     */
    private static final long[] RING_VIBRATION = new long[]{0, 650, 350, 650, 900};
    /**
     * Interval for ringRepeater; because playRingtoneOnce returns while the ringtone is still
     * playing, a tick only restarts a ringtone that has finished.
     */
    private static final long RING_RESTART_MS = 4200L;
    private static final long CALL_TIMEOUT_MS = 60_000L;

    /**
     * Bound to the main looper, so both runnables run on the main thread, and
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    /**
     * Stays 0 until a START arrives; refreshNotification does nothing while it is 0.
     */
    private int currentNotificationId = 0;
    private int currentCallId = 0;
    private String currentTitle = "";
    private String currentBody = "";
    private String currentCallerName = "";
    private String currentCallerAvatarUrl = "";
    private String currentOpenPath = "";
    private String currentConversationKey = "";
    private boolean muted = false;
    private boolean telecomIncomingAdded = false;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handleTimeout();
        }
    };

    /**
     * Reposts itself on every run, even while muted, so it keeps running until the handler is
     * cleared; the muted flag only skips playback.
     */
    private final Runnable ringRepeater = new Runnable() {
        @Override
        public void run() {
            if (!muted) playRingtoneOnce();
            handler.postDelayed(this, RING_RESTART_MS);
        }
    };

    /**
     * Maps a call id to a notification id from 960000 to 989999: call 42 gives 960042, and -7
     * gives 960007, because the remainder is taken before Math.abs and cannot overflow.
     */
    public static int notificationIdForCall(int callId) {
        return 960_000 + Math.abs(callId % 30_000);
    }

    public static void start(Context context, Intent source) {
        // A foreground start that never reaches startForeground makes the system end the app, so
        // nothing is started when the service would not ring.
        if (context == null || !notificationsAllowed(context)) return;
        Intent serviceIntent = new Intent(context, VoiceCallRingService.class);
        serviceIntent.setAction(ACTION_START);
        // Copies all extras of the source intent, so onStartCommand reads the same keys the caller
        // received.
        if (source != null && source.getExtras() != null) serviceIntent.putExtras(source.getExtras());
        try {
            // From API 26 the service has to be started as a foreground service; any exception
            // from starting is swallowed, so a failed start leaves nothing ringing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent);
            else context.startService(serviceIntent);
        } catch (Throwable ignored) {}
    }

    /**
     * Closes the incoming screen and sends STOP, which also ends the Telecom call; start errors
     * are ignored.
     */
    public static void stop(Context context, int callId) {
        if (context == null) return;
        IncomingVoiceCallActivity.close(context, callId);
        Intent intent = new Intent(context, VoiceCallRingService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_CALL_ID, callId);
        try { context.startService(intent); } catch (Throwable ignored) {}
    }

    /**
     * Same as stop except for the action: onStartCommand stops ringing and removes the
     * notification but leaves the Telecom call running, because it has been answered.
     */
    public static void accepted(Context context, int callId) {
        if (context == null) return;
        IncomingVoiceCallActivity.close(context, callId);
        Intent intent = new Intent(context, VoiceCallRingService.class);
        intent.setAction(ACTION_ACCEPTED);
        intent.putExtra(EXTRA_CALL_ID, callId);
        try { context.startService(intent); } catch (Throwable ignored) {}
    }

    /**
     * Sends MUTE, which silences ringing but keeps the notification, the timeout and the call.
     */
    public static void mute(Context context, int callId) {
        if (context == null) return;
        Intent intent = new Intent(context, VoiceCallRingService.class);
        intent.setAction(ACTION_MUTE);
        intent.putExtra(EXTRA_CALL_ID, callId);
        try { context.startService(intent); } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created on every service creation, before any START builds a notification.
        AppNotificationHelper.createChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action, which matches no branch and returns
        // START_NOT_STICKY without doing anything.
        String action = intent == null ? "" : trim(intent.getAction());
        int callId = readCallId(intent);
        if (ACTION_STOP.equals(action)) {
            stopRinging(true, callId, true);
            return START_NOT_STICKY;
        }
        if (ACTION_ACCEPTED.equals(action)) {
            stopRinging(true, callId, false);
            return START_NOT_STICKY;
        }
        if (ACTION_MUTE.equals(action)) {
            // The muted flag stops ringRepeater from replaying the ringtone, and the rebuilt
            // notification shows the muted text without a full-screen alert.
            muted = true;
            stopSoundAndVibration();
            refreshNotification();
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(action)) return START_NOT_STICKY;
        // Without notification permission, or with the app preference off, the service does
        // nothing; start() sends no START then.
        if (!notificationsAllowed(this)) return START_NOT_STICKY;

        // A START replaces all data of the current call.
        currentCallId = callId;
        // Ids of 0 or below use call 1's notification id, so callId 0 gives 960001.
        currentNotificationId = notificationIdForCall(Math.max(1, callId));
        currentTitle = firstNonEmpty(intent.getStringExtra(EXTRA_TITLE), getString(R.string.voice_call_incoming_title));
        currentBody = firstNonEmpty(intent.getStringExtra(EXTRA_BODY), getString(R.string.voice_call_incoming_body));
        currentCallerName = trim(intent.getStringExtra(EXTRA_CALLER_NAME));
        currentCallerAvatarUrl = trim(intent.getStringExtra(EXTRA_CALLER_AVATAR_URL));
        currentOpenPath = trim(intent.getStringExtra(EXTRA_OPEN_PATH));
        currentConversationKey = trim(intent.getStringExtra(EXTRA_CONVERSATION_KEY));
        // Default open path from the id: call 42 gives "/fbp/phone.php?call_id=42"; with id 0 the
        // path stays empty.
        if (currentOpenPath.isEmpty() && currentCallId > 0) currentOpenPath = "/fbp/phone.php?call_id=" + currentCallId;
        muted = false;

        Notification notification = buildNotification(false);
        try {
            // If startForeground throws, the same notification is still posted as a normal
            // notification.
            startForeground(currentNotificationId, notification);
        } catch (Throwable ignored) {
            try { NotificationManagerCompat.from(this).notify(currentNotificationId, notification); } catch (Throwable ignored2) {}
        }
        startRinging();
        startTimeout();
        // The call is added to Telecom only after the notification, ringing and timeout are set
        // up; the result is stored in telecomIncomingAdded.
        telecomIncomingAdded = VoiceTelecomManager.addIncomingCall(this, currentCallId, currentTitle, currentBody, currentCallerName, currentCallerAvatarUrl, currentOpenPath, currentConversationKey);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopSoundAndVibration();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startRinging() {
        stopSoundAndVibration();
        playRingtoneOnce();
        startVibration();
        handler.removeCallbacks(ringRepeater);
        handler.postDelayed(ringRepeater, RING_RESTART_MS);
    }

    /**
     * removeNotification cancels the call notification, and endTelecomCall also ends the Telecom
     * call; accepted passes false for the latter.
     */
    private void stopRinging(boolean removeNotification, int callId, boolean endTelecomCall) {
        // A stop or accept for another call than the one ringing ends only that call's parts.
        if (callId > 0 && currentCallId > 0 && callId != currentCallId) {
            // Example: call 7 is ringing and a stop arrives for call 9, so Telecom call 9 is ended
            // and notification 960009 is cancelled while call 7 keeps ringing.
            if (endTelecomCall) VoiceTelecomManager.endCall(this, callId);
            if (removeNotification) try { NotificationManagerCompat.from(this).cancel(notificationIdForCall(callId)); } catch (Throwable ignored) {}
            return;
        }
        stopSoundAndVibration();
        handler.removeCallbacksAndMessages(null);
        // An id of 0 means the stop is for the call that is ringing now.
        int effectiveCallId = callId > 0 ? callId : currentCallId;
        IncomingVoiceCallActivity.close(this, effectiveCallId);
        if (endTelecomCall) VoiceTelecomManager.endCall(this, effectiveCallId);
        telecomIncomingAdded = false;
        if (removeNotification) {
            // Uses the posted notification id if there is one, otherwise the id derived from the
            // requested call.
            int notificationId = currentNotificationId > 0 ? currentNotificationId : notificationIdForCall(Math.max(1, callId));
            try { NotificationManagerCompat.from(this).cancel(notificationId); } catch (Throwable ignored) {}
        }
        // stopForeground(true) also removes the foreground notification; stopSelf then ends the
        // service, and onDestroy silences the device and clears the handler again.
        try { stopForeground(true); } catch (Throwable ignored) {}
        stopSelf();
    }

    private void stopSoundAndVibration() {
        try {
            // The ringtone is stopped only while playing, but the reference is cleared either way,
            // so the next play creates a new Ringtone.
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        } catch (Throwable ignored) {}
        ringtone = null;
        try {
            Vibrator vibrator = getVibratorCompat();
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {}
    }

    private void playRingtoneOnce() {
        try {
            // Returning while a tone is playing keeps ringRepeater ticks from starting overlapping
            // playback.
            if (ringtone != null && ringtone.isPlaying()) return;
            Uri uri = resolveVoiceRingtoneUri();
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringtone.play();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Prefers the sound set on the "voice_call" channel from API 26, then the default ringtone,
     * then the default notification sound; the result can still be null.
     */
    private Uri resolveVoiceRingtoneUri() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    NotificationChannel channel = manager.getNotificationChannel("voice_call");
                    if (channel != null && channel.getSound() != null) return channel.getSound();
                }
            }
        } catch (Throwable ignored) {}
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return uri;
    }

    private void startVibration() {
        try {
            Vibrator vibrator = getVibratorCompat();
            if (vibrator == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of 0 loops the entire waveform until stopSoundAndVibration
                // cancels it.
                vibrator.vibrate(VibrationEffect.createWaveform(RING_VIBRATION, 0));
            } else {
                vibrator.vibrate(RING_VIBRATION, 0);
            }
        } catch (Throwable ignored) {}
    }

    private void startTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        // Each START reschedules the timeout, so the 60 seconds count from the latest ring.
        handler.postDelayed(timeoutRunnable, CALL_TIMEOUT_MS);
    }

    private void handleTimeout() {
        // Without a call id the receiver gets no broadcast; ringing stops and the Telecom call is
        // ended here instead.
        if (currentCallId <= 0) {
            stopRinging(true, 0, true);
            return;
        }
        try {
            Intent intent = new Intent(this, VoiceCallActionReceiver.class);
            intent.setAction("org.jalnorix.phonewrapper.VOICE_CALL_TIMEOUT");
            intent.putExtra(EXTRA_CALL_ID, currentCallId);
            intent.putExtra(EXTRA_OPEN_PATH, currentOpenPath);
            intent.putExtra(EXTRA_CONVERSATION_KEY, currentConversationKey);
            intent.putExtra("notification_id", currentNotificationId);
            // After a successful broadcast, this method does not stop ringing; that happens only
            // when a stop or accept reaches the service.
            sendBroadcast(intent);
        } catch (Throwable ignored) {
            // If the broadcast cannot be sent, ringing is stopped and the Telecom call ended here.
            stopRinging(true, currentCallId, true);
        }
    }

    private Vibrator getVibratorCompat() {
        try {
            // From API 31 the vibrator is obtained through VibratorManager; any error returns
            // null, and callers then skip vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                return manager == null ? null : manager.getDefaultVibrator();
            }
            return (Vibrator) getSystemService(VIBRATOR_SERVICE);
        } catch (Throwable e) {
            return null;
        }
    }

    private void refreshNotification() {
        // Nothing is posted before the first START, so there is nothing to update.
        if (currentNotificationId <= 0) return;
        try {
            NotificationManagerCompat.from(this).notify(currentNotificationId, buildNotification(true));
        } catch (Throwable ignored) {}
    }

    private Notification buildNotification(boolean mutedUpdate) {
        // Title order: caller name, then body, then title; for example, name "" and body "" with
        // title "Call" gives "Call".
        String contentTitle = firstNonEmpty(currentCallerName, firstNonEmpty(currentBody, currentTitle));
        if (contentTitle.isEmpty()) contentTitle = currentTitle;
        String contentText = muted ? getString(R.string.voice_call_muted_body) : currentTitle;
        // Keeps the text from repeating the title: when both would be "Call", the text becomes the
        // incoming-title resource, or the muted resource while muted.
        if (contentText.isEmpty() || contentText.equals(contentTitle)) {
            contentText = getString(muted ? R.string.voice_call_muted_body : R.string.voice_call_incoming_title);
        }
        Intent fsIntent = buildIncomingScreenIntent(false);
        // Each pending intent gets its own offset from the notification id (+1 to +5), so
        // FLAG_UPDATE_CURRENT does not make one pending intent overwrite another.
        PendingIntent fsPending = PendingIntent.getActivity(this, currentNotificationId + 1, fsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent fullScreenIntent = buildIncomingScreenIntent(true);
        PendingIntent fullScreenPending = PendingIntent.getActivity(this, currentNotificationId + 5, fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent acceptPending = buildActionPendingIntent("org.jalnorix.phonewrapper.VOICE_CALL_ACCEPT", currentNotificationId + 2);
        PendingIntent declinePending = buildActionPendingIntent("org.jalnorix.phonewrapper.VOICE_CALL_DECLINE", currentNotificationId + 3);
        PendingIntent mutePending = buildActionPendingIntent("org.jalnorix.phonewrapper.VOICE_CALL_MUTE", currentNotificationId + 4);
        // The notification is set silent because the service plays the ringtone and vibration
        // itself.
        return new NotificationCompat.Builder(this, "voice_call_native_silent")
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setColor(0xFF2BCB7D)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(getString(R.string.voice_call_incoming_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setContentIntent(fsPending)
                .setFullScreenIntent(fullScreenPending, !mutedUpdate && !muted)
                .addAction(android.R.drawable.ic_menu_call, getString(R.string.voice_call_accept), acceptPending)
                .addAction(android.R.drawable.ic_lock_silent_mode, getString(R.string.voice_call_mute), mutePending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.voice_call_decline), declinePending)
                .build();
    }

    private Intent buildIncomingScreenIntent(boolean directFullscreen) {
        Intent fsIntent = new Intent(this, IncomingVoiceCallActivity.class);
        fsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only the full-screen intent carries NO_USER_ACTION; the tap intent does not.
        if (directFullscreen) fsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        fsIntent.putExtra(EXTRA_CALL_ID, currentCallId);
        fsIntent.putExtra(EXTRA_TITLE, currentTitle);
        fsIntent.putExtra(EXTRA_BODY, currentBody);
        fsIntent.putExtra(EXTRA_CALLER_NAME, currentCallerName);
        fsIntent.putExtra(EXTRA_CALLER_AVATAR_URL, currentCallerAvatarUrl);
        fsIntent.putExtra(EXTRA_OPEN_PATH, currentOpenPath);
        fsIntent.putExtra(EXTRA_CONVERSATION_KEY, currentConversationKey);
        fsIntent.putExtra("notification_id", currentNotificationId);
        return fsIntent;
    }

    private PendingIntent buildActionPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, VoiceCallActionReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_CALL_ID, currentCallId);
        intent.putExtra(EXTRA_OPEN_PATH, currentOpenPath);
        intent.putExtra(EXTRA_CONVERSATION_KEY, currentConversationKey);
        // Only the accept action carries its source and audio route extras for the receiver.
        if ("org.jalnorix.phonewrapper.VOICE_CALL_ACCEPT".equals(action)) {
            intent.putExtra("accept_source", "notification");
            intent.putExtra("audio_route", "bluetooth");
        }
        intent.putExtra("notification_id", currentNotificationId);
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean notificationsAllowed(Context context) {
        // From API 33, posting notifications needs the runtime permission; after that, the app
        // preference decides, and it is on by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        return AppPrefs.getBoolean(context.getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE), "notifications_enabled", true);
    }

    /**
     * Reads the id as a number or as text: Integer 5 gives 5, the text "12" gives 12, and a
     * missing or invalid value gives 0.
     */
    private static int readCallId(Intent intent) {
        try {
            if (intent == null) return 0;
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_CALL_ID);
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

    /**
     * Both values are trimmed: (" ", "Call") gives "Call", and two blank values give "".
     */
    private static String firstNonEmpty(String first, String second) {
        String a = trim(first);
        if (!a.isEmpty()) return a;
        return trim(second);
    }
}
