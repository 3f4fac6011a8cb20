/*
 * Shows and edits the wrapper's biometric, notification and voice-call preferences, keeping them
 * in a local preferences store and, when possible, on the server. onCreate finds the views, fills
 * both spinners from array resources, shows the stored values and then starts a background fetch.
 * That fetch may replace the stored values with the server copy, rebind the controls and dim
 * switches the server marks unsupported. Save writes every control to the store, sets savedByUser
 * so a late fetch no longer overwrites the store, and starts a background upload. Spinner
 * positions map to stored strings in one fixed order, used both by bindCurrentValues and by the
 * selected* helpers.
 */
package org.jalnorix.phonewrapper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

/**
 * Settings screen backed by the "jalnorix_phone_wrapper" preferences: values are always written
 * locally first, then mirrored to the server when a cookie, API URL and install id are all
 * present.
 */
public class SettingsActivity extends FragmentActivity {
    /**
     * The same store supplies the cookie, API URL and install id that both server calls need.
     */
    private SharedPreferences prefs;
    /**
     * Holds a summary of permission, biometric and push state; save progress messages replace it.
     */
    private TextView statusView;

    private Switch biometricEnabled;
    private Switch biometricIgnorePicker;

    private Switch notificationsEnabled;
    private Switch notifyFamily;
    private Switch notifyGeneral;
    private Switch notifyDm;
    private Switch notifySocial;
    private Switch notifyCalendar;
    private Switch notifyKesh;
    private Switch notifyKeshTts;
    private Spinner previewMode;
    private Spinner voiceHandlerMode;

