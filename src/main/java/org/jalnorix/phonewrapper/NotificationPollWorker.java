package org.jalnorix.phonewrapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic poll that fetches a notification snapshot, posts or clears the summary notification,
 * acknowledges calendar and kesh items, and can start spoken kesh alerts.
 */
public class NotificationPollWorker extends Worker {
  public NotificationPollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    SharedPreferences sp = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
    String cookie = sp.getString("cookie_header", "");
    String apiUrl = sp.getString("app_api_url", "");
    // Without a stored session or API URL there is nothing to poll. Success is returned so the
    // work is not retried.
    if (cookie == null || cookie.trim().isEmpty() || apiUrl == null || apiUrl.trim().isEmpty()) {
      return Result.success();
    }

    try {
      JSONObject summary = AppNotificationHelper.postJson(
          context,
          apiUrl,
          new JSONObject().put("action", "notification_snapshot"),
          cookie
      );

      if (!summary.optBoolean("ok", false)) {
        return Result.success();
      }

      // Turning notifications off clears the existing summary but leaves last_notification_total
      // unchanged.
      if (!AppPrefs.getBoolean(sp, "notifications_enabled", true)) {
        NotificationManagerCompat.from(context).cancel(AppNotificationHelper.NOTIF_UNREAD);
        return Result.success();
      }

      int unread = 0;
      String title = "JalnoRix";
      String body = "Имаш нова активност.";
      String channelId = "system";
      Intent openIntent = new Intent(context, MainActivity.class);
      openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      JSONObject bestReplyChannel = null;
      JSONObject bestKeshChannel = null;

      JSONArray dms = summary.optJSONArray("dms");
      // Only the first DM entry sets the title and body. Its unread count seeds the total that
      // channel rows add onto.
      if (AppPrefs.getBoolean(sp, "notify_chat_dm", true) && dms != null && dms.length() > 0) {
        JSONObject first = dms.optJSONObject(0);
        if (first != null) {
          int dmUnread = first.optInt("unread", 0);
          if (dmUnread > 0) {
            unread = dmUnread;
            title = first.optString("title", first.optString("label", "Лични съобщения"));
            String dmMode = AppPrefs.getString(sp, "notification_preview_mode", "full");
            if ("count_only".equals(dmMode)) {
              body = "Нови съобщения: " + unread;
            } else if ("sender_only".equals(dmMode)) {
              body = "Ново лично съобщение";
            } else {
              body = first.optString("body", "");
              if (body.isEmpty()) {
                body = unread == 1 ? "Имаш ново лично съобщение." : "Имаш " + unread + " лични съобщения.";
              }
            }
            channelId = "chat_dm";
            int partnerId = first.optInt("user_id", 0);
            if (partnerId > 0) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/chat.php?dm=" + partnerId));
            }
          }
        }
      }

