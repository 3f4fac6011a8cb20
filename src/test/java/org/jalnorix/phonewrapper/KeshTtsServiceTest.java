/*
 * Drives KeshTtsService the way the app starts it. startSpeak queues a service intent, and the
 * test builds a real service instance from that intent and starts it. One test follows a spoken
 * reminder from the foreground notification, through text-to-speech init, to the service stopping
 * itself once the utterance ends. The other uses the notification's stop action and checks that
 * blank text starts nothing.
 */
package org.jalnorix.phonewrapper;

import android.app.Notification;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeshTtsServiceTest extends SiteTest {
    private KeshTtsService started(String text) {
        // startSpeak only queues an intent; the service is then built from that intent and run
        // through create and one start command.
        KeshTtsService.startSpeak(app, "Кеш", text, 105);
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(KeshTtsService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void speaksInTheForegroundAndStopsWhenDone() {
        KeshTtsService service = started("Напомняне: сметката за ток");
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Напомняне: сметката за ток", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.kesh_tts_stop), n.actions[0].title.toString());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine reports SUCCESS, so the init callback is fired by
        // hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Напомняне: сметката за ток", shadowOf(tts).getLastSpokenText());
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(tts).getUtteranceProgressListener().onDone("kesh");
        // The self-stop only shows after the main looper runs, so the work that follows the done
        // callback is queued there.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopActionStopsAndEmptyTextDoesNothing() throws Exception {
        KeshTtsService service = started("Дълъг текст");
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(KeshTtsService.ACTION_STOP, stop.getAction());
        // The stop action only queues a service intent. It is handed to the same instance by hand,
        // as Android would do with a running service.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        KeshTtsService.startSpeak(app, "Кеш", "   ", 105);
        assertNull("blank text starts no foreground service", shadowOf(app).getNextStartedService());
    }
}
