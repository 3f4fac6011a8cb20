/*
 * Exercises the incoming voice-call flow across VoiceCallRingService, IncomingVoiceCallActivity,
 * VoiceCallActionReceiver and the Telecom Connection, checking notifications, vibration, started
 * intents and the call states the site records. Before each test, MANAGE_OWN_CALLS is granted and
 * telecom is put in MANUAL request mode, so incoming calls wait until the test allows them. User 1
 * is logged in as part of the same setup. Robolectric records started services rather than running
 * them, so ring builds the service from the recorded start intent. deliver then feeds later
 * intents, such as stop, mute or a second call, to that same instance.
 */
package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceCallTest extends SiteTest {
    private ShadowTelecomManager telecom;

    @Before
    public void allowCalls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        // In MANUAL mode an incoming call stays pending until allowIncomingCall creates its
        // Connection.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        startLoggedIn();
    }

    /** What the push service hands VoiceCallRingService.start for call 42 from Ivan (user 2). */
    private VoiceCallRingService ring() {
        shadowOf(app).clearStartedServices();
        VoiceCallRingService.start(app, new Intent().putExtra("call_id", 42).putExtra("title", "Входящо обаждане")
                .putExtra("body", "Иван се обажда").putExtra("caller_name", "Иван Петров")
                .putExtra("caller_avatar_url", "/fbp/avatar.php?u=2").putExtra("open_path", "").putExtra("conversation_key", "voice_call:42"));
        // Calls 43 and 44 in later tests reuse this service instance through deliver.
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(VoiceCallRingService.class, start).create().startCommand(0, 1).get();
    }

    private Vibrator vibrator() {
        // The default vibrator is reached through VibratorManager, whose shadow reports whether it
        // is vibrating.
        return ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    }

    /** Hands the service the intent that its static helpers sent, as Android would. */
    private static void deliver(VoiceCallRingService service, Intent intent) {
        // Fails unless the intent is explicit for the ring service; startId 2 just distinguishes
        // it from the first start.
        assertEquals(VoiceCallRingService.class.getName(), intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, 2);
    }

    /**
     * Returns the site's state for the call with this id, or "" if the site has no such call.
     */
    private String callState(int id) throws Exception {
        JSONArray calls = site.state().getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) if (calls.getJSONObject(i).getInt("id") == id) return calls.getJSONObject(i).getString("state");
        return "";
    }

    private Intent startedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && shadowOf(app).peekNextStartedActivity() != null) next = shadowOf(app).getNextStartedActivity();
        return next;
    }

    @Test
    public void ringPostsCallNotificationRingsHandsToTelecomAndTimesOut() throws Exception {
        VoiceCallRingService service = ring();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Each call gets its own foreground notification id from notificationIdForCall, which lets
        // call 42's notification be checked apart from another call's.
        assertEquals(VoiceCallRingService.notificationIdForCall(42), shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Иван Петров", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Приеми", n.actions[0].title.toString());
        assertEquals("Заглуши", n.actions[1].title.toString());
        assertEquals("Откажи", n.actions[2].title.toString());
        assertEquals(IncomingVoiceCallActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // The call id reaches Telecom inside the EXTRA_INCOMING_CALL_EXTRAS bundle.
        assertEquals(42, telecom.getLastIncomingCall().extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS).getInt("call_id"));

        // Sixty seconds of main-looper time passes the ring timeout. The service then declines the
        // call on the site and sends itself a stop intent, which is delivered by hand below.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> callState(42).equals("declined"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCallRingService.ACTION_STOP, stop.getAction());
        deliver(service, stop);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertNull(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(VoiceCallRingService.notificationIdForCall(42)));
    }

    @Test
    public void aStopForAnEarlierCallLeavesTheRingingOneAndNoRingWithNotificationsOff() throws Exception {
        VoiceCallRingService service = ring();
        // A second call arriving while 42 rings goes to the same service.
        VoiceCallRingService.start(app, new Intent().putExtra("call_id", 43).putExtra("caller_name", "Елена Георгиева"));
        deliver(service, shadowOf(app).getNextStartedService());
        VoiceCallRingService.stop(app, 42);
        // A stop for 42 removes only 42's notification; call 43 keeps the service running,
        // vibrating and in the foreground.
        deliver(service, shadowOf(app).getNextStartedService());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(VoiceCallRingService.notificationIdForCall(43), shadowOf(service).getLastForegroundNotificationId());
        assertNull(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(VoiceCallRingService.notificationIdForCall(42)));

        // With notifications off, start starts no service at all, so the service never runs
        // without being able to call startForeground.
        prefs.edit().putBoolean("notifications_enabled", false).commit();
        VoiceCallRingService.start(app, new Intent().putExtra("call_id", 44));
        assertNull("no foreground start that cannot reach startForeground", shadowOf(app).getNextStartedService());
    }

    @Test
    public void callScreenShowsCallerMutesAndDeclines() throws Exception {
        VoiceCallRingService service = ring();
        // The call screen is launched from the full-screen intent saved in the foreground
        // notification.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        IncomingVoiceCallActivity activity = Robolectric.buildActivity(IncomingVoiceCallActivity.class, screen).setup().get();
        assertEquals("Входящо обаждане", ((TextView) activity.findViewById(R.id.voiceCallTitle)).getText().toString());
        assertEquals("Иван Петров", ((TextView) activity.findViewById(R.id.voiceCallerName)).getText().toString());
        // The initial is the first letter of the caller name, "Иван Петров" giving "И".
        assertEquals("И", ((TextView) activity.findViewById(R.id.voiceCallerInitial)).getText().toString());
        // The avatar is loaded in the background from the relative caller_avatar_url, so its
        // visibility is awaited.
        await(() -> activity.findViewById(R.id.voiceCallerAvatar).getVisibility() == View.VISIBLE);

        Button mute = activity.findViewById(R.id.buttonVoiceMute);
        // Muting disables the button, shows the muted text and sends the service an intent;
        // delivering it stops the vibration.
        mute.performClick();
        assertFalse(mute.isEnabled());
        assertEquals(activity.getString(R.string.voice_call_muted_body), ((TextView) activity.findViewById(R.id.voiceCallBody)).getText().toString());
        deliver(service, shadowOf(app).getNextStartedService());
        assertFalse(shadowOf(vibrator()).isVibrating());

        // Declining finishes the screen at once, and the site's declined state follows in the
        // background.
        activity.findViewById(R.id.buttonVoiceDecline).performClick();
        assertTrue(activity.isFinishing());
        await(() -> callState(42).equals("declined"));
    }

    @Test
    public void closeBroadcastClosesTheScreen() {
        // The call id is given as the text "42", yet close(app, 42) matches it, so the screen
        // reads text ids as numbers.
        Intent screen = new Intent(app, IncomingVoiceCallActivity.class).putExtra("call_id", "42");
        IncomingVoiceCallActivity activity = Robolectric.buildActivity(IncomingVoiceCallActivity.class, screen).setup().get();
        IncomingVoiceCallActivity.close(app, 43);
        ShadowLooper.idleMainLooper();
        assertFalse("another call's close leaves it", activity.isFinishing());
        IncomingVoiceCallActivity.close(app, 42);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationActionsAcceptAndEnd() throws Exception {
        VoiceCallRingService service = ring();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Accept opens MainActivity on the phone page. The query gets auto_open=1 and
        // auto_accept=1, cc_accept_source=notification and cc_route=bluetooth, and the service is
        // told ACTION_ACCEPTED.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        Intent main = startedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/fbp/phone.php?call_id=42&auto_open=1&auto_accept=1&cc_accept_source=notification&cc_route=bluetooth", main.getStringExtra("open_path"));
        assertEquals(VoiceCallRingService.ACTION_ACCEPTED, shadowOf(app).getNextStartedService().getAction());

        app.sendBroadcast(new Intent(app, VoiceCallActionReceiver.class).setAction(VoiceCallActionReceiver.ACTION_END).putExtra("call_id", 42));
        ShadowLooper.idleMainLooper();
        await(() -> callState(42).equals("ended"));
        // The end request for call 43 is awaited by waiting until "phone_api end_call" appears
        // twice in the log; afterwards 43 is still ringing because user 1 takes no part in it.
        app.sendBroadcast(new Intent(app, VoiceCallActionReceiver.class).setAction(VoiceCallActionReceiver.ACTION_END).putExtra("call_id", 43));
        ShadowLooper.idleMainLooper();
        await(() -> requests().contains("phone_api end_call") && requests().indexOf("phone_api end_call") != requests().lastIndexOf("phone_api end_call"));
        assertEquals("user 1 takes no part in call 43", "ringing", callState(43));
    }

    @Test
    public void telecomAnswerRejectAndDisconnect() throws Exception {
        ring();
        // allowIncomingCall hands back the Connection the app created, which starts ringing with
        // the caller name as its display name.
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("Иван Петров", connection.getCallerDisplayName());
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        // Same open path as the notification accept, but with cc_accept_source=telecom.
        assertEquals("/fbp/phone.php?call_id=42&auto_open=1&auto_accept=1&cc_accept_source=telecom&cc_route=bluetooth",
                startedActivity().getStringExtra("open_path"));
        connection.onDisconnect();
        ShadowLooper.idleMainLooper();
        await(() -> callState(42).equals("ended"));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());

        // A second ring for call 42 gives a new Connection, and rejecting it records declined on
        // the site.
        ring();
        Connection second = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        second.onReject();
        ShadowLooper.idleMainLooper();
        await(() -> callState(42).equals("declined"));
    }

    @Test
    public void callIdsOpenPathsAndCsrfTokens() throws Exception {
        JalnoRixFirebaseMessagingService push = Robolectric.buildService(JalnoRixFirebaseMessagingService.class).create().get();
        shadowOf(app).clearStartedServices();
        // This push has no kind, yet the call id 43 is taken from the open path's call_id query
        // value and a ring service is started.
        push.onMessageReceived(PushMessageTest.push("open_path", "/fbp/phone.php?call_id=43&x=1"));
        assertEquals(43, shadowOf(app).getNextStartedService().getIntExtra("call_id", 0));
        push.onMessageReceived(PushMessageTest.push("kind", "voice_call", "conversation_key", "voice_call:44"));
        assertEquals(44, shadowOf(app).getNextStartedService().getIntExtra("call_id", 0));

        // A call id given as text is read, and a key already in the open path is kept.
        app.sendBroadcast(new Intent(app, VoiceCallActionReceiver.class).setAction(VoiceCallActionReceiver.ACTION_ACCEPT)
                .putExtra("call_id", "42").putExtra("open_path", "/fbp/phone.php?call_id=42&cc_route=earpiece").putExtra("accept_source", "phone"));
        ShadowLooper.idleMainLooper();
        // The cc_route already in the path is kept. Only the missing keys are appended, in the
        // order auto_open, auto_accept, cc_accept_source.
        assertEquals("/fbp/phone.php?call_id=42&cc_route=earpiece&auto_open=1&auto_accept=1&cc_accept_source=phone", startedActivity().getStringExtra("open_path"));

        // parseCsrf finds the token in a script boot object's csrf field or in an input named
        // csrf, and returns "" when neither is present.
        assertEquals("a b", csrf("<script>CC_PHONE_BOOT = {callId: 1,\n csrf: \"a b\"};</script>"));
        assertEquals("tok", csrf("<form><input name=\"csrf\" value=\"tok\"></form>"));
        assertEquals("", csrf("<p>Влез</p>"));

        // Without a valid session the call page has no token, and nothing is posted.
        prefs.edit().putString("cookie_header", "FBPSESSID=expired").commit();
        // The receiver first fetches the call page for 42, logged as "phone.php 42". It finds no
        // token there, and the extra 200 ms sleep gives any decline post time to appear before
        // checking that none was made.
        app.sendBroadcast(new Intent(app, VoiceCallActionReceiver.class).setAction(VoiceCallActionReceiver.ACTION_DECLINE).putExtra("call_id", 42));
        ShadowLooper.idleMainLooper();
        await(() -> requests().contains("phone.php 42"));
        Thread.sleep(200);
        assertFalse(requests().contains("phone_api decline_call"));
        assertEquals("ringing", callState(42));
    }

    private static String csrf(String html) {
        // parseCsrf is private to VoiceCallActionReceiver, so it is reached by reflection with a
        // single String argument.
        return ReflectionHelpers.callStaticMethod(VoiceCallActionReceiver.class, "parseCsrf", ReflectionHelpers.ClassParameter.from(String.class, html));
    }
}
