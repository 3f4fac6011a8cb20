/*
 * Tests the notification paths against the test site: push token registration, the periodic poll
 * worker, Kesh acknowledgement and speech, quick replies from notifications, and mark-read. Each
 * test logs in through SiteTest's helper and sets notification toggles in the shared preferences.
 * It then triggers a push through JalnoRixFirebaseMessagingService, a poll through the worker, or
 * a notification action. Finally it checks both the posted notifications and what the site
 * recorded. Fixed 200 ms sleeps are used where the expected result is that nothing reaches the
 * site, because an absence gives no condition to await.
 */
package org.jalnorix.phonewrapper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationJobsTest extends SiteTest {
    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ListenableWorker.Result poll() {
        // doWork runs the worker on the calling thread and returns its result, so the poll has
        // finished by the time this returns.
        return TestWorkerBuilder.from(app, NotificationPollWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    /**
     * Renders the site's last message as "conversation sender text" for one-line comparisons.
     */
    private String lastMessage() throws Exception {
        JSONArray messages = site.state().getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        return last.getString("conversation") + " " + last.getInt("from") + " " + last.getString("text");
    }

    @Test
    public void newTokenIsRegisteredOnceASessionExistsAndNotAgainWhenUnchanged() throws Exception {
        JalnoRixFirebaseMessagingService service = Robolectric.buildService(JalnoRixFirebaseMessagingService.class).create().get();
        // No session cookie exists yet, so the token is held back instead of sent.
        service.onNewToken("token-abc");
        Thread.sleep(200);
        assertEquals("no session yet: the token waits", 0, count("api register_push"));

        // Logging in loads a page that leaves a cookie; MainActivity's onPageFinished then sends
        // the waiting token.
        startLoggedIn();
        String installId = prefs.getString("install_id", "");
        await(() -> site.state().getJSONObject("tokens").has(installId));
        assertEquals("token-abc", site.state().getJSONObject("tokens").getJSONObject(installId).getString("fcm"));
        // The hash of the registered token is stored once registration has completed.
        await(() -> prefs.contains("last_registered_fcm_hash"));

        // The same token again matches the stored hash, so the register count stays at one.
        service.onNewToken("token-abc");
        Thread.sleep(200);
        assertEquals(1, count("api register_push"));
    }

    @Test
    public void pollPostsSummaryOrActionableNotificationAndClearsIt() throws Exception {
        startLoggedIn();
        // With direct messages off, the summary counts one unread item, from the family channel,
        // and opens chat.php?channel=family.
        prefs.edit().putBoolean("notify_chat_dm", false).commit();
        assertEquals(ListenableWorker.Result.success(), poll());
        Notification summary = shadowOf(manager()).getNotification(AppNotificationHelper.NOTIF_UNREAD);
        assertEquals("Семейство", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notification_unread_total, 1), summary.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(base + "/fbp/chat.php?channel=family", shadowOf(summary.contentIntent).getSavedIntent().getDataString());

        // With direct messages on, the group chat that takes replies gets an actionable notification.
        prefs.edit().putBoolean("notify_chat_dm", true).commit();
        poll();
        Notification actionable = shadowOf(manager()).getNotification(AppNotificationHelper.notificationIdForConversation("gdm:7"));
        assertEquals("Пикник в неделя", actionable.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
        // The first preset reply sits at index 1, after the first action.
        assertEquals("Идвам", actionable.actions[1].title.toString());
        // This poll stores a total of three unread items.
        assertEquals(3, prefs.getInt("last_notification_total", 0));

        // Acknowledging everything up to id 1000 directly at the site leaves nothing unread for
        // the next poll.
        JSONObject ack = new JSONObject().put("action", "notification_ack").put("last_id", 1000);
        AppNotificationHelper.postJson(base + "/fbp/api.php", ack, site.sessionCookieFor(1));
        poll();
        assertNull("nothing unread: the summary is cleared", shadowOf(manager()).getNotification(AppNotificationHelper.NOTIF_UNREAD));
    }

    @Test
    public void pollAcknowledgesCalendarAndKeshAndSpeaksKesh() throws Exception {
        startLoggedIn();
        // TTS is switched on as well, so the Kesh item is handed to KeshTtsService.
        prefs.edit().putBoolean("notify_calendar", true).putBoolean("notify_kesh", true).putBoolean("notify_kesh_tts", true).commit();
        poll();
        // One acknowledgement goes out for calendar and one for Kesh, so both leave the snapshot's
        // channel list.
        await(() -> count("api notification_ack") == 2);
        String channels = snapshot().getJSONArray("channels").toString();
        assertFalse(channels.contains("calendar"));
        // Quoted, so that a channel such as kesh_voice does not count as a match.
        assertFalse(channels.contains("\"kesh\""));
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals(KeshTtsService.ACTION_SPEAK, speak.getAction());
        assertEquals("Напомняне: сметката за ток", speak.getStringExtra(KeshTtsService.EXTRA_TEXT));
        // The spoken item's id, 105, is stored once the speak intent has been queued.
        assertEquals(105, prefs.getInt("last_kesh_tts_id", 0));
    }

    @Test
    public void typedAndPresetRepliesReachTheSiteAndCancelTheNotification() throws Exception {
        startLoggedIn();
        JalnoRixFirebaseMessagingService service = Robolectric.buildService(JalnoRixFirebaseMessagingService.class).create().get();
        service.onMessageReceived(PushMessageTest.dmPush());
        int id = AppNotificationHelper.notificationIdForConversation("dm:1:2");
        Notification.Action reply = shadowOf(manager()).getNotification(id).actions[0];

        // A blank typed reply, placed in an intent the same way the system does after a
        // RemoteInput entry.
        Intent empty = new Intent();
        Bundle blank = new Bundle();
        blank.putCharSequence("cc_reply_text", "  ");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), empty, blank);
        // The filled-in intent is merged into the action's PendingIntent when it is sent.
        reply.actionIntent.send(app, 0, empty);
        Thread.sleep(200);
        assertEquals("an empty reply sends nothing", 0, count("api push_quick_reply"));

        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("cc_reply_text", "Да, в осем.");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(app, 0, typed);
        // The notification is cancelled once the typed reply is posted, and the site records the
        // reply from user 1 in dm:1:2.
        await(() -> shadowOf(manager()).getNotification(id) == null);
        assertEquals("dm:1:2 1 Да, в осем.", lastMessage());
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
                .filter(r -> r instanceof NotificationReplyReceiver).findFirst().get();
        // wentAsync shows the receiver called goAsync, which keeps the broadcast open while the
        // reply is posted.
        assertTrue("the broadcast is held until the reply is posted", shadowOf(receiver).wentAsync());

        // The blank preset " " is dropped, so the three actions are the typed reply and the two
        // remaining presets.
        service.onMessageReceived(PushMessageTest.push("kind", "gdm", "title", "Пикник в неделя", "body", "Кой носи скарата?",
                "conversation_key", "gdm:7", "reply_target", "{\"conversation_key\":\"gdm:7\"}", "quick_replies", "[\"Идвам\",\" \",\"Закъснявам\"]"));
        int groupId = AppNotificationHelper.notificationIdForConversation("gdm:7");
        Notification group = shadowOf(manager()).getNotification(groupId);
        assertEquals(3, group.actions.length);
        // actions[2] is the second kept preset, sent without any RemoteInput results.
        group.actions[2].actionIntent.send();
        await(() -> shadowOf(manager()).getNotification(groupId) == null);
        assertEquals("gdm:7 1 Закъснявам", lastMessage());
        assertFalse("a reply marks the conversation read", snapshot().toString().contains("gdm:7"));
    }

    @Test
    public void markReadCancelsAndAcknowledges() throws Exception {
        startLoggedIn();
        prefs.edit().putBoolean("notify_calendar", true).commit();
        JalnoRixFirebaseMessagingService service = Robolectric.buildService(JalnoRixFirebaseMessagingService.class).create().get();
        // With notify_calendar on, a calendar push lands in the shared unread summary.
        service.onMessageReceived(PushMessageTest.push("kind", "calendar", "title", "Календар", "body", "Зъболекар", "conversation_key", "calendar:5"));
        assertNotNull(shadowOf(manager()).getNotification(AppNotificationHelper.NOTIF_UNREAD));

        // The broadcast carries the notification to cancel, plus the kind, the key and the last id
        // (104) to acknowledge at the site.
        app.sendBroadcast(new Intent(app, NotificationMarkReadReceiver.class)
                .putExtra("notification_id", AppNotificationHelper.NOTIF_UNREAD)
                .putExtra("last_id", 104).putExtra("notification_kind", "calendar").putExtra("conversation_key", "calendar"));
        // Idling the main looper delivers the broadcast before the cancel is checked.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(manager()).getNotification(AppNotificationHelper.NOTIF_UNREAD));
        await(() -> !snapshot().toString().contains("calendar"));
    }
}
