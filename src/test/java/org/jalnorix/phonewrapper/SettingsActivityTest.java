/*
 * Checks that SettingsActivity shows stored SharedPreferences on its switches and spinners and
 * saves edits. It is opened once from MainActivity's drawer with a session and once standalone
 * without one. With a session, a save writes locally and to the site, and the site's copy can
 * disable switches it does not support. Without a session, a save is local only. The permission,
 * channel and close buttons are checked to open system screens or finish the activity.
 */
package org.jalnorix.phonewrapper;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends SiteTest {
    @Test
    public void showsStoredValuesOnSwitchesAndSpinners() {
        // notify_chat_dm is left unset, and its switch still shows checked below, so an absent DM
        // flag reads as on.
        prefs.edit().putBoolean("notify_chat_family", false).putBoolean("notify_kesh_tts", true)
                .putString("notification_preview_mode", "count_only").putString("voice_call_handler", "other").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertFalse(((Switch) activity.findViewById(R.id.switchNotifyFamily)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switchNotifyKeshTts)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switchNotifyDm)).isChecked());
        // count_only sits at position 2 of the preview spinner and "other" at position 1 of the
        // handler spinner; a change to either adapter's order breaks these checks.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerPreviewMode)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerVoiceHandler)).getSelectedItemPosition());
    }

    @Test
    public void openedFromTheDrawerSavesLocallyAndOnTheSite() throws Exception {
        // startLoggedIn returns the paused MainActivity controller, whose drawer holds the
        // quick-settings button.
        MainActivity main = startLoggedIn(new Intent(app, MainActivity.class)).get();
        main.findViewById(R.id.buttonQuickSettings).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // Built with the exact intent MainActivity sent, so it gets whatever extras the drawer
        // passed.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        Switch keshTts = activity.findViewById(R.id.switchNotifyKeshTts);
        // The site marks notify_kesh_tts unsupported: its switch is greyed out once the copy arrives.
        await(() -> !keshTts.isEnabled());
        // An unsupported option keeps its label with "(скоро)" appended, besides being disabled.
        assertTrue(keshTts.getText().toString().endsWith("(скоро)"));
        // The get_app_prefs request in the site log shows the site's copy was fetched.
        assertTrue(requests().contains("api get_app_prefs"));

        ((Switch) activity.findViewById(R.id.switchNotifyGeneral)).setChecked(false);
        ((Spinner) activity.findViewById(R.id.spinnerPreviewMode)).setSelection(1);
        // The save reaches the site off the main thread, so the status text is awaited rather than
        // read at once.
        activity.findViewById(R.id.buttonSaveSettings).performClick();
        TextView status = activity.findViewById(R.id.settingsStatus);
        await(() -> status.getText().toString().equals(activity.getString(R.string.settings_saved)));

        assertFalse(prefs.getBoolean("notify_chat_general", true));
        // Position 1 of the preview spinner maps to "sender_only".
        assertEquals("sender_only", prefs.getString("notification_preview_mode", ""));
        // The site keeps app prefs keyed by the install_id the app stored locally.
        JSONObject saved = site.state().getJSONObject("prefs").getJSONObject(prefs.getString("install_id", ""));
        assertFalse(saved.getBoolean("notify_chat_general"));
        assertEquals("sender_only", saved.getString("notification_preview_mode"));
    }

    @Test
    public void withoutSessionSavesLocallyOnlyAndButtonsOpenSystemScreens() {
        // No startLoggedIn here, so no session exists and saving can only be local.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ((Switch) activity.findViewById(R.id.switchNotifyDm)).setChecked(false);
        activity.findViewById(R.id.buttonSaveSettings).performClick();
        // Read without await: the local-only status is set during the click.
        assertEquals(activity.getString(R.string.settings_saved_local_only), ((TextView) activity.findViewById(R.id.settingsStatus)).getText().toString());
        assertFalse(prefs.getBoolean("notify_chat_dm", true));

        activity.findViewById(R.id.buttonNotificationPermission).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.buttonChannelSettings).performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel button targets the chat_family notification channel.
        assertEquals("chat_family", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        activity.findViewById(R.id.buttonCloseSettings).performClick();
        assertTrue(activity.isFinishing());
    }
}
