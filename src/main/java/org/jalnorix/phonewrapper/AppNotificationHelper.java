/*
 * Builds and posts the app's Android notifications, and makes small JSON HTTP calls that keep a
 * stored session cookie up to date. createChannels registers the channel IDs that the show methods
 * later pass to NotificationCompat; on Android O and later a post to a channel that was never
 * created is not shown. Each show method checks the permission, picks a channel, derives a
 * notification ID, builds a sender avatar (cached download, bundled default, or drawn initial),
 * and adds reply actions that broadcast to NotificationReplyReceiver with the extras named below.
 * postJson, when given a Context, merges Set-Cookie replies into the "jalnorix_phone_wrapper"
 * preferences under "cookie_header" and into the WebView CookieManager. ackNotification reads that
 * same cookie and API URL back to send its request.
 */
package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static and the only fields are constants, so results depend only on the
 * arguments, the Context, the stored preferences and the avatar files under the cache directory.
 */
public class AppNotificationHelper {
  /**
   * Channel IDs passed as channelId to the show methods. Android keeps a created channel and the
   * user's settings for it under its ID, so renaming a constant creates a new channel rather than
   * changing the old one.
   */
  public static final String CHANNEL_MESSAGES_FAMILY = "chat_family";
  public static final String CHANNEL_MESSAGES_GENERAL = "chat_general";
  public static final String CHANNEL_MESSAGES_DM = "chat_dm";
  public static final String CHANNEL_MESSAGES_SOCIAL = "social";
  public static final String CHANNEL_MESSAGES_CALENDAR = "calendar";
  public static final String CHANNEL_MESSAGES_KESH = "kesh";
  public static final String CHANNEL_MESSAGES_KESH_VOICE = "kesh_voice";
  /**
   * createChannels registers the call channel under this ID only; the legacy ID below is never
   * created in this class.
   */
  public static final String CHANNEL_VOICE_CALL = "voice_call_native_silent";
  public static final String CHANNEL_VOICE_CALL_LEGACY = "voice_call";
  public static final String CHANNEL_MESSAGES_SYSTEM = "system";
  public static final String CHANNEL_LOCATION_SERVICE = "location_service";

  /**
   * Used as the fixed ID of the unread summary and as the fallback ID for a blank conversation
   * key, so a keyless chat notification replaces the unread summary and the reverse.
   */
  public static final int NOTIF_UNREAD = 7001;
  /**
   * Result key under which RemoteInput stores the typed reply; the code that reads the reply must
   * use the same key.
   */
  public static final String KEY_TEXT_REPLY = "cc_reply_text";

  /**
   * Extra names written on the reply broadcast intents; EXTRA_OPEN_PATH is also read from the
   * caller's open intent and copied onto those broadcasts.
   */
  public static final String EXTRA_REPLY_TARGET = "reply_target";
  public static final String EXTRA_OPEN_PATH = "open_path";
  public static final String EXTRA_CONVERSATION_KEY = "conversation_key";
  public static final String EXTRA_NOTIFICATION_ID = "notification_id";
  public static final String EXTRA_PRESET_REPLY = "preset_reply";

  /**
   * An empty VERSION_NAME yields "JalnoRixPhoneWrapper/unknown". Avatar downloads, fetchJson and
   * postJson all send this value.
   */
  public static String getWrapperUserAgent() {
    String version = BuildConfig.VERSION_NAME;
    if (version.isEmpty()) version = "unknown";
    return "JalnoRixPhoneWrapper/" + version;
  }