      JSONArray channels = summary.optJSONArray("channels");
      if (channels != null) {
        for (int i = 0; i < channels.length(); i++) {
          JSONObject row = channels.optJSONObject(i);
          if (row == null) continue;
          String key = row.optString("key", "");
          int rowUnread = row.optInt("unread", 0);
          if (rowUnread <= 0) continue;
          if ("ch:family".equals(key) && !AppPrefs.getBoolean(sp, "notify_chat_family", true)) continue;
          if ("ch:general".equals(key) && !AppPrefs.getBoolean(sp, "notify_chat_general", true)) continue;
          if (key.startsWith("gdm:") && !AppPrefs.getBoolean(sp, "notify_chat_dm", true)) continue;
          if (key.startsWith("ff:") && !AppPrefs.getBoolean(sp, "notify_social", true)) continue;
          if (key.startsWith("social:") && !AppPrefs.getBoolean(sp, "notify_social", true)) continue;
          // Calendar and kesh default to off, unlike the other categories, which default to on.
          if (key.startsWith("calendar") && !AppPrefs.getBoolean(sp, "notify_calendar", false)) continue;
          if (key.startsWith("kesh") && !AppPrefs.getBoolean(sp, "notify_kesh", false)) continue;

          unread += rowUnread;
          if (key.startsWith("kesh") && bestKeshChannel == null) {
            bestKeshChannel = row;
          }
          // Acknowledgement happens on every poll for each enabled kesh or calendar row with a
          // positive last_id, whether or not a notification is shown.
          if ((key.startsWith("kesh") || key.startsWith("calendar")) && row.optInt("last_id", 0) > 0) {
            String ackSource = key.startsWith("calendar") ? "calendar" : (key.startsWith("kesh_voice") ? "kesh_voice" : "kesh");
            AppNotificationHelper.ackNotification(context, row.optInt("last_id", 0), ackSource, key);
          }
          if (bestReplyChannel == null && (hasReplyTarget(row) || hasQuickReplies(row))) {
            bestReplyChannel = row;
          }
          // The title still equal to "JalnoRix" means neither a DM nor an earlier channel has
          // claimed the notification, so the first qualifying row supplies the text and the
          // target. If a row's own title is "JalnoRix", the next row can claim it again.
          if ("JalnoRix".equals(title)) {
            title = row.optString("title", row.optString("label", "JalnoRix"));
            String mode = AppPrefs.getString(sp, "notification_preview_mode", "full");
            if ("count_only".equals(mode)) {
              body = "Нова активност: " + rowUnread;
            } else if ("sender_only".equals(mode)) {
              body = "Нова активност в " + title;
            } else {
              body = row.optString("body", "");
              if (body.isEmpty()) {
                body = rowUnread == 1 ? "Имаш нова активност в " + title + "." : "Имаш " + rowUnread + " нови съобщения в " + title + ".";
              }
            }
            channelId = AppPrefs.channelForConversationKey(key);
            String openPath = row.optString("open_path", "");
            if (!openPath.isEmpty()) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), openPath));
              openIntent.putExtra("open_path", openPath);
            } else if ("ch:family".equals(key)) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/chat.php?channel=family"));
            } else if ("ch:general".equals(key)) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/chat.php?channel=general"));
            } else if (key.startsWith("ff:")) {
              String friendId = key.substring("ff:".length());
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/chat.php?ff=" + friendId));
            } else if (key.startsWith("gdm:")) {
              String userId = key.substring("gdm:".length());
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/chat.php?gdm=" + userId));
            } else if (key.startsWith("social:")) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/friends.php"));
            } else if (key.startsWith("calendar")) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/calendar.php"));
            } else if (key.startsWith("kesh")) {
              openIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), "/fbp/light_mobile.php"));
            }
          }
        }
      }

      // The total is stored before the comparison, so a drop followed by a rise back to the same
      // count posts nothing. Example: going from 3 to 2 to 3 unread posts only at the first 3.
      int previousUnread = sp.getInt("last_notification_total", 0);
      sp.edit().putInt("last_notification_total", unread).apply();

      if (unread <= 0) {
        NotificationManagerCompat.from(context).cancel(AppNotificationHelper.NOTIF_UNREAD);
      } else if (unread > previousUnread) {
        if (bestReplyChannel != null) {
          String replyTitle = bestReplyChannel.optString("title", title);
          String replyBody = bestReplyChannel.optString("body", body);
          String openPath = bestReplyChannel.optString("open_path", "");
          Intent actionIntent = new Intent(openIntent);
          if (!openPath.isEmpty()) {
            actionIntent.setData(AppPrefs.buildInternalUri(context.getString(R.string.web_base_url), openPath));
            actionIntent.putExtra("open_path", openPath);
          }
          String pushReplyTarget = hasReplyTarget(bestReplyChannel) ? bestReplyChannel.optJSONObject("reply_target").toString() : "";
          String[] quick = parseQuickReplies(bestReplyChannel.optJSONArray("quick_replies"));
          String conversationKey = bestReplyChannel.optString("key", "kesh_voice");
          String actionChannel = AppPrefs.channelForConversationKey(conversationKey);
          AppNotificationHelper.showActionableNotification(
              context,
              conversationKey.startsWith("kesh_voice") || quick.length > 0 ? "kesh_voice" : actionChannel,
              conversationKey,
              bestReplyChannel.optInt("unread", 1),
              replyTitle,
              bestReplyChannel.optString("sender_name", ""),
              bestReplyChannel.optString("sender_avatar_url", ""),
              replyBody,
              actionIntent,
              pushReplyTarget,
              quick
          );
        } else {
          AppNotificationHelper.showUnreadNotification(context, channelId, unread, title, body, openIntent);
        }
      }

      maybeSpeakKesh(context, sp, bestKeshChannel);

      // Any exception, including a network or JSON failure, asks WorkManager to retry.
      return Result.success();
    } catch (Throwable ignored) {
      return Result.retry();
    }
  }

  private void maybeSpeakKesh(Context context, SharedPreferences sp, JSONObject keshChannel) {
    if (keshChannel == null) return;
    if (!AppPrefs.getBoolean(sp, "notify_kesh", false)) return;
    if (!AppPrefs.getBoolean(sp, "notify_kesh_tts", false)) return;
    // Speaking is skipped while the app is visible and only happens for a kesh id higher than the
    // last one spoken.
    if (sp.getBoolean("app_in_foreground", false)) return;

    int keshId = keshChannel.optInt("last_id", 0);
    if (keshId <= 0) return;

    int spokenId = sp.getInt("last_kesh_tts_id", 0);
    if (keshId <= spokenId) return;

    String text = keshChannel.optString("speak_text", "").trim();
    if (text.isEmpty()) {
      text = keshChannel.optString("body", "").trim();
    }
    if (text.isEmpty()) {
      text = keshChannel.optString("title", "Кеш").trim();
    }
    if (text.isEmpty()) return;

    String title = keshChannel.optString("title", "Кеш");
    try {
      // The id is recorded before the service starts. A failed start therefore does not cause the
      // same item to be spoken again on the next poll.
      sp.edit().putInt("last_kesh_tts_id", keshId).apply();
      KeshTtsService.startSpeak(context, title, text, keshId);
    } catch (Throwable ignored) {
    }
  }

  private static boolean hasReplyTarget(JSONObject row) {
    return row != null && row.optJSONObject("reply_target") != null;
  }

  private static boolean hasQuickReplies(JSONObject row) {
    return row != null && row.optJSONArray("quick_replies") != null && row.optJSONArray("quick_replies").length() > 0;
  }

  /**
   * Returns at most 4 non-blank trimmed labels. Blank entries are skipped rather than counted
   * against the limit.
   */
  private static String[] parseQuickReplies(JSONArray array) {
    if (array == null || array.length() <= 0) return new String[0];
    String[] out = new String[Math.min(array.length(), 4)];
    int n = 0;
    for (int i = 0; i < array.length() && n < out.length; i++) {
      String label = array.optString(i, "").trim();
      if (!label.isEmpty()) out[n++] = label;
    }
    if (n == out.length) return out;
    String[] trimmed = new String[n];
    System.arraycopy(out, 0, trimmed, 0, n);
    return trimmed;
  }
}
