/*
 * Turns Firebase push messages into notifications, a ringing call, spoken text or an
 * acknowledgement, using the settings in the "jalnorix_phone_wrapper" preferences.
 * onMessageReceived trims each data field and fills a missing title or body from the notification
 * payload or fixed text. It then checks for a call stop before the per-kind enable check, sends
 * incoming calls to VoiceCallRingService, and reduces the body according to the preview mode. If
 * the app is marked as in the foreground, no notification is posted; otherwise a chat, actionable
 * or unread notification is chosen from the kind and channel. Both paths end with optional speech
 * and an acknowledgement for calendar, kesh and voice-call messages.
 */
package org.jalnorix.phonewrapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;

public class JalnoRixFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is passed on to FirebasePushHelper with the application context.
        FirebasePushHelper.handleNewToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE);
        // When this master switch is off, nothing below runs: no notification, ring, stop, speech
        // or acknowledgement.
        if (!AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFICATIONS_ENABLED, true)) {
            return;
        }

        // Each field goes through trim, so a missing key becomes "" and later checks can use
        // isEmpty without null tests.
        String kind = trim(remoteMessage.getData().get("kind"));
        String title = trim(remoteMessage.getData().get("title"));
        String body = trim(remoteMessage.getData().get("body"));
        String sender = trim(remoteMessage.getData().get("sender_name"));
        String openPath = trim(remoteMessage.getData().get("open_path"));
        String senderAvatar = trim(remoteMessage.getData().get("sender_avatar_url"));
        String conversationKey = trim(remoteMessage.getData().get("conversation_key"));
        String speakText = trim(remoteMessage.getData().get("speak_text"));
        String replyTarget = trim(remoteMessage.getData().get("reply_target"));
        String[] quickReplies = parseQuickReplies(trim(remoteMessage.getData().get("quick_replies")));
        // A missing or non-numeric value parses to 0, which later code treats as absent.
        int lastId = parseInt(remoteMessage.getData().get("last_id"));
        int unread = parseInt(remoteMessage.getData().get("unread"));

        if (title.isEmpty() && remoteMessage.getNotification() != null) {
            title = trim(remoteMessage.getNotification().getTitle());
        }
        if (body.isEmpty() && remoteMessage.getNotification() != null) {
            body = trim(remoteMessage.getNotification().getBody());
        }
        if (title.isEmpty()) title = "JalnoRix";
        if (body.isEmpty()) body = "Нова активност.";
        // An unread count of 0 or less becomes 1. For example, with no "unread" field, count-only
        // mode shows the single-message text below.
        if (unread <= 0) unread = 1;

        // The id is taken from the first positive source in this order: call_id, voice_call_id, a
        // "voice_call:" key suffix, or call_id= in open_path. 0 means no call.
        int voiceCallId = parseVoiceCallId(remoteMessage, openPath, conversationKey);
        // Stop messages are handled before isKindEnabled, so the per-kind settings cannot block
        // stopping a ringing call. Without a positive id, a stop message falls through to normal
        // handling.
        if (isVoiceCallStop(kind, conversationKey) && voiceCallId > 0) {
            VoiceCallRingService.stop(ctx, voiceCallId);
            maybeAckQueue(ctx, kind, conversationKey, lastId);
            return;
        }

        if (!isKindEnabled(prefs, kind, conversationKey)) {
            return;
        }

        if (isVoiceCallIncoming(kind, conversationKey, openPath, voiceCallId)) {
            String voiceHandler = AppPrefs.getString(prefs, AppPrefs.KEY_VOICE_CALL_HANDLER, AppPrefs.VOICE_HANDLER_WRAPPER);
            // When calls are set to another handler, the message is dropped with no notification
            // and no acknowledgement.
            if (!AppPrefs.VOICE_HANDLER_WRAPPER.equals(voiceHandler)) {
                return;
            }
            Intent ring = new Intent(ctx, VoiceCallRingService.class);
            ring.putExtra("call_id", voiceCallId);
            ring.putExtra("title", title);
            ring.putExtra("body", body);
            ring.putExtra("caller_name", sender);
            ring.putExtra("caller_avatar_url", senderAvatar);
            ring.putExtra("open_path", openPath);
            ring.putExtra("conversation_key", conversationKey);
            VoiceCallRingService.start(ctx, ring);
            return;
        }

        // An unknown preview mode falls through to the full body. For example, count mode with
        // unread 3 gives "Нови съобщения: 3", and sender mode with no sender gives "Нова
        // активност".
        String previewMode = AppPrefs.getString(prefs, AppPrefs.KEY_NOTIFICATION_PREVIEW_MODE, AppPrefs.PREVIEW_FULL);
        String finalBody;
        if (AppPrefs.PREVIEW_COUNT.equals(previewMode)) {
            finalBody = unread > 1 ? "Нови съобщения: " + unread : "Имаш ново съобщение.";
        } else if (AppPrefs.PREVIEW_SENDER.equals(previewMode)) {
            finalBody = !sender.isEmpty() ? sender : "Нова активност";
        } else {
            finalBody = body;
        }

        // This flag is read from the same preferences file. When it is set, no notification is
        // posted, but speech and the acknowledgement still run.
        boolean inForeground = prefs.getBoolean("app_in_foreground", false);
        if (inForeground) {
            maybeSpeakKesh(ctx, prefs, kind, title, body, speakText, lastId);
            maybeAckQueue(ctx, kind, conversationKey, lastId);
            return;
        }

        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!openPath.isEmpty()) {
            open.putExtra("open_path", openPath);
        }
        // The kind stands in for an empty conversation key. For example, kind "calendar" maps to
        // the "calendar" channel, but kind "dm" alone maps to "system" because the key prefix
        // needs "dm:".
        String conv = conversationKey;
        if (conv.isEmpty()) conv = kind;
        String channel = AppPrefs.channelForConversationKey(conv);

        // A chat message gets the actionable form only when it carries a reply target or quick
        // replies.
        if (isChatKind(kind, conversationKey)) {
            if (!replyTarget.isEmpty() || quickReplies.length > 0) {
                AppNotificationHelper.showActionableNotification(ctx, channel, conv, unread, title, sender, senderAvatar, finalBody, open, replyTarget, quickReplies);
            } else {
                AppNotificationHelper.showChatNotification(ctx, channel, conv, unread, title, sender, senderAvatar, finalBody, open, replyTarget);
            }
        } else if (channel == null || channel.trim().isEmpty() || "kesh".equals(channel)) {
            if ("kesh_voice".equals(kind) || conv.startsWith("kesh_voice") || !replyTarget.isEmpty() || quickReplies.length > 0) {
                AppNotificationHelper.showActionableNotification(ctx, "kesh_voice", conv, unread, title, sender, senderAvatar, finalBody, open, replyTarget, quickReplies);
            } else {
                AppNotificationHelper.showUnreadNotification(ctx, channel, unread, title, finalBody, open);
            }
        } else if ("kesh_voice".equals(kind) || conv.startsWith("kesh_voice") || !replyTarget.isEmpty() || quickReplies.length > 0) {
            AppNotificationHelper.showActionableNotification(ctx, channel, conv, unread, title, sender, senderAvatar, finalBody, open, replyTarget, quickReplies);
        } else {
            AppNotificationHelper.showUnreadNotification(ctx, channel, unread, title, finalBody, open);
        }
        // Speech gets the original body, not the preview-reduced finalBody.
        maybeSpeakKesh(ctx, prefs, kind, title, body, speakText, lastId);
        maybeAckQueue(ctx, kind, conversationKey, lastId);
    }

    /**
     * Only messages with a positive lastId whose kind or key names calendar, kesh or voice_call
     * are acknowledged. With an empty kind, the kind is derived from the key: "voice_call:7" gives
     * "voice_call", "kesh_voice:2" gives "kesh_voice", and any other "kesh" key gives "kesh".
     */
    private void maybeAckQueue(Context ctx, String kind, String conversationKey, int lastId) {
        if (lastId <= 0) return;
        String k = trim(kind);
        String conv = trim(conversationKey);
        if (!("calendar".equals(k) || k.startsWith("kesh") || k.startsWith("voice_call") || conv.startsWith("calendar") || conv.startsWith("kesh") || conv.startsWith("voice_call"))) return;
        AppNotificationHelper.ackNotification(ctx, lastId, k.isEmpty() ? (conv.startsWith("calendar") ? "calendar" : (conv.startsWith("voice_call") ? "voice_call" : (conv.startsWith("kesh_voice") ? "kesh_voice" : "kesh"))) : k, conv);
    }


    /**
     * Checks run in order and the first match decides. Kesh and calendar default to off here,
     * while chat and social default to on. For example, an empty kind with key "ch:family:3" reads
     * notify_chat_family. Anything unmatched falls back to the master switch.
     */
    private boolean isKindEnabled(SharedPreferences prefs, String kind, String conversationKey) {
        String k = kind == null ? "" : kind;
        String conv = conversationKey == null ? "" : conversationKey;
        if ("kesh".equals(k) || trim(k).startsWith("kesh") || conv.startsWith("kesh")) return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_KESH, false);
        if ("calendar".equals(k) || conv.startsWith("calendar")) return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_CALENDAR, false);
        if ("dm".equals(k) || "gdm".equals(k) || conv.startsWith("dm:") || conv.startsWith("gdm:")) return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_CHAT_DM, true);
        if ("family".equals(k) || conv.startsWith("ch:family")) return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_CHAT_FAMILY, true);
        if ("general".equals(k) || conv.startsWith("ch:general")) return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_CHAT_GENERAL, true);
        if ("social".equals(k) || "ff".equals(k) || conv.startsWith("ff:") || conv.startsWith("social:")) return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_SOCIAL, true);
        return AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Example: open_path "phone.php?call_id=42&x=1" gives 42, and key "voice_call:17" gives 17
     * when neither data id is positive. The value after call_id= is cut at the first '&'.
     */
    private int parseVoiceCallId(RemoteMessage remoteMessage, String openPath, String conversationKey) {
        int id = parseInt(remoteMessage.getData().get("call_id"));
        if (id <= 0) id = parseInt(remoteMessage.getData().get("voice_call_id"));
        if (id > 0) return id;
        String conv = trim(conversationKey);
        if (conv.startsWith("voice_call:")) {
            id = parseInt(conv.substring("voice_call:".length()));
            if (id > 0) return id;
        }
        String path = trim(openPath);
        int idx = path.indexOf("call_id=");
        if (idx >= 0) {
            String tail = path.substring(idx + "call_id=".length());
            int amp = tail.indexOf('&');
            id = parseInt(amp >= 0 ? tail.substring(0, amp) : tail);
            if (id > 0) return id;
        }
        return 0;
    }

    /**
     * Call kinds and "voice_call:" keys count only with a positive id. Any other message counts
     * only if it has an id and its path contains "phone.php".
     */
    private boolean isVoiceCallIncoming(String kind, String conversationKey, String openPath, int voiceCallId) {
        String k = trim(kind);
        String conv = trim(conversationKey);
        String path = trim(openPath);
        if ("voice_call".equals(k) || "voice_call_incoming".equals(k)) return voiceCallId > 0;
        if (conv.startsWith("voice_call:")) return voiceCallId > 0;
        return voiceCallId > 0 && path.contains("phone.php");
    }

    /**
     * This test checks no id; the caller requires a positive one before stopping. "declined" is
     * matched only as a kind, not as a key prefix.
     */
    private boolean isVoiceCallStop(String kind, String conversationKey) {
        String k = trim(kind);
        String conv = trim(conversationKey);
        return "voice_call_cancelled".equals(k) || "voice_call_ended".equals(k) || "voice_call_declined".equals(k)
                || conv.startsWith("voice_call_cancelled:") || conv.startsWith("voice_call_ended:");
    }

    /**
     * The kind is compared untrimmed here. The "ch:" prefix covers both family and general keys.
     * "social:" keys are not treated as chat, though "ff:" keys are.
     */
    private boolean isChatKind(String kind, String conversationKey) {
        if ("dm".equals(kind) || "gdm".equals(kind) || "family".equals(kind) || "general".equals(kind) || "ff".equals(kind)) return true;
        String conv = conversationKey == null ? "" : conversationKey;
        return conv.startsWith("dm:") || conv.startsWith("gdm:") || conv.startsWith("ch:") || conv.startsWith("ff:");
    }

    /**
     * Repeats are skipped using the stored last_kesh_tts_id. With 10 stored, lastId 10 is skipped,
     * while 11 is spoken and stored first. A lastId of 0 is always spoken and never recorded. The
     * text falls back from speak_text to body to title, and nothing is spoken if all three are
     * empty.
     */
    private void maybeSpeakKesh(Context ctx, SharedPreferences prefs, String kind, String title, String body, String speakText, int lastId) {
        if (!("kesh".equals(kind) || trim(kind).startsWith("kesh"))) return;
        if (!AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_KESH, false)) return;
        if (!AppPrefs.getBoolean(prefs, AppPrefs.KEY_NOTIFY_KESH_TTS, false)) return;
        int lastSpoken = prefs.getInt("last_kesh_tts_id", 0);
        if (lastId > 0 && lastId <= lastSpoken) return;
        String text = speakText;
        if (text.isEmpty()) text = body;
        if (text.isEmpty()) text = title;
        if (text.isEmpty()) return;
        if (lastId > 0) prefs.edit().putInt("last_kesh_tts_id", lastId).apply();
        KeshTtsService.startSpeak(ctx, title.isEmpty() ? "Кеш" : title, text, lastId);
    }

    /**
     * Surrounding spaces are allowed: "12 " gives 12, while "abc" or an out-of-range value like
     * "99999999999" gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value.trim());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Expects a JSON array and keeps at most 4 trimmed, non-empty entries in order; blank entries
     * are skipped and do not count toward the limit. For example, ["Yes"," ","No"] fills 2 of 3
     * slots and is copied down to ["Yes","No"]. Invalid JSON gives an empty array.
     */
    private static String[] parseQuickReplies(String raw) {
        if (raw == null || raw.trim().isEmpty()) return new String[0];
        try {
            JSONArray arr = new JSONArray(raw);
            String[] out = new String[Math.min(arr.length(), 4)];
            int n = 0;
            for (int i = 0; i < arr.length() && n < out.length; i++) {
                String s = trim(arr.optString(i, ""));
                if (!s.isEmpty()) out[n++] = s;
            }
            if (n == out.length) return out;
            String[] trimmed = new String[n];
            System.arraycopy(out, 0, trimmed, 0, n);
            return trimmed;
        } catch (Throwable ignored) {
            return new String[0];
        }
    }
}
