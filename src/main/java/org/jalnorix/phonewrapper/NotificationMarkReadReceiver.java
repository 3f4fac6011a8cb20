/*
 * Dismisses a notification and, when given a positive last id, tells the server that messages up
 * to that id were read. It cancels the notification first, then reads the cookie header and API
 * URL from private preferences and posts a JSON acknowledgement through
 * AppNotificationHelper.postJson on a background thread.
 */
package org.jalnorix.phonewrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

public class NotificationMarkReadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        // Missing intent or extras default to 0, which skips both the cancel and the
        // acknowledgement.
        final int notificationId = intent == null ? 0 : intent.getIntExtra("notification_id", 0);
        final int lastId = intent == null ? 0 : intent.getIntExtra("last_id", 0);
        final String kind = trim(intent == null ? "" : intent.getStringExtra("notification_kind"));
        final String conversationKey = trim(intent == null ? "" : intent.getStringExtra("conversation_key"));
        if (notificationId > 0) {
            try {
                NotificationManagerCompat.from(context).cancel(notificationId);
            } catch (Throwable ignored) {
            }
        }
        // Without a positive last id there is nothing to acknowledge, so only the dismissal
        // happens.
        if (lastId <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
        final String cookieHeader = trim(prefs.getString("cookie_header", ""));
        final String apiUrl = trim(prefs.getString("app_api_url", ""));
        // Both stored values are required, and the acknowledgement is silently skipped without
        // them.
        if (cookieHeader.isEmpty() || apiUrl.isEmpty()) return;

        // Keep the receiver alive until the acknowledgement request has finished.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "notification_ack");
                payload.put("last_id", lastId);
                // Blank optional fields are left out, so the minimal payload is
                // {"action":"notification_ack","last_id":42}.
                if (!kind.isEmpty()) payload.put("kind", kind);
                if (!conversationKey.isEmpty()) payload.put("conversation_key", conversationKey);
                AppNotificationHelper.postJson(context, apiUrl, payload, cookieHeader);
            } catch (Throwable ignored) {
            } finally {
                // Finishing in finally releases the broadcast even when building or posting the
                // payload throws.
                try {
                    pendingResult.finish();
                } catch (Throwable ignored) {
                }
            }
        }, "cc-notification-read").start();
    }

    /**
     * Turns null into an empty string so callers need only an isEmpty check.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