  /**
   * No-op below Android O, where channels do not exist. Calling createNotificationChannel again
   * for an existing ID updates only its name and description and leaves user-changed settings such
   * as importance, so this can run on every start.
   */
  public static void createChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_FAMILY,
        context.getString(R.string.channel_family_name),
        context.getString(R.string.channel_family_desc)
    ));
    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_GENERAL,
        context.getString(R.string.channel_general_name),
        context.getString(R.string.channel_general_desc)
    ));
    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_DM,
        context.getString(R.string.channel_dm_name),
        context.getString(R.string.channel_dm_desc)
    ));
    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_SOCIAL,
        context.getString(R.string.channel_social_name),
        context.getString(R.string.channel_social_desc)
    ));
    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_CALENDAR,
        context.getString(R.string.channel_calendar_name),
        context.getString(R.string.channel_calendar_desc)
    ));
    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_KESH,
        context.getString(R.string.channel_kesh_name),
        context.getString(R.string.channel_kesh_desc)
    ));
    // These two channels use IMPORTANCE_HIGH with their own vibration and sound settings, so they
    // are built by dedicated helpers rather than buildChannel.
    manager.createNotificationChannel(buildKeshVoiceChannel(context));
    manager.createNotificationChannel(buildVoiceCallChannel(context));
    manager.createNotificationChannel(buildChannel(
        CHANNEL_MESSAGES_SYSTEM,
        context.getString(R.string.channel_system_name),
        context.getString(R.string.channel_system_desc)
    ));
    // The location channel is the only one built at low importance.
    manager.createNotificationChannel(buildLowChannel(
        CHANNEL_LOCATION_SERVICE,
        context.getString(R.string.channel_location_name),
        context.getString(R.string.channel_location_desc)
    ));
  }

  @NonNull
  private static NotificationChannel buildChannel(@NonNull String id, @NonNull String name, @NonNull String desc) {
    // IMPORTANCE_DEFAULT plays the default sound but does not pop up as a heads-up notification.
    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(desc);
    return channel;
  }

  @NonNull
  private static NotificationChannel buildLowChannel(@NonNull String id, @NonNull String name, @NonNull String desc) {
    // IMPORTANCE_LOW posts without sound, and badges are turned off so this channel does not add
    // to the launcher badge count.
    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(desc);
    channel.setShowBadge(false);
    return channel;
  }

  @NonNull
  private static NotificationChannel buildKeshVoiceChannel(@NonNull Context context) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_MESSAGES_KESH_VOICE,
        context.getString(R.string.channel_kesh_voice_name),
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription(context.getString(R.string.channel_kesh_voice_desc));
    channel.enableVibration(true);
    // The pattern alternates off and on times in milliseconds: no delay, 220 on, 180 off, 220 on,
    // which gives two short pulses.
    channel.setVibrationPattern(new long[]{0L, 220L, 180L, 220L});
    return channel;
  }

  @NonNull
  private static NotificationChannel buildVoiceCallChannel(@NonNull Context context) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_VOICE_CALL,
        context.getString(R.string.channel_voice_call_name),
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription(context.getString(R.string.channel_voice_call_desc));
    // The call channel is made silent: vibration off, a single zero-length pattern, and no sound.
    channel.enableVibration(false);
    channel.setVibrationPattern(new long[]{0L});
    channel.setShowBadge(true);
    // Any Throwable from setSound is swallowed so the channel is still returned and registered.
    try {
      channel.setSound(null, null);
    } catch (Throwable ignored) {}
    return channel;
  }

  @NonNull
  public static String getNotificationPermissionState(@NonNull Context context) {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older devices always
    // report "granted"; the result is only ever "granted" or "denied".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED
        ? "granted"
        : "denied";
  }

  /**
   * A null or blank key maps to NOTIF_UNREAD. Otherwise hashCode % 500000 lies in -499999..499999,
   * abs makes it 0..499999, and adding 8000 gives 8000..507999, which never equals 7001. Example:
   * key "a" has hashCode 97, so its ID is 8097. Equal keys always give the same ID, so a new post
   * for a conversation replaces the previous one.
   */
  public static int notificationIdForConversation(@Nullable String conversationKey) {
    if (conversationKey == null || conversationKey.trim().isEmpty()) return NOTIF_UNREAD;
    int stableHash = Math.abs(conversationKey.hashCode() % 500000);
    return 8000 + stableHash;
  }

  public static void showUnreadNotification(
      @NonNull Context context,
      @NonNull String channelId,
      int unreadTotal,
      @NonNull String title,
      @NonNull String body,
      @NonNull Intent openIntent
  ) {
    // When the permission is missing on Android 13 and later, the method returns without posting
    // and gives the caller no signal.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    // Despite @NonNull, a null or blank channelId falls back to the system channel.
    String resolvedChannel = channelId == null || channelId.trim().isEmpty() ? CHANNEL_MESSAGES_SYSTEM : channelId;
    // The fixed request code, together with FLAG_UPDATE_CURRENT, means each call rewrites the
    // extras of the one unread-summary PendingIntent instead of creating another. FLAG_IMMUTABLE
    // stops the system from adding fields to it.
    int requestCode = 7010;

    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        requestCode,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // setNumber feeds launcher badge counts, and the subtext shows the same total through a
    // formatted string resource.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, resolvedChannel)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setColor(Color.parseColor("#2BCB7D"))
        .setContentTitle(title)
        .setContentText(body)
        .setSubText(context.getString(R.string.notification_unread_total, unreadTotal))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setContentIntent(pendingIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setNumber(unreadTotal);

    // Always posted under NOTIF_UNREAD, so each call replaces the previous unread summary.
    NotificationManagerCompat.from(context).notify(NOTIF_UNREAD, builder.build());
  }

  public static void showChatNotification(
      @NonNull Context context,
      @NonNull String channelId,
      @Nullable String conversationKey,
      int consolidatedCount,
      @NonNull String chatTitle,
      @Nullable String senderName,
      @Nullable String senderPhotoUrl,
      @NonNull String messageText,
      @NonNull Intent openIntent,
      @Nullable String replyTarget
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    String resolvedChannel = channelId == null || channelId.trim().isEmpty() ? CHANNEL_MESSAGES_SYSTEM : channelId;
    // The ID is used both as the notify ID and as the PendingIntent request code. Intents that
    // differ only in extras count as the same PendingIntent, so without a distinct request code
    // per conversation, FLAG_UPDATE_CURRENT would overwrite the open intent of other
    // conversations.
    int notificationId = notificationIdForConversation(conversationKey);

    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // A blank sender name falls back to the chat title, which then also supplies the drawn initial
    // if no avatar image is found.
    String finalSenderName = (senderName == null || senderName.trim().isEmpty()) ? chatTitle : senderName;
    // This can block on a download of up to 3 s to connect plus 3 s per read. If it runs on the
    // main thread, Android's network-on-main-thread exception is caught in loadAvatarBitmap and
    // the default avatar is used instead.
    Bitmap senderBitmap = resolveSenderBitmap(context, finalSenderName, senderPhotoUrl);
    IconCompat senderIcon = senderBitmap != null ? IconCompat.createWithBitmap(senderBitmap) : null;
    Person sender = new Person.Builder()
        .setName(finalSenderName)
        .setIcon(senderIcon)
        .build();

    // The style is rebuilt on every call with one message, so the reposted notification shows only
    // the latest message, not a history.
    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
        new Person.Builder().setName(context.getString(R.string.notification_you_label)).build()
    )
        .setConversationTitle(chatTitle)
        .addMessage(messageText, System.currentTimeMillis(), sender);
    // Keys starting with "dm:" and null keys stay one-to-one; any other key is shown as a group
    // conversation, which displays the sender's name with the message.
    if (conversationKey != null && !conversationKey.startsWith("dm:")) {
      style.setGroupConversation(true);
    }

    // Math.max makes a zero or negative consolidatedCount show as 1.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, resolvedChannel)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setColor(Color.parseColor("#2BCB7D"))
        .setContentTitle(chatTitle)
        .setContentText(messageText)
        .setStyle(style)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setNumber(Math.max(1, consolidatedCount));

    // setLargeIcon failures are ignored so the notification is still posted without the large
    // icon.
    if (senderBitmap != null) {
      try {
        builder.setLargeIcon(senderBitmap);
      } catch (Throwable ignored) {
      }
    }

    // The free-text reply action is added before the preset replies so it comes first. Both
    // helpers return at once when replyTarget is blank, so such a notification has no actions. The
    // open path comes from the open intent, so replies carry the same path.
    addReplyAction(
        context,
        builder,
        notificationId,
        replyTarget,
        openIntent.getStringExtra(EXTRA_OPEN_PATH),
        conversationKey
    );
    addQuickReplyActions(
        context,
        builder,
        notificationId,
        replyTarget,
        openIntent.getStringExtra(EXTRA_OPEN_PATH),
        conversationKey,
        chatQuickReplies(context)
    );

    // Reusing the conversation's ID replaces its earlier notification rather than stacking a new
    // one.
    NotificationManagerCompat.from(context).notify(notificationId, builder.build());
  }

  public static void showActionableNotification(
      @NonNull Context context,
      @NonNull String channelId,
      @Nullable String conversationKey,
      int consolidatedCount,
      @NonNull String title,
      @Nullable String subText,
      @Nullable String senderPhotoUrl,
      @NonNull String text,
      @NonNull Intent openIntent,
      @Nullable String replyTarget,
      @Nullable String[] quickReplies
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    String resolvedChannel = channelId == null || channelId.trim().isEmpty() ? CHANNEL_MESSAGES_SYSTEM : channelId;
    // Without a key, the ID comes from title and text: title "A" with text "B" hashes "A|B". So
    // repeated identical alerts replace each other while different ones stack.
    String idSource = conversationKey != null && !conversationKey.trim().isEmpty()
        ? conversationKey
        : title + "|" + text;
    int notificationId = notificationIdForConversation(idSource);

    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // subText doubles as the sender name for the avatar and Person, falling back to the title.
    String resolvedSenderName = subText != null && !subText.trim().isEmpty() ? subText : title;
    Bitmap senderBitmap = resolveSenderBitmap(context, resolvedSenderName, senderPhotoUrl);
    IconCompat senderIcon = senderBitmap != null ? IconCompat.createWithBitmap(senderBitmap) : null;
    Person sender = new Person.Builder()
        .setName(resolvedSenderName)
        .setIcon(senderIcon)
        .build();

    // Unlike showChatNotification, this style is always marked as a group conversation, whatever
    // the key.
    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
        new Person.Builder().setName(context.getString(R.string.notification_you_label)).build()
    )
        .setConversationTitle(title)
        .addMessage(text, System.currentTimeMillis(), sender)
        .setGroupConversation(true);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, resolvedChannel)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setColor(Color.parseColor("#2BCB7D"))
        .setContentTitle(title)
        .setContentText(text)
        .setSubText(subText != null && !subText.trim().isEmpty() ? subText : null)
        .setStyle(style)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setNumber(Math.max(1, consolidatedCount));

    if (senderBitmap != null) {
      try {
        builder.setLargeIcon(senderBitmap);
      } catch (Throwable ignored) {
      }
    }

    // A null or empty quickReplies array falls back to the single default reply.
    String[] replies = quickReplies == null || quickReplies.length == 0 ? chatQuickReplies(context) : quickReplies;
    addReplyAction(
        context,
        builder,
        notificationId,
        replyTarget,
        openIntent.getStringExtra(EXTRA_OPEN_PATH),
        conversationKey
    );
    addQuickReplyActions(
        context,
        builder,
        notificationId,
        replyTarget,
        openIntent.getStringExtra(EXTRA_OPEN_PATH),
        conversationKey,
        replies
    );

    NotificationManagerCompat.from(context).notify(notificationId, builder.build());
  }

  /**
   * Adds a free-text reply action only when replyTarget is non-blank. A null open path or key is
   * stored as "", so the broadcast always carries non-null strings for them.
   */
  private static void addReplyAction(
      @NonNull Context context,
      @NonNull NotificationCompat.Builder builder,
      int notificationId,
      @Nullable String replyTarget,
      @Nullable String openPath,
      @Nullable String conversationKey
  ) {
    if (replyTarget == null || replyTarget.trim().isEmpty()) return;

    String safeOpenPath = openPath == null ? "" : openPath;
    String safeConversationKey = conversationKey == null ? "" : conversationKey;

    Intent replyIntent = new Intent(context, NotificationReplyReceiver.class);
    replyIntent.putExtra(EXTRA_REPLY_TARGET, replyTarget);
    replyIntent.putExtra(EXTRA_OPEN_PATH, safeOpenPath);
    replyIntent.putExtra(EXTRA_CONVERSATION_KEY, safeConversationKey);
    replyIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

    // The request code equals notificationId. Broadcast and activity PendingIntents are kept apart
    // by the system, so this does not clash with the content intent that uses the same code.
    // FLAG_MUTABLE is required so the system can put the RemoteInput text into the intent.
    PendingIntent replyPending = PendingIntent.getBroadcast(
        context,
        notificationId,
        replyIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
    );

    RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
        .setLabel(context.getString(R.string.notification_reply_hint))
        .build();

    // setAllowGeneratedReplies lets the system offer suggested replies for this action.
    NotificationCompat.Action action = new NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_send,
        context.getString(R.string.notification_reply_action),
        replyPending
    ).addRemoteInput(remoteInput)
        .setAllowGeneratedReplies(true)
        .build();

    builder.addAction(action);
  }

  private static void addQuickReplyActions(
      @NonNull Context context,
      @NonNull NotificationCompat.Builder builder,
      int notificationId,
      @Nullable String replyTarget,
      @Nullable String openPath,
      @Nullable String conversationKey,
      @Nullable String[] quickReplies
  ) {
    // Preset replies need both a reply target and at least one entry.
    if (replyTarget == null || replyTarget.trim().isEmpty() || quickReplies == null || quickReplies.length == 0) return;

    String safeOpenPath = openPath == null ? "" : openPath;
    String safeConversationKey = conversationKey == null ? "" : conversationKey;
    int actionCount = 0;

    // Null or blank entries are skipped without using a request code. Each kept reply gets request
    // code notificationId + 100 + its position, e.g. 8197 and 8198 for ID 8097, because the
    // intents differ only in their extras.
    for (String quickReply : quickReplies) {
      String safeQuickReply = quickReply == null ? "" : quickReply.trim();
      if (safeQuickReply.isEmpty()) continue;

      Intent replyIntent = new Intent(context, NotificationReplyReceiver.class);
      replyIntent.putExtra(EXTRA_REPLY_TARGET, replyTarget);
      replyIntent.putExtra(EXTRA_OPEN_PATH, safeOpenPath);
      replyIntent.putExtra(EXTRA_CONVERSATION_KEY, safeConversationKey);
      replyIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
      replyIntent.putExtra(EXTRA_PRESET_REPLY, safeQuickReply);

      PendingIntent replyPending = PendingIntent.getBroadcast(
          context,
          notificationId + 100 + actionCount,
          replyIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
      );

      builder.addAction(
          new NotificationCompat.Action.Builder(
              android.R.drawable.ic_menu_send,
              safeQuickReply,
              replyPending
          ).build()
      );

      actionCount++;
      // Stops after four preset actions, so with the free-text reply a notification has at most
      // five actions.
      if (actionCount >= 4) return;
    }
  }

  /**
   * The default set holds a single reply taken from a string resource.
   */
  @NonNull
  private static String[] chatQuickReplies(@NonNull Context context) {
    return new String[]{
        context.getString(R.string.quick_reply_ok),
    };
  }

  /**
   * Any failure, including a missing or undecodable resource, yields null so resolveSenderBitmap
   * falls through to the drawn initial.
   */
  @Nullable
  private static Bitmap defaultAvatarBitmap(@NonNull Context context) {
    try {
      Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
      return scaleBitmap(avatar, 96);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Only shrinks, keeping the aspect ratio; bitmaps already within the limit, or with a
   * non-positive size, come back as the same instance. Example: 200x100 with a 96 limit gives
   * ratio 0.48 and a 96x48 result. Math.max keeps each side at least 1 px.
   */
  @Nullable
  private static Bitmap scaleBitmap(@Nullable Bitmap bitmap, int maxSizePx) {
    if (bitmap == null) return null;
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (width <= 0 || height <= 0) return bitmap;
    int largest = Math.max(width, height);
    if (largest <= maxSizePx) return bitmap;
    float ratio = maxSizePx / (float) largest;
    int targetW = Math.max(1, Math.round(width * ratio));
    int targetH = Math.max(1, Math.round(height * ratio));
    return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
  }

  /**
   * The file name is the URL's hashCode in hex, e.g. "a" hashes to 97 and gives "61.png", placed
   * under cacheDir/notif_avatars. A failed mkdirs is not checked here; the later write then throws
   * and is caught by loadAvatarBitmap.
   */
  @NonNull
  private static File avatarCacheFile(@NonNull Context context, @Nullable String photoUrl) {
    String source = photoUrl == null ? "" : photoUrl;
    String safeName = Integer.toHexString(source.hashCode());
    File dir = new File(context.getCacheDir(), "notif_avatars");
    if (!dir.exists()) {
      // noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
    }
    return new File(dir, safeName + ".png");
  }

  /**
   * Returns null for a blank URL or any failure. A non-empty cache file is tried first and has no
   * expiry, so a URL is not fetched again while its file remains. A cached file that does not
   * decode falls through to a fresh download, which overwrites it.
   */
  @Nullable
  private static Bitmap loadAvatarBitmap(@NonNull Context context, @Nullable String photoUrl) {
    String safeUrl = photoUrl == null ? "" : photoUrl.trim();
    if (safeUrl.isEmpty()) return null;

    try {
      File cacheFile = avatarCacheFile(context, safeUrl);
      if (cacheFile.isFile() && cacheFile.length() > 0) {
        Bitmap cached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        if (cached != null) {
          return scaleBitmap(cached, 96);
        }
      }

      // Short 3 s timeouts limit how long building a notification can wait on the network. An HTTP
      // error status makes getInputStream throw, which the outer catch turns into null.
      HttpURLConnection connection = (HttpURLConnection) new URL(safeUrl).openConnection();
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      connection.setUseCaches(true);
      connection.setRequestProperty("Accept", "image/*");
      connection.setRequestProperty("User-Agent", getWrapperUserAgent());

      // The whole body is buffered in 8 KB chunks until read returns -1. The raw bytes are cached
      // before decoding, so the file holds whatever the server sent, whatever its format. A body
      // that does not decode gives null here because scaleBitmap passes null through.
      try (InputStream input = connection.getInputStream()) {
        if (input == null) return null;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) > 0) {
          raw.write(chunk, 0, read);
        }
        byte[] data = raw.toByteArray();
        if (data.length <= 0) return null;

        // A failed cache write is ignored; the downloaded image is still decoded and returned.
        try (FileOutputStream output = new FileOutputStream(cacheFile)) {
          output.write(data);
        } catch (Throwable ignored) {
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return scaleBitmap(bitmap, 96);
      }
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Tries the downloaded or cached image first, then the bundled default avatar, and only then a
   * drawn initial. The initial therefore appears only when both the image and the default resource
   * fail.
   */
  @Nullable
  private static Bitmap resolveSenderBitmap(
      @NonNull Context context,
      @NonNull String senderInitialSource,
      @Nullable String senderPhotoUrl
  ) {
    Bitmap remoteAvatar = loadAvatarBitmap(context, senderPhotoUrl);
    if (remoteAvatar != null) return remoteAvatar;
    Bitmap defaultAvatar = defaultAvatarBitmap(context);
    if (defaultAvatar != null) return defaultAvatar;
    return buildSenderBitmap(context, senderInitialSource);
  }

  /**
   * Draws the first character, uppercased, on a filled circle; a blank name shows "?". The side is
   * 48 dp converted to pixels but never below 96: density 1.0 gives 48 and is raised to 96, while
   * 3.0 gives 144.
   */
  @Nullable
  private static Bitmap buildSenderBitmap(@NonNull Context context, @Nullable String senderNameSource) {
    String safeName = senderNameSource == null ? "" : senderNameSource.trim();
    // substring(0, 1) takes the first UTF-16 char, and toUpperCase uses the default locale.
    String initial = safeName.isEmpty() ? "?" : safeName.substring(0, 1).toUpperCase();
    int desired = (int) (48 * context.getResources().getDisplayMetrics().density);
    int size = desired < 96 ? 96 : desired;
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bgPaint.setColor(Color.parseColor("#2BCB7D"));
    float radius = size / 2f;
    canvas.drawCircle(radius, radius, radius, bgPaint);

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(size * 0.46f);
    textPaint.setFakeBoldText(true);
    Rect bounds = new Rect();
    textPaint.getTextBounds(initial, 0, initial.length(), bounds);
    // The glyph bounds are measured relative to the baseline, so subtracting their vertical centre
    // from the radius centres the letter in the circle. With size 96 the text is about 44 px tall.
    float y = radius - bounds.exactCenterY();
    canvas.drawText(initial, radius, y, textPaint);
    return bitmap;
  }

  /**
   * Wraps resolveSenderBitmap in an IconCompat and turns any Throwable into null.
   */
  @Nullable
  private static IconCompat buildSenderIcon(
      @NonNull Context context,
      @NonNull String senderNameSource,
      @Nullable String senderPhotoUrl
  ) {
    try {
      Bitmap bitmap = resolveSenderBitmap(context, senderNameSource, senderPhotoUrl);
      if (bitmap == null) return null;
      return IconCompat.createWithBitmap(bitmap);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Does nothing when context is null, lastId is not positive, or the stored cookie or API URL is
   * blank. The POST runs on a new thread, so it may be called from the main thread; errors are
   * swallowed, with no retry and no result. Example payload:
   * {"action":"notification_ack","last_id":42,"kind":"chat"}, where blank filters are left out.
   */
  public static void ackNotification(
      @Nullable Context context,
      int lastId,
      @Nullable String filterKind,
      @Nullable String filterConversation
  ) {
    if (context == null || lastId <= 0) return;
    SharedPreferences prefs = context.getApplicationContext()
        .getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
    String cookieHeader = prefs.getString("cookie_header", "");
    String apiUrl = prefs.getString("app_api_url", "");
    if (cookieHeader == null || cookieHeader.trim().isEmpty()) return;
    if (apiUrl == null || apiUrl.trim().isEmpty()) return;

    String safeFilterKind = filterKind == null ? "" : filterKind.trim();
    String safeFilterConversation = filterConversation == null ? "" : filterConversation.trim();
    new Thread(() -> {
      try {
        JSONObject payload = new JSONObject();
        payload.put("action", "notification_ack");
        payload.put("last_id", lastId);
        if (!safeFilterKind.isEmpty()) payload.put("kind", safeFilterKind);
        if (!safeFilterConversation.isEmpty()) payload.put("conversation_key", safeFilterConversation);
        // This overload passes no Context, so cookies set in the ack response are not stored.
        postJson(apiUrl, payload, cookieHeader);
      } catch (Throwable ignored) {
      }
    }).start();
  }

  /**
   * A GET with 12 s timeouts. For status 400 or above the error body is parsed instead of
   * throwing, so callers must inspect the returned JSON. A missing stream or an empty body gives
   * an empty JSONObject, and a non-JSON body throws JSONException. Lines are joined without
   * newlines, which JSON tolerates because raw newlines can only appear as whitespace.
   */
  @NonNull
  public static JSONObject fetchJson(@NonNull String urlString) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setUseCaches(false);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", getWrapperUserAgent());

    int status = connection.getResponseCode();
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (stream == null) return new JSONObject();

    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) builder.append(line);
    }

    String text = builder.toString().trim();
    if (text.isEmpty()) return new JSONObject();
    return new JSONObject(text);
  }

  /**
   * The three overloads below all delegate to the five-argument form; the ones without a Context
   * never persist response cookies.
   */
  @NonNull
  public static JSONObject postJson(@NonNull String urlString, @NonNull JSONObject payload, @NonNull String cookieHeader) throws Exception {
    return postJson(null, urlString, payload, cookieHeader, null);
  }

  @NonNull
  public static JSONObject postJson(@Nullable Context context, @NonNull String urlString, @NonNull JSONObject payload, @NonNull String cookieHeader) throws Exception {
    return postJson(context, urlString, payload, cookieHeader, null);
  }

  @NonNull
  public static JSONObject postJson(@NonNull String urlString, @NonNull JSONObject payload, @NonNull String cookieHeader, @Nullable Map<String, String> extraHeaders) throws Exception {
    return postJson(null, urlString, payload, cookieHeader, extraHeaders);
  }

  /**
   * POSTs payload as UTF-8 JSON with 12 s timeouts and returns the parsed response, using the same
   * error-stream and empty-body rules as fetchJson.
   */
  @NonNull
  public static JSONObject postJson(@Nullable Context context, @NonNull String urlString, @NonNull JSONObject payload, @NonNull String cookieHeader, @Nullable Map<String, String> extraHeaders) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setUseCaches(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", getWrapperUserAgent());

    // A blank cookie header sends no Cookie header at all.
    if (cookieHeader != null && !cookieHeader.trim().isEmpty()) {
      connection.setRequestProperty("Cookie", cookieHeader);
    }

    // Extra headers are set after the defaults, so they can replace Accept, User-Agent,
    // Content-Type or Cookie. Entries with a null key or value are skipped.
    if (extraHeaders != null) {
      for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
        if (entry.getKey() == null || entry.getValue() == null) continue;
        connection.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }

    byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(body);
    }

    // getResponseCode sends the request and waits for the status. Cookies are persisted before the
    // body is read and whatever the status, so an error response that sets or clears cookies is
    // still recorded. A failure while persisting does not stop the response from being returned.
    int status = connection.getResponseCode();
    if (context != null) {
      try {
        persistCookiesFromResponse(context, urlString, cookieHeader, connection);
      } catch (Throwable ignored) {
      }
    }
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (stream == null) return new JSONObject();

    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) builder.append(line);
    }

    String text = builder.toString().trim();
    if (text.isEmpty()) return new JSONObject();
    return new JSONObject(text);
  }

  /**
   * Writes the merged cookie to the same preference that ackNotification reads, then mirrors it
   * into the WebView. apply() saves asynchronously, so a read right after may briefly see the old
   * value in another process.
   */
  private static void persistCookiesFromResponse(
      @Nullable Context context,
      @Nullable String urlString,
      @Nullable String cookieHeader,
      @Nullable HttpURLConnection connection
  ) {
    if (context == null || connection == null) return;

    List<String> setCookieHeaders = extractSetCookieHeaders(connection);
    // The stored cookie is rewritten only when the response actually set cookies; an empty result
    // is stored only when it clears cookies that were sent, as a logout does.
    if (setCookieHeaders.isEmpty()) return;

    // Example: sent "sid=1" with a response "sid=; Path=/" merges to "", and because a cookie was
    // sent, the empty string is stored.
    String mergedCookie = mergeCookieHeader(cookieHeader, setCookieHeaders);
    if (mergedCookie.isEmpty() && trim(cookieHeader).isEmpty()) return;

    context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE)
        .edit()
        .putString("cookie_header", mergedCookie)
        .apply();

    syncCookieManager(context, urlString, mergedCookie);
  }

  /**
   * Header names are compared ignoring case because HttpURLConnection reports them as the server
   * sent them. The null key holds the status line and is skipped.
   */
  @NonNull
  private static List<String> extractSetCookieHeaders(@NonNull HttpURLConnection connection) {
    List<String> out = new ArrayList<>();
    Map<String, List<String>> headers = connection.getHeaderFields();
    if (headers == null || headers.isEmpty()) return out;

    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if (entry.getKey() == null) continue;
      if (!"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
      List<String> values = entry.getValue();
      if (values == null) continue;
      for (String value : values) {
        String safeValue = trim(value);
        if (!safeValue.isEmpty()) out.add(safeValue);
      }
    }

    return out;
  }

  /**
   * The LinkedHashMap keeps first-insertion order, and a later Set-Cookie for an existing name
   * updates the value in place. Example: "a=1; b=2" plus "b=3; Path=/" and "c=4" gives "a=1; b=3;
   * c=4". Names match case-sensitively, and domain, path and expiry attributes are ignored.
   */
  @NonNull
  private static String mergeCookieHeader(@Nullable String existingCookieHeader, @Nullable List<String> setCookieHeaders) {
    LinkedHashMap<String, String> jar = new LinkedHashMap<>();
    appendCookieHeader(jar, existingCookieHeader);
    if (setCookieHeaders != null) {
      for (String setCookieHeader : setCookieHeaders) {
        appendSetCookieHeader(jar, setCookieHeader);
      }
    }

    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> entry : jar.entrySet()) {
      String name = trim(entry.getKey());
      String value = trim(entry.getValue());
      // Cookies with empty values are dropped; a Set-Cookie that clears a value has already
      // removed the name in appendSetCookieHeader.
      if (name.isEmpty() || value.isEmpty()) continue;
      if (out.length() > 0) out.append("; ");
      out.append(name).append("=").append(value);
    }
    return out.toString();
  }

  /**
   * Parts with no '=' or a leading '=' are skipped, as are empty values. The split is at the first
   * '=', so "tok=a=b" keeps the value "a=b"; a repeated name keeps its last value.
   */
  private static void appendCookieHeader(@NonNull LinkedHashMap<String, String> jar, @Nullable String cookieHeader) {
    String source = trim(cookieHeader);
    if (source.isEmpty()) return;

    String[] parts = source.split(";");
    for (String part : parts) {
      String pair = trim(part);
      int eq = pair.indexOf('=');
      if (eq <= 0) continue;
      String name = trim(pair.substring(0, eq));
      String value = trim(pair.substring(eq + 1));
      if (name.isEmpty() || value.isEmpty()) continue;
      jar.put(name, value);
    }
  }

  /**
   * Only the name=value before the first ';' is used, so "sid=xyz; Path=/; HttpOnly" stores
   * sid=xyz and drops the attributes.
   */
  private static void appendSetCookieHeader(@NonNull LinkedHashMap<String, String> jar, @Nullable String setCookieHeader) {
    String source = trim(setCookieHeader);
    if (source.isEmpty()) return;

    int semi = source.indexOf(';');
    if (semi >= 0) source = source.substring(0, semi);

    int eq = source.indexOf('=');
    if (eq <= 0) return;

    String name = trim(source.substring(0, eq));
    String value = trim(source.substring(eq + 1));
    if (name.isEmpty()) return;
    // An empty value clears the cookie, as a logout does.
    if (value.isEmpty()) jar.remove(name);
    else jar.put(name, value);
  }

  /**
   * Returns early for an empty cookie. A blank URL falls back to the web_base_url resource. Each
   * pair is set separately with Path=/ so it covers every path on that URL's host, and flush
   * writes the cookies to storage. Any Throwable from the WebView is ignored so the HTTP result is
   * unaffected.
   */
  private static void syncCookieManager(@Nullable Context context, @Nullable String urlString, @Nullable String cookieHeader) {
    if (context == null) return;
    String cookie = trim(cookieHeader);
    if (cookie.isEmpty()) return;
    String safeUrl = trim(urlString);
    if (safeUrl.isEmpty()) safeUrl = trim(context.getString(R.string.web_base_url));
    if (safeUrl.isEmpty()) return;

    try {
      android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);

      String[] parts = cookie.split(";");
      for (String part : parts) {
        String pair = trim(part);
        if (pair.isEmpty()) continue;
        int eq = pair.indexOf('=');
        if (eq <= 0) continue;
        cookieManager.setCookie(safeUrl, pair + "; Path=/");
      }
      cookieManager.flush();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Maps null to "" so the cookie helpers treat null and blank input the same way.
   */
  @NonNull
  private static String trim(@Nullable String value) {
    return value == null ? "" : value.trim();
  }
}