    /**
     * The server's "supported" object, keyed by preference key. It stays null until a fetch
     * succeeds, and a key it lacks counts as supported. It is written on the fetch thread and read
     * on the UI thread.
     */
    private JSONObject supportedPrefs;
    /** Set by Save, so a server copy fetched before it does not overwrite what the user saved. */
    private volatile boolean savedByUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE);
        statusView = findViewById(R.id.settingsStatus);

        biometricEnabled = findViewById(R.id.switchBiometricEnabled);
        biometricIgnorePicker = findViewById(R.id.switchBiometricIgnorePicker);

        notificationsEnabled = findViewById(R.id.switchNotificationsEnabled);
        notifyFamily = findViewById(R.id.switchNotifyFamily);
        notifyGeneral = findViewById(R.id.switchNotifyGeneral);
        notifyDm = findViewById(R.id.switchNotifyDm);
        notifySocial = findViewById(R.id.switchNotifySocial);
        notifyCalendar = findViewById(R.id.switchNotifyCalendar);
        notifyKesh = findViewById(R.id.switchNotifyKesh);
        notifyKeshTts = findViewById(R.id.switchNotifyKeshTts);
        previewMode = findViewById(R.id.spinnerPreviewMode);
        voiceHandlerMode = findViewById(R.id.spinnerVoiceHandler);

        // The entry order must match selectedPreviewMode and bindCurrentValues: 0 is "full", 1 is
        // "sender_only" and 2 is "count_only".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.notification_preview_entries,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        previewMode.setAdapter(adapter);

        // The entry order must match selectedVoiceHandler: 0 is "wrapper" and 1 is "other".
        ArrayAdapter<CharSequence> voiceHandlerAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.voice_call_handler_entries,
                android.R.layout.simple_spinner_item
        );
        voiceHandlerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceHandlerMode.setAdapter(voiceHandlerAdapter);

        // Stored values are shown at once, before any server reply, so the screen works offline.
        bindCurrentValues();

        Button saveButton = findViewById(R.id.buttonSaveSettings);
        Button permissionButton = findViewById(R.id.buttonNotificationPermission);
        Button channelButton = findViewById(R.id.buttonChannelSettings);
        Button closeButton = findViewById(R.id.buttonCloseSettings);

        saveButton.setOnClickListener(v -> saveSettings());
        permissionButton.setOnClickListener(v -> openNotificationSettings());
        channelButton.setOnClickListener(v -> openChannelSettings());
        closeButton.setOnClickListener(v -> finish());

        // This starts last because its callback rebinds the views found above.
        fetchPrefsFromServerAsync();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The permission state is refreshed so a change made in the system screens opened from
        // this activity shows when the user returns.
        updateStatusText();
        FirebasePushHelper.forceRefreshServerRegistration(this);
    }

    /**
     * Copies the stored values into the controls, with the fallback passed per key. With nothing
     * stored, every notify switch starts on except Kesh TTS, biometrics start off and
     * ignore-picker starts on.
     */
    private void bindCurrentValues() {
        biometricEnabled.setChecked(AppPrefs.getBoolean(prefs, "biometric_enabled", false));
        biometricIgnorePicker.setChecked(AppPrefs.getBoolean(prefs, "biometric_ignore_system_picker_return", true));

        notificationsEnabled.setChecked(AppPrefs.getBoolean(prefs, "notifications_enabled", true));
        notifyFamily.setChecked(AppPrefs.getBoolean(prefs, "notify_chat_family", true));
        notifyGeneral.setChecked(AppPrefs.getBoolean(prefs, "notify_chat_general", true));
        notifyDm.setChecked(AppPrefs.getBoolean(prefs, "notify_chat_dm", true));
        notifySocial.setChecked(AppPrefs.getBoolean(prefs, "notify_social", true));
        notifyCalendar.setChecked(AppPrefs.getBoolean(prefs, "notify_calendar", true));
        notifyKesh.setChecked(AppPrefs.getBoolean(prefs, "notify_kesh", true));
        notifyKeshTts.setChecked(AppPrefs.getBoolean(prefs, "notify_kesh_tts", false));

        // Unknown or missing modes select position 0. For example "count_only" gives 2, and
        // "partial" gives 0.
        String mode = AppPrefs.getString(prefs, "notification_preview_mode", "full");
        int position = 0;
        if ("sender_only".equals(mode)) {
            position = 1;
        } else if ("count_only".equals(mode)) {
            position = 2;
        }
        previewMode.setSelection(position);

        String voiceHandler = AppPrefs.getString(prefs, "voice_call_handler", "wrapper");
        // Any stored value other than "other", including a missing one, selects position 0.
        voiceHandlerMode.setSelection("other".equals(voiceHandler) ? 1 : 0);

        // The status line reads the biometric switch, so it is rebuilt after binding.
        updateStatusText();
    }


    /**
     * Builds the status line from live state. The token part appears only when the cached count is
     * 0 or more: 0 shows the missing label, and a positive count shows the present label. A
     * negative count leaves the token part out.
     */
    private void updateStatusText() {
        StringBuilder builder = new StringBuilder();
        builder.append("Нотификации: ").append(AppNotificationHelper.getNotificationPermissionState(this));
        builder.append(" • Биометрия: ").append(biometricEnabled.isChecked() ? "вкл." : "изкл.");
        builder.append(" • FCM: ").append(FirebasePushHelper.isFirebaseConfigured(this) ? "готов" : "не е настроен");
        int activeTokens = FirebasePushHelper.getCachedServerActiveTokenCount(this);
        if (activeTokens >= 0) {
            builder.append(" / token: ").append(activeTokens > 0 ? "има" : "липсва");
        }
        // The supported note is added only once the server has sent a non-empty supported object.
        if (supportedPrefs != null && supportedPrefs.length() > 0) {
            builder.append("\n").append(getString(R.string.settings_supported_now));
        }
        statusView.setText(builder.toString());
    }


    /**
     * Only the seven notify_* switches are gated; the biometric switches and the master
     * notifications switch stay enabled.
     */
    private void applySupportedState() {
        if (supportedPrefs == null) {
            return;
        }
        applySwitchSupport(notifyFamily, "notify_chat_family");
        applySwitchSupport(notifyGeneral, "notify_chat_general");
        applySwitchSupport(notifyDm, "notify_chat_dm");
        applySwitchSupport(notifySocial, "notify_social");
        applySwitchSupport(notifyCalendar, "notify_calendar");
        applySwitchSupport(notifyKesh, "notify_kesh");
        applySwitchSupport(notifyKeshTts, "notify_kesh_tts");
        updateStatusText();
    }


    /** Disables and dims a switch whose preference the server does not support yet; the original label is kept in the tag. */
    private void applySwitchSupport(Switch control, String key) {
        // A missing key counts as supported, so an empty object disables nothing.
        boolean supported = supportedPrefs.optBoolean(key, true);
        control.setEnabled(supported);
        // The first call stores the plain label in the tag, so repeated passes rebuild the text
        // from it. A label such as "Calendar" becomes "Calendar (скоро)" once and never gains a
        // second suffix.
        CharSequence tag = (CharSequence) control.getTag();
        if (tag == null) {
            tag = control.getText();
            control.setTag(tag);
        }
        if (!supported) {
            // An unsupported switch is forced off, so a later Save stores false for its key.
            control.setChecked(false);
            control.setAlpha(0.45f);
            control.setText(tag + " (скоро)");
        } else {
            control.setAlpha(1f);
            control.setText(tag);
        }
    }

    /**
     * Writes every control into one editor and then hands off to the upload; the local write
     * happens even if the upload later fails.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("biometric_enabled", biometricEnabled.isChecked());
        // Every save also marks the biometric prompt as done, whatever the switch shows.
        editor.putBoolean("biometric_prompt_done", true);
        editor.putBoolean("biometric_ignore_system_picker_return", biometricIgnorePicker.isChecked());

        editor.putBoolean("notifications_enabled", notificationsEnabled.isChecked());
        editor.putBoolean("notify_chat_family", notifyFamily.isChecked());
        editor.putBoolean("notify_chat_general", notifyGeneral.isChecked());
        editor.putBoolean("notify_chat_dm", notifyDm.isChecked());
        editor.putBoolean("notify_social", notifySocial.isChecked());
        editor.putBoolean("notify_calendar", notifyCalendar.isChecked());
        editor.putBoolean("notify_kesh", notifyKesh.isChecked());
        editor.putBoolean("notify_kesh_tts", notifyKeshTts.isChecked());
        editor.putString("notification_preview_mode", selectedPreviewMode());
        editor.putString("voice_call_handler", selectedVoiceHandler());

        // apply updates the in-memory store at once, so the upload's exportJson already sees these
        // values.
        editor.apply();
        // Once this is set, a fetch still in flight skips applyRemotePrefs and keeps these values.
        savedByUser = true;
        updateStatusText();
        statusView.setText(getString(R.string.settings_saving));
        savePrefsToServerAsync();
    }


    /**
     * A missing spinner falls back to "wrapper"; otherwise only position 1 maps to "other".
     */
    private String selectedVoiceHandler() {
        if (voiceHandlerMode == null) {
            return "wrapper";
        }
        return voiceHandlerMode.getSelectedItemPosition() == 1
                ? "other"
                : "wrapper";
    }

    /**
     * Positions other than 1 and 2, including -1 when nothing is selected, map to "full".
     */
    private String selectedPreviewMode() {
        int position = previewMode.getSelectedItemPosition();
        if (position == 1) {
            return "sender_only";
        }
        if (position == 2) {
            return "count_only";
        }
        return "full";
    }

    /**
     * Needs a non-blank cookie, API URL and install id. If any is missing, only the status is
     * refreshed and the local values stay as bound.
     */
    private void fetchPrefsFromServerAsync() {
        String cookie = prefs.getString("cookie_header", "");
        String apiUrl = prefs.getString("app_api_url", "");
        String installId = prefs.getString("install_id", "");
        if (cookie == null || cookie.trim().isEmpty() || apiUrl == null || apiUrl.trim().isEmpty() || installId == null || installId.trim().isEmpty()) {
            updateStatusText();
            return;
        }

        // The network call runs off the UI thread, and every view update goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "get_app_prefs");
                payload.put("install_id", installId);

                JSONObject response = AppNotificationHelper.postJson(this, apiUrl, payload, cookie);
                if (response.optBoolean("ok", false)) {
                    JSONObject remote = response.optJSONObject("prefs");
                    // This is stored even after a user save, so unsupported switches are still
                    // dimmed.
                    supportedPrefs = response.optJSONObject("supported");
                    // Remote values are stored before the switches are rebound, so the screen
                    // shows the server copy, unless the user has saved meanwhile.
                    if (!savedByUser) AppPrefs.applyRemotePrefs(prefs, remote);
                    // Binding comes first so the support pass can then uncheck and relabel
                    // unsupported switches.
                    runOnUiThread(() -> {
                        bindCurrentValues();
                        applySupportedState();
                    });
                } else {
                    runOnUiThread(this::updateStatusText);
                }
            } catch (Throwable ignored) {
                runOnUiThread(this::updateStatusText);
            }
        }).start();
    }


    /**
     * Uses the same three conditions as the fetch. Without them the status says local only,
     * because saveSettings has already written the local store.
     */
    private void savePrefsToServerAsync() {
        String cookie = prefs.getString("cookie_header", "");
        String apiUrl = prefs.getString("app_api_url", "");
        String installId = prefs.getString("install_id", "");
        if (cookie == null || cookie.trim().isEmpty() || apiUrl == null || apiUrl.trim().isEmpty() || installId == null || installId.trim().isEmpty()) {
            statusView.setText(R.string.settings_saved_local_only);
            return;
        }

        new Thread(() -> {
            boolean ok;
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "save_app_prefs");
                payload.put("install_id", installId);
                // The whole exported store is sent, not just the keys this screen shows.
                payload.put("prefs", AppPrefs.exportJson(prefs));
                JSONObject response = AppNotificationHelper.postJson(this, apiUrl, payload, cookie);
                ok = response.optBoolean("ok", false);
            } catch (Throwable ignored) {
                ok = false;
            }

            boolean finalOk = ok;
            // Only a reply with "ok" true shows saved; a thrown error or a false or missing "ok"
            // shows the local-only message.
            runOnUiThread(() -> statusView.setText(finalOk ? R.string.settings_saved : R.string.settings_saved_local_only));
        }).start();
    }

    private void openNotificationSettings() {
        Intent intent;
        // From API 26 the app's notification screen opens; older versions open the app details
        // page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    private void openChannelSettings() {
        // Notification channels exist only from API 26. This opens the "chat_family" channel only;
        // older versions fall back to the general notification screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "chat_family");
            startActivity(intent);
        } else {
            openNotificationSettings();
        }
    }

}
