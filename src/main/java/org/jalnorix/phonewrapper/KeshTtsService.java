package org.jalnorix.phonewrapper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Foreground service that speaks one text aloud through the platform TextToSpeech engine and stops
 * itself once the utterance finishes or fails. Only ACTION_SPEAK and ACTION_STOP intents do
 * anything.
 */
public class KeshTtsService extends Service {
  public static final String ACTION_SPEAK = "org.jalnorix.phonewrapper.action.SPEAK_KESH";
  public static final String ACTION_STOP = "org.jalnorix.phonewrapper.action.STOP_KESH";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_LAST_ID = "last_id";
  public static final int NOTIF_ID_TTS = 7012;

  private TextToSpeech tts;
  private boolean ttsReady = false;
  private String pendingText = "";
  private String pendingTitle = "";
  private String currentUtteranceId = "";

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) return START_NOT_STICKY;
    String action = intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopSpeakingAndSelf();
      return START_NOT_STICKY;
    }
    if (!ACTION_SPEAK.equals(action)) return START_NOT_STICKY;

    pendingTitle = trimOrDefault(intent.getStringExtra(EXTRA_TITLE), getString(R.string.kesh_tts_active_title));
    pendingText = trimOrDefault(intent.getStringExtra(EXTRA_TEXT), "");

    if (pendingText == null || pendingText.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Must run before any early return on the speak path, because a service started via
    // startForegroundService has to enter the foreground promptly. startSpeak never sends the
    // empty text that the branch above stops on.
    startForeground(NOTIF_ID_TTS, buildForegroundNotification(pendingTitle, pendingText));
    ensureTts();
    // On the first request the engine is still initialising, so speaking is deferred to the init
    // callback. A later request while not ready only replaces pendingText, and the callback speaks
    // the newest text.
    if (ttsReady) {
      speakNow();
    }
    return START_NOT_STICKY;
  }

  private void ensureTts() {
    if (tts != null) return;
    // The callback runs asynchronously. If init fails, the service stops without speaking, and tts
    // stays non-null, so ensureTts never retries within this service instance.
    tts = new TextToSpeech(getApplicationContext(), status -> {
      ttsReady = (status == TextToSpeech.SUCCESS);
      if (!ttsReady) {
        stopSpeakingAndSelf();
        return;
      }
      if (tts == null) {
        stopSpeakingAndSelf();
        return;
      }
      final Locale defaultLocale = Locale.getDefault();
      final Locale bgLocale = new Locale("bg", "BG");
      // Bulgarian is tried first; only missing data or an unsupported language falls back to the
      // device locale.
      int langResult = tts.setLanguage(bgLocale);
      if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
        tts.setLanguage(defaultLocale);
      }
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
          // Both completion and error end the service, so each started speak produces a single
          // utterance.
          stopSpeakingAndSelf();
        }

        @Override
        public void onError(String utteranceId) {
          stopSpeakingAndSelf();
        }
      });
      speakNow();
    });
  }

  private void speakNow() {
    if (tts == null || !ttsReady) return;
    if (pendingText == null || pendingText.trim().isEmpty()) {
      stopSpeakingAndSelf();
      return;
    }
    // Millisecond timestamps keep ids distinct between separate requests.
    currentUtteranceId = "kesh-" + System.currentTimeMillis();
    Bundle params = new Bundle();
    params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, currentUtteranceId);
    // QUEUE_FLUSH drops anything still being spoken, so a newer request interrupts the older one.
    tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, params, currentUtteranceId);
  }

  private Notification buildForegroundNotification(String title, String text) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Fixed request codes with FLAG_UPDATE_CURRENT reuse one PendingIntent per kind instead of
    // accumulating new ones.
    PendingIntent openPending = PendingIntent.getActivity(
        this,
        7100,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Intent stopIntent = new Intent(this, KeshTtsService.class);
    stopIntent.setAction(ACTION_STOP);
    PendingIntent stopPending = PendingIntent.getService(
        this,
        7101,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    return new NotificationCompat.Builder(this, "kesh")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setContentIntent(openPending)
        .addAction(0, getString(R.string.kesh_tts_stop), stopPending)
        .build();
  }

  /**
   * Null, empty and whitespace-only input all yield the fallback; other input comes back trimmed.
   */
  private String trimOrDefault(String value, String fallback) {
    String out = value == null ? "" : value.trim();
    return out.isEmpty() ? fallback : out;
  }

  /**
   * Exceptions from stop are swallowed so the notification is still removed and the service still
   * stops.
   */
  private void stopSpeakingAndSelf() {
    try {
      if (tts != null) {
        tts.stop();
      }
    } catch (Throwable ignored) {
    }
    stopForeground(true);
    NotificationManagerCompat.from(this).cancel(NOTIF_ID_TTS);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    try {
      if (tts != null) {
        tts.stop();
        tts.shutdown();
      }
    } catch (Throwable ignored) {
    }
    tts = null;
    ttsReady = false;
    super.onDestroy();
  }

  /**
   * The lastId extra is written but not read by this service. Blank text starts nothing, since a
   * foreground start that stops before startForeground makes the system end the app.
   */
  public static void startSpeak(Context context, String title, String text, int lastId) {
    if (text == null || text.trim().isEmpty()) return;
    Intent intent = new Intent(context, KeshTtsService.class);
    intent.setAction(ACTION_SPEAK);
    intent.putExtra(EXTRA_TITLE, title);
    intent.putExtra(EXTRA_TEXT, text);
    intent.putExtra(EXTRA_LAST_ID, lastId);
    ContextCompat.startForegroundService(context, intent);
  }
}
