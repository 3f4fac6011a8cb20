package org.jalnorix.phonewrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles inline or preset notification replies and posts them to the site API using the stored
 * session cookie.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle results = RemoteInput.getResultsFromIntent(intent);
    String text = "";
    if (results != null) {
      CharSequence value = results.getCharSequence("cc_reply_text");
      text = value == null ? "" : value.toString().trim();
    }
    // Typed inline text takes priority; the preset label is used only when no typed text is
    // present.
    if (text.isEmpty() && intent != null) {
      text = trim(intent.getStringExtra("preset_reply"));
    }
    String target = intent == null ? "" : intent.getStringExtra("reply_target");
    if (text.isEmpty() || target == null || target.trim().isEmpty()) {
      return;
    }
    final int notificationId = intent == null ? 0 : intent.getIntExtra("notification_id", 0);
    final String replyText = text;
    final SharedPreferences sp = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
    final String cookie = sp.getString("cookie_header", "");
    if (cookie == null || cookie.trim().isEmpty()) {
      return;
    }
    String baseUrl = context.getString(R.string.web_base_url).trim();
    // Trailing slashes are stripped so the joined URL has exactly one slash before /fbp/api.php.
    while (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    final String apiUrl = baseUrl + "/fbp/api.php";

    // The network call runs on a separate thread, off the main thread onReceive runs on, and the
    // broadcast is held until it ends so the process is kept. Failures, including a reply_target
    // that is not a JSON object, are silently dropped and the notification stays in place.
    final PendingResult pendingResult = goAsync();
    new Thread(() -> {
      try {
        JSONObject payload = new JSONObject();
        payload.put("action", "push_quick_reply");
        payload.put("reply", replyText);
        payload.put("target", new JSONObject(target));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-FBP-PUSH-REPLY", "1");
        AppNotificationHelper.postJson(context, apiUrl, payload, cookie, headers);
        // The notification is only cancelled after the post returns without throwing.
        if (notificationId > 0) {
          NotificationManagerCompat.from(context).cancel(notificationId);
        }
      } catch (Throwable ignored) {
      } finally {
        try {
          pendingResult.finish();
        } catch (Throwable ignored) {
        }
      }
    }).start();
  }

  private static String trim(String value) {
    return value == null ? "" : value.trim();
  }
}
