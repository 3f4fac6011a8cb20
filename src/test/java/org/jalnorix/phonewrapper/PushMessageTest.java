/*
 * Drives JalnoRixFirebaseMessagingService.onMessageReceived with data-only RemoteMessages and
 * checks what it posts to the shadow NotificationManager, which activities and services it starts,
 * and what the site records. Each test first calls startLoggedIn so the app holds user 1's
 * session. Tests then flip SharedPreferences keys between pushes to mute kinds, change the preview
 * mode, mark the app as in the foreground or hand calls to another handler. Chat notifications are
 * fetched by the id AppNotificationHelper derives from the conversation key, so a later push for
 * the same key is read back from the same slot.
 */
package org.jalnorix.phonewrapper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends SiteTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own created service
     * on top of the fresh setup from SiteTest.
     */
    private final JalnoRixFirebaseMessagingService service = Robolectric.buildService(JalnoRixFirebaseMessagingService.class).create().get();

    /**
     * Arguments are read as alternating key and value, so push("kind", "dm") adds one data entry,
     * kind=dm; an odd count would fail at keyValues[i + 1].
     */
    static RemoteMessage push(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        return builder.build();
    }

    /**
     * Carries every field the DM path reads. "unread" is the 2 that count_only mode later shows,
     * and conversation_key "dm:1:2" selects the notification id that the tests look up.
     */
    static RemoteMessage dmPush() {
        return push("kind", "dm", "title", "Иван Петров", "body", "Ще минеш ли довечера?", "sender_name", "Иван Петров",
                "sender_avatar_url", "http://localhost:18765/fbp/avatar.php?u=2", "conversation_key", "dm:1:2",
                "open_path", "/fbp/chat.php?dm=2", "reply_target", "{\"conversation_key\":\"dm:1:2\"}", "unread", "2");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void dmPushShowsMessagingNotificationWithReplyThatOpensThePath() throws Exception {
        startLoggedIn();
        // Called directly on the built service; no messaging backend is involved.
        service.onMessageReceived(dmPush());

        Notification n = notifications().getNotification(AppNotificationHelper.notificationIdForConversation("dm:1:2"));
        assertNotNull(n);
        assertEquals("chat_dm", n.getChannelId());
        // The message text is read back through MessagingStyle rather than EXTRA_TEXT, because DM
        // notifications carry their body as a style message.
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals("Ще минеш ли довечера?", style.getMessages().get(0).getText().toString());
        assertNotNull(n.getLargeIcon());
        assertEquals(app.getString(R.string.notification_reply_action), n.actions[0].title.toString());
        // The reply action's first RemoteInput uses the result key "cc_reply_text", which is where
        // typed reply text is stored.
        assertEquals("cc_reply_text", n.actions[0].getRemoteInputs()[0].getResultKey());

        // Robolectric records the activity started by the content intent instead of launching it,
        // and getNextStartedActivity reads that record.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/fbp/chat.php?dm=2", open.getStringExtra("open_path"));
    }

    @Test
    public void kindFilteringPreviewModesAndForeground() throws Exception {
        startLoggedIn();
        // With notify_chat_family false the family push is dropped, and kesh is dropped because
        // notify_kesh was never set to true, so the manager stays empty.
        prefs.edit().putBoolean("notify_chat_family", false).commit();
        service.onMessageReceived(push("kind", "family", "title", "Семейство", "body", "Обядът е в един.", "conversation_key", "ch:family"));
        service.onMessageReceived(push("kind", "kesh", "title", "Кеш", "body", "Напомняне"));
        assertEquals("a muted kind, and kesh until it is switched on, show nothing", 0, notifications().size());

        // In count_only mode the text is built from the "unread" field, giving "Нови съобщения: 2"
        // for unread "2" rather than the body.
        prefs.edit().putString("notification_preview_mode", "count_only").commit();
        service.onMessageReceived(dmPush());
        Notification n = notifications().getNotification(AppNotificationHelper.notificationIdForConversation("dm:1:2"));
        assertEquals("Нови съобщения: 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // In sender_only mode the text becomes the sender_name and the body is hidden.
        prefs.edit().putString("notification_preview_mode", "sender_only").commit();
        service.onMessageReceived(dmPush());
        n = notifications().getNotification(AppNotificationHelper.notificationIdForConversation("dm:1:2"));
        assertEquals("Иван Петров", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier notifications are cancelled first, so a size of 0 here can only mean the
        // foreground flag suppressed this push.
        prefs.edit().putBoolean("app_in_foreground", true).commit();
        service.onMessageReceived(dmPush());
        assertEquals("in the foreground no notification is shown", 0, notifications().size());
    }

    @Test
    public void keshPushIsShownAndAcknowledgedOnTheSite() throws Exception {
        startLoggedIn();
        prefs.edit().putBoolean("notify_kesh", true).commit();
        service.onMessageReceived(push("kind", "kesh", "title", "Кеш", "body", "Напомняне: сметката за ток", "last_id", "105"));

        // Kesh pushes go to the fixed NOTIF_UNREAD id rather than to a per-conversation id.
        Notification n = notifications().getNotification(AppNotificationHelper.NOTIF_UNREAD);
        assertEquals("Напомняне: сметката за ток", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Acknowledging runs in the background, so the test polls until the site's snapshot no
        // longer lists a "kesh" channel, then checks the ack request in the log.
        await(() -> !snapshot().getJSONArray("channels").toString().contains("\"kesh\""));
        assertTrue(requests().contains("api notification_ack"));
    }

    @Test
    public void voiceCallPushStartsRingingAndStopPushStopsIt() throws Exception {
        startLoggedIn();
        // sender_name becomes the ring service's caller_name, and call_id "42" arrives as text but
        // is read as the int 42.
        service.onMessageReceived(push("kind", "voice_call", "title", "Входящо обаждане", "body", "Иван се обажда",
                "sender_name", "Иван Петров", "call_id", "42"));
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCallRingService.ACTION_START, ring.getAction());
        assertEquals(42, ring.getIntExtra("call_id", 0));
        assertEquals("Иван Петров", ring.getStringExtra("caller_name"));

        // Once voice_call_handler is "other", a new call starts no service; the earlier start was
        // already taken off the queue, so null means nothing new.
        prefs.edit().putString("voice_call_handler", "other").commit();
        service.onMessageReceived(push("kind", "voice_call", "call_id", "43"));
        assertNull("another handler owns calls", shadowOf(app).getNextStartedService());

        // The cancel carries no call_id; the id 42 is taken from the "voice_call:42" conversation
        // key.
        service.onMessageReceived(push("kind", "voice_call_cancelled", "conversation_key", "voice_call:42"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCallRingService.ACTION_STOP, stop.getAction());
        assertEquals(42, stop.getIntExtra("call_id", 0));
    }

    @Test
    public void quickRepliesAreTrimmedToFourAndBadJsonFallsBackToTheDefault() throws Exception {
        startLoggedIn();
        // Six entries, one of them blank. The result is five actions: the reply at index 0 plus
        // "1", "2", "3", "4". The blank is skipped and "5" is cut, so index 4 holds "4"; had the
        // blank been kept it would hold "3".
        service.onMessageReceived(push("kind", "gdm", "title", "Пикник", "body", "?", "conversation_key", "gdm:7",
                "reply_target", "{\"conversation_key\":\"gdm:7\"}", "quick_replies", "[\"1\",\" \",\"2\",\"3\",\"4\",\"5\"]"));
        Notification n = notifications().getNotification(AppNotificationHelper.notificationIdForConversation("gdm:7"));
        assertEquals(5, n.actions.length);
        assertEquals("4", n.actions[4].title.toString());

        // "[oops" is not valid JSON, so the quick replies fall back to the single default, leaving
        // two actions: reply and quick_reply_ok.
        service.onMessageReceived(push("kind", "gdm", "title", "Пикник", "body", "?", "conversation_key", "gdm:7",
                "reply_target", "{\"conversation_key\":\"gdm:7\"}", "quick_replies", "[oops"));
        n = notifications().getNotification(AppNotificationHelper.notificationIdForConversation("gdm:7"));
        assertEquals(2, n.actions.length);
        assertEquals(app.getString(R.string.quick_reply_ok), n.actions[1].title.toString());
    }
}
