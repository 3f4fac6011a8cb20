/*
 * Keeps the preference key names and fixed option values for biometric, notification, preview and
 * call-handler settings, and moves those settings between a SharedPreferences store and plain maps
 * or JSON. exportMap reads each known key with its own default into an ordered map, and exportJson
 * copies that map into a JSONObject. applyRemotePrefs does the reverse: it writes back only the
 * keys a JSON object contains, in one editor. Two helpers build a URI under a base URL and map a
 * conversation key to a channel name by its prefix.
 */
package org.jalnorix.phonewrapper;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AppPrefs {

    private AppPrefs() {}

    public static final String KEY_BIOMETRIC_ENABLED = "biometric_enabled";
    public static final String KEY_BIOMETRIC_IGNORE_SYSTEM_PICKER_RETURN = "biometric_ignore_system_picker_return";

    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

    public static final String KEY_NOTIFY_CHAT_FAMILY = "notify_chat_family";
    public static final String KEY_NOTIFY_CHAT_GENERAL = "notify_chat_general";
    public static final String KEY_NOTIFY_CHAT_DM = "notify_chat_dm";

    public static final String KEY_NOTIFY_SOCIAL = "notify_social";
    public static final String KEY_NOTIFY_CALENDAR = "notify_calendar";
    public static final String KEY_NOTIFY_KESH = "notify_kesh";
    public static final String KEY_NOTIFY_KESH_TTS = "notify_kesh_tts";
    public static final String KEY_NOTIFICATION_PREVIEW_MODE = "notification_preview_mode";
    public static final String KEY_PREFERRED_MOBILE_ENTRY = "preferred_mobile_entry";
    public static final String KEY_VOICE_CALL_HANDLER = "voice_call_handler";

    public static final String PREVIEW_FULL = "full";
    public static final String PREVIEW_SENDER = "sender_only";
    public static final String PREVIEW_COUNT = "count_only";

    public static final String VOICE_HANDLER_WRAPPER = "wrapper";
    public static final String VOICE_HANDLER_OTHER = "other";

    public static boolean getBoolean(SharedPreferences prefs, String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    /**
     * The null check returns def when the lookup yields null; if def is itself null, null is still
     * returned.
     */
    public static String getString(SharedPreferences prefs, String key, String def) {
        String v = prefs.getString(key, def);
        return v == null ? def : v;
    }

    /**
     * LinkedHashMap keeps the insertion order, so the export lists keys in the order written here.
     * A key that was never stored is exported with the default given on its line, e.g.
     * notifications_enabled as true and notify_kesh_tts as false.
     */
    public static Map<String, Object> exportMap(SharedPreferences prefs) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put(KEY_BIOMETRIC_ENABLED, getBoolean(prefs, KEY_BIOMETRIC_ENABLED, false));
        out.put(KEY_BIOMETRIC_IGNORE_SYSTEM_PICKER_RETURN, getBoolean(prefs, KEY_BIOMETRIC_IGNORE_SYSTEM_PICKER_RETURN, true));
        out.put(KEY_NOTIFICATIONS_ENABLED, getBoolean(prefs, KEY_NOTIFICATIONS_ENABLED, true));

        out.put(KEY_NOTIFY_CHAT_FAMILY, getBoolean(prefs, KEY_NOTIFY_CHAT_FAMILY, true));
        out.put(KEY_NOTIFY_CHAT_GENERAL, getBoolean(prefs, KEY_NOTIFY_CHAT_GENERAL, true));
        out.put(KEY_NOTIFY_CHAT_DM, getBoolean(prefs, KEY_NOTIFY_CHAT_DM, true));

        out.put(KEY_NOTIFY_SOCIAL, getBoolean(prefs, KEY_NOTIFY_SOCIAL, true));
        out.put(KEY_NOTIFY_CALENDAR, getBoolean(prefs, KEY_NOTIFY_CALENDAR, true));
        out.put(KEY_NOTIFY_KESH, getBoolean(prefs, KEY_NOTIFY_KESH, true));
        out.put(KEY_NOTIFY_KESH_TTS, getBoolean(prefs, KEY_NOTIFY_KESH_TTS, false));

        out.put(KEY_NOTIFICATION_PREVIEW_MODE, getString(prefs, KEY_NOTIFICATION_PREVIEW_MODE, PREVIEW_FULL));
        out.put(KEY_PREFERRED_MOBILE_ENTRY, getString(prefs, KEY_PREFERRED_MOBILE_ENTRY, "standard"));
        out.put(KEY_VOICE_CALL_HANDLER, getString(prefs, KEY_VOICE_CALL_HANDLER, VOICE_HANDLER_WRAPPER));
        return out;
    }

    /**
     * A null source changes nothing. Keys missing from src keep their stored values, because each
     * write runs only when has() finds the key. The fallback in each opt call only applies when
     * the key is present but its value cannot be read as that type. All writes go through one
     * editor and are saved together by the apply() at the end.
     */
    public static void applyRemotePrefs(SharedPreferences prefs, JSONObject src) {
        if (src == null) return;
        SharedPreferences.Editor e = prefs.edit();

        if (src.has(KEY_BIOMETRIC_ENABLED)) e.putBoolean(KEY_BIOMETRIC_ENABLED, src.optBoolean(KEY_BIOMETRIC_ENABLED, false));
        if (src.has(KEY_BIOMETRIC_IGNORE_SYSTEM_PICKER_RETURN)) e.putBoolean(KEY_BIOMETRIC_IGNORE_SYSTEM_PICKER_RETURN, src.optBoolean(KEY_BIOMETRIC_IGNORE_SYSTEM_PICKER_RETURN, true));
        if (src.has(KEY_NOTIFICATIONS_ENABLED)) e.putBoolean(KEY_NOTIFICATIONS_ENABLED, src.optBoolean(KEY_NOTIFICATIONS_ENABLED, true));

        if (src.has(KEY_NOTIFY_CHAT_FAMILY)) e.putBoolean(KEY_NOTIFY_CHAT_FAMILY, src.optBoolean(KEY_NOTIFY_CHAT_FAMILY, true));
        if (src.has(KEY_NOTIFY_CHAT_GENERAL)) e.putBoolean(KEY_NOTIFY_CHAT_GENERAL, src.optBoolean(KEY_NOTIFY_CHAT_GENERAL, true));
        if (src.has(KEY_NOTIFY_CHAT_DM)) e.putBoolean(KEY_NOTIFY_CHAT_DM, src.optBoolean(KEY_NOTIFY_CHAT_DM, true));

        if (src.has(KEY_NOTIFY_SOCIAL)) e.putBoolean(KEY_NOTIFY_SOCIAL, src.optBoolean(KEY_NOTIFY_SOCIAL, true));
        if (src.has(KEY_NOTIFY_CALENDAR)) e.putBoolean(KEY_NOTIFY_CALENDAR, src.optBoolean(KEY_NOTIFY_CALENDAR, true));
        if (src.has(KEY_NOTIFY_KESH)) e.putBoolean(KEY_NOTIFY_KESH, src.optBoolean(KEY_NOTIFY_KESH, true));
        if (src.has(KEY_NOTIFY_KESH_TTS)) e.putBoolean(KEY_NOTIFY_KESH_TTS, src.optBoolean(KEY_NOTIFY_KESH_TTS, false));

        if (src.has(KEY_NOTIFICATION_PREVIEW_MODE)) e.putString(KEY_NOTIFICATION_PREVIEW_MODE, src.optString(KEY_NOTIFICATION_PREVIEW_MODE, "full"));
        if (src.has(KEY_PREFERRED_MOBILE_ENTRY)) e.putString(KEY_PREFERRED_MOBILE_ENTRY, src.optString(KEY_PREFERRED_MOBILE_ENTRY, "standard"));
        // The handler value is normalised before storing, so only "wrapper" or "other" is ever
        // written here.
        if (src.has(KEY_VOICE_CALL_HANDLER)) e.putString(KEY_VOICE_CALL_HANDLER, cleanVoiceHandler(src.optString(KEY_VOICE_CALL_HANDLER, VOICE_HANDLER_WRAPPER)));
        e.apply();
    }

    /**
     * Only an exact "other" after trimming is kept. Anything else, including null, empty or
     * "Other", becomes "wrapper". For example, " other " gives "other" and "Other" gives
     * "wrapper".
     */
    public static String cleanVoiceHandler(String v) {
        String s = v == null ? "" : v.trim();
        return VOICE_HANDLER_OTHER.equals(s) ? VOICE_HANDLER_OTHER : VOICE_HANDLER_WRAPPER;
    }

    /**
     * Any failure while copying is swallowed. The caller then gets the object with whatever
     * entries were added before the failure.
     */
    public static JSONObject exportJson(SharedPreferences prefs) {
        JSONObject out = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : exportMap(prefs).entrySet()) out.put(e.getKey(), e.getValue());
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Trims the base, strips every trailing slash, and makes sure the path starts with exactly one
     * leading slash that it adds itself. For example, base " host/app// " with path "chat" gives
     * "host/app/chat", and path "/chat" gives the same result. The path is not trimmed, and a null
     * argument throws.
     */
    public static Uri buildInternalUri(String baseUrl, String path) {
        String b = baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        String p = path.startsWith("/") ? path : "/" + path;
        return Uri.parse(b + p);
    }

    /**
     * Prefixes are tested in order and the first match wins. "kesh_voice" must stay above "kesh",
     * since every kesh_voice key also starts with "kesh". For example, "gdm:12" maps to "chat_dm",
     * while null, "" or "dm" (which has no colon) map to "system".
     */
    public static String channelForConversationKey(String key) {
        if (key == null) return "system";
        if (key.startsWith("ch:family")) return "chat_family";
        if (key.startsWith("ch:general")) return "chat_general";
        if (key.startsWith("ff:") || key.startsWith("social:")) return "social";
        if (key.startsWith("dm:") || key.startsWith("gdm:")) return "chat_dm";
        if (key.startsWith("calendar")) return "calendar";
        if (key.startsWith("kesh_voice")) return "kesh_voice";
        if (key.startsWith("kesh")) return "kesh";
        return "system";
    }
}
