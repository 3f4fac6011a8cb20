/*
 * Registers this device's FCM push token with the app's API server and keeps enough local state to
 * avoid re-posting an unchanged token. maybeFetchAndRegister asks Firebase for the token,
 * handleNewToken stores it as pending, and registerPendingToken posts it on a background thread
 * once the cookie, API URL and install id saved in the same preferences file are all present.
 * verifyServerTokenState asks the server, at most every six hours unless forced, how many tokens
 * it holds for this install, and when none are active it clears the saved hash and forces a fresh
 * fetch and registration. Every method here returns immediately; network work and its results land
 * later on their own threads.
 */
package org.jalnorix.phonewrapper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Keeps the FCM token and server registration state in the "jalnorix_phone_wrapper" preferences,
 * so a token is re-sent only when it changes, when a caller forces it, or when the server reports
 * no active tokens.
 */
public class FirebasePushHelper {
    /**
     * Holds the latest token even when registration cannot run yet, so a later
     * registerPendingToken call can still post it.
     */
    private static final String PREFS_KEY_PENDING_FCM_TOKEN = "pending_fcm_token";
    /**
     * Compact fingerprint of the last token the server accepted, compared against the pending
     * token to skip duplicate posts.
     */
    private static final String PREFS_KEY_LAST_REGISTERED_FCM_HASH = "last_registered_fcm_hash";
    /**
     * Set to 1 after a successful registration and to the server's count after a status check; the
     * getter returns -1 when it was never written.
     */
    private static final String PREFS_KEY_SERVER_ACTIVE_FCM_TOKENS = "server_active_fcm_tokens";
    private static final String PREFS_KEY_LAST_FCM_STATUS_CHECK_MS = "last_fcm_status_check_ms";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so a six-hour minimum gap between unforced status
     * checks.
     */
    private static final long SERVER_STATUS_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /**
     * Looks up the google_app_id string resource by name; an id of 0 means the resource is absent.
     * A blank value or any exception also yields false, which gates every Firebase call in this
     * class.
     */
    public static boolean isFirebaseConfigured(Context context) {
        try {
            int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
            if (id == 0) return false;
            String value = context.getResources().getString(id);
            return value != null && !value.trim().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void maybeFetchAndRegister(Context context) {
        maybeFetchAndRegister(context, false);
    }

    public static void maybeFetchAndRegister(Context context, boolean forceRegister) {
        if (!isFirebaseConfigured(context)) return;
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The listener runs asynchronously after this method returns; a failed token task is
            // dropped without retry, and forceRegister is carried through to registration.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) return;
                String token = task.getResult();
                handleNewToken(context, token, forceRegister);
            });
        } catch (Throwable ignored) {
        }
    }

    public static void handleNewToken(Context context, String token) {
        handleNewToken(context, token, false);
    }

    public static void handleNewToken(Context context, String token, boolean forceRegister) {
        // A null or blank token is ignored, and the token is saved before registering so it
        // survives when the other prerequisites are still missing.
        String clean = token == null ? "" : token.trim();
        if (clean.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_KEY_PENDING_FCM_TOKEN, clean).apply();
        registerPendingToken(context, forceRegister);
    }

    public static void registerPendingToken(Context context) {
        registerPendingToken(context, false);
    }

    public static void registerPendingToken(Context context, boolean forceRegister) {
        SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
        String token = prefs.getString(PREFS_KEY_PENDING_FCM_TOKEN, "");
        String cookie = prefs.getString("cookie_header", "");
        String apiUrl = prefs.getString("app_api_url", "");
        String installId = prefs.getString("install_id", "");

        // If any of the four values is blank nothing is posted, and the token stays pending for
        // the next call.
        if (token == null || token.trim().isEmpty()
                || cookie == null || cookie.trim().isEmpty()
                || apiUrl == null || apiUrl.trim().isEmpty()
                || installId == null || installId.trim().isEmpty()) return;

        // Hex of the hash code plus the length, for example hash code 255 and 152 characters gives
        // "ff:152"; a negative hash code prints as eight hex digits.
        String hash = Integer.toHexString(token.hashCode()) + ":" + token.length();
        // forceRegister bypasses the duplicate check so the same token is posted again.
        if (!forceRegister && hash.equals(prefs.getString(PREFS_KEY_LAST_REGISTERED_FCM_HASH, ""))) return;

        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "register_push");
                payload.put("install_id", installId);
                payload.put("provider", "fcm");
                payload.put("token", token);
                JSONObject response = AppNotificationHelper.postJson(context, apiUrl, payload, cookie);
                // Only an "ok" true response records the hash; failures and exceptions leave it
                // unchanged, so the next call retries.
                if (response.optBoolean("ok", false)) {
                    prefs.edit()
                            .putString(PREFS_KEY_LAST_REGISTERED_FCM_HASH, hash)
                            .putString(PREFS_KEY_PENDING_FCM_TOKEN, token)
                            .putInt(PREFS_KEY_SERVER_ACTIVE_FCM_TOKENS, 1)
                            .putLong(PREFS_KEY_LAST_FCM_STATUS_CHECK_MS, System.currentTimeMillis())
                            .apply();
                }
            } catch (Throwable ignored) {
            }
        }).start();
    }

    public static void verifyServerTokenState(Context context, boolean forceCheck) {
        if (!isFirebaseConfigured(context)) return;
        SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
        String cookie = prefs.getString("cookie_header", "");
        String apiUrl = prefs.getString("app_api_url", "");
        String installId = prefs.getString("install_id", "");
        if (cookie == null || cookie.trim().isEmpty()
                || apiUrl == null || apiUrl.trim().isEmpty()
                || installId == null || installId.trim().isEmpty()) return;

        long now = System.currentTimeMillis();
        long last = prefs.getLong(PREFS_KEY_LAST_FCM_STATUS_CHECK_MS, 0);
        // A last value of 0 means never checked. Example: a check two hours ago gives 7,200,000 <
        // 21,600,000, so an unforced call returns here.
        if (!forceCheck && last > 0 && (now - last) < SERVER_STATUS_CHECK_INTERVAL_MS) return;

        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "fcm_status");
                payload.put("install_id", installId);
                JSONObject response = AppNotificationHelper.postJson(context, apiUrl, payload, cookie);
                if (response.optBoolean("ok", false)) {
                    JSONObject status = response.optJSONObject("status");
                    // A missing status object or missing active_tokens field counts as 0 and is
                    // handled like a server with no tokens.
                    int activeTokens = status == null ? 0 : status.optInt("active_tokens", 0);
                    prefs.edit()
                            .putInt(PREFS_KEY_SERVER_ACTIVE_FCM_TOKENS, activeTokens)
                            .putLong(PREFS_KEY_LAST_FCM_STATUS_CHECK_MS, System.currentTimeMillis())
                            .apply();
                    // With no active tokens the cleared hash plus a forced fetch guarantees a
                    // re-post; otherwise the pending token is posted only if its hash differs from
                    // the recorded one.
                    if (activeTokens <= 0) {
                        prefs.edit().remove(PREFS_KEY_LAST_REGISTERED_FCM_HASH).apply();
                        maybeFetchAndRegister(context, true);
                    } else {
                        registerPendingToken(context, false);
                    }
                }
            } catch (Throwable ignored) {
            }
        }).start();
    }

    /**
     * Returns -1 when nothing was cached or preferences cannot be read, so callers can tell
     * "unknown" from a reported 0.
     */
    public static int getCachedServerActiveTokenCount(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
            return prefs.getInt(PREFS_KEY_SERVER_ACTIVE_FCM_TOKENS, -1);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Both calls start independent asynchronous work, so the forced registration and the forced
     * status check may finish in either order.
     */
    public static void forceRefreshServerRegistration(Context context) {
        maybeFetchAndRegister(context, true);
        verifyServerTokenState(context, true);
    }
}
