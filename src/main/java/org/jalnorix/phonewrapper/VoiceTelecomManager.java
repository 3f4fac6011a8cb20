/*
 * Puts the app's incoming voice calls into Android's self-managed telecom framework and routes the
 * user back into the app. canUse requires API 26 or later and a granted MANAGE_OWN_CALLS
 * permission, and registerPhoneAccount and addIncomingCall both depend on it. addIncomingCall
 * re-registers the phone account, packs the call data into a Bundle and hands it to
 * TelecomManager. Connection objects are stored by call id in one static map, which markAnswered
 * and endCall use to drive them. openCall builds an in-app path with query flags and starts
 * MainActivity. Most failures are swallowed and reported as false or a silent no-op.
 */
package org.jalnorix.phonewrapper;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ConcurrentHashMap;

public final class VoiceTelecomManager {
    public static final String EXTRA_TELECOM_CALL = "cc_telecom_call";
    public static final String PHONE_ACCOUNT_ID = "jalnorix_voice";
    /**
     * Keyed by positive call id and shared by every static method, so a ConcurrentHashMap lets
     * registration and lookup happen from different threads.
     */
    private static final ConcurrentHashMap<Integer, VoiceCallConnection> CONNECTIONS = new ConcurrentHashMap<>();

    private VoiceTelecomManager() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean canUse(Context context) {
        if (context == null || !isSupported()) return false;
        try {
            // Any exception from the permission check counts as not granted, so callers only ever
            // see a boolean.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean registerPhoneAccount(Context context) {
        // Returns false on any failure. Registering again with the same handle is repeated on
        // every incoming call, so the account is in place before addNewIncomingCall runs.
        if (context == null || !canUse(context)) return false;
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) return false;
            PhoneAccount account = PhoneAccount.builder(phoneAccountHandle(context), context.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setShortDescription(context.getString(R.string.voice_call_phone_account_label))
                .build();
            telecomManager.registerPhoneAccount(account);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean addIncomingCall(Context context,
                                          int callId,
                                          String title,
                                          String body,
                                          String callerName,
                                          String callerAvatarUrl,
                                          String openPath,
                                          String conversationKey) {
        // A call id of zero or less is rejected here, matching the rule registerConnection uses
        // for map keys.
        if (context == null || callId <= 0 || !registerPhoneAccount(context)) return false;
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) return false;

            Bundle callExtras = bundleForCall(callId, title, body, callerName, callerAvatarUrl, openPath, conversationKey);
            // The outer bundle is a copy, so adding the address does not alter callExtras.
            // callExtras is then nested as the incoming-call extras, which effectiveExtras unwraps
            // later.
            Bundle extras = new Bundle(callExtras);
            // The address carries the display text rather than a number. For example, callerName
            // "Ana" gives a Uri with scheme "jalnorix" and scheme-specific part "Ana".
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(
                "jalnorix",
                telecomDisplayName(title, body, callerName),
                null
            ));
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
            telecomManager.addNewIncomingCall(phoneAccountHandle(context), extras);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static PhoneAccountHandle phoneAccountHandle(Context context) {
        // The handle is rebuilt from the same service component and constant id on each call, so
        // every registration and incoming call refers to one account.
        return new PhoneAccountHandle(
            new ComponentName(context, VoiceCallConnectionService.class),
            PHONE_ACCOUNT_ID
        );
    }

    public static Bundle bundleForCall(int callId,
                                       String title,
                                       String body,
                                       String callerName,
                                       String callerAvatarUrl,
                                       String openPath,
                                       String conversationKey) {
        // Every string goes through safe, so a null argument is stored as "" and readers never get
        // null for these keys.
        Bundle extras = new Bundle();
        extras.putInt("call_id", callId);
        extras.putString("title", safe(title));
        extras.putString("body", safe(body));
        extras.putString("caller_name", safe(callerName));
        extras.putString("caller_avatar_url", safe(callerAvatarUrl));
        extras.putString("open_path", safe(openPath));
        extras.putString("conversation_key", safe(conversationKey));
        extras.putBoolean(EXTRA_TELECOM_CALL, true);
        return extras;
    }

    public static Bundle effectiveExtras(Bundle rawExtras) {
        // A null input gives an empty bundle. The nested incoming-call extras are preferred when
        // present, and otherwise the raw bundle is returned as is.
        if (rawExtras == null) return new Bundle();
        try {
            Bundle incomingExtras = rawExtras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
            if (incomingExtras != null) return incomingExtras;
        } catch (Throwable ignored) {
        }
        return rawExtras;
    }

    public static void registerConnection(int callId, VoiceCallConnection connection) {
        if (callId <= 0 || connection == null) return;
        CONNECTIONS.put(callId, connection);
    }

    public static void unregisterConnection(int callId, VoiceCallConnection connection) {
        if (callId <= 0) return;
        // With a connection given, the two-argument remove deletes the entry only while it still
        // maps to that same object, so an older connection for a reused id cannot evict a newer
        // one.
        if (connection == null) {
            CONNECTIONS.remove(callId);
        } else {
            CONNECTIONS.remove(callId, connection);
        }
    }

    public static void markAnswered(Context context, int callId) {
        // Does nothing when the id is not registered. The context argument is not used.
        VoiceCallConnection connection = CONNECTIONS.get(callId);
        if (connection != null) {
            try {
                connection.setActive();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void endCall(Context context, int callId) {
        // The entry is removed before the connection is touched, so a second endCall for the same
        // id finds nothing. The two steps are guarded separately, so destroy still runs if
        // setDisconnected throws.
        VoiceCallConnection connection = CONNECTIONS.remove(callId);
        if (connection != null) {
            try {
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            } catch (Throwable ignored) {
            }
            try {
                connection.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void openCall(Context context,
                                String openPath,
                                int callId,
                                boolean autoAccept,
                                String source,
                                String route) {
        if (context == null) return;
        String finalPath = safe(openPath);
        // For example, callId 42 with a blank openPath gives "/fbp/phone.php?call_id=42".
        if (finalPath.isEmpty() && callId > 0) {
            finalPath = "/fbp/phone.php?call_id=" + callId;
        }
        if (autoAccept) {
            // Traced: that path with autoAccept true, source "notif" and a blank route becomes
            // "/fbp/phone.php?call_id=42&auto_open=1&auto_accept=1&cc_accept_source=notif". The
            // blank route adds nothing.
            finalPath = appendQuery(finalPath, "auto_open", "1");
            finalPath = appendQuery(finalPath, "auto_accept", "1");
        }
        finalPath = appendQuery(finalPath, "cc_accept_source", safe(source));
        finalPath = appendQuery(finalPath, "cc_route", safe(route));

        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The path is empty only when openPath was blank and callId was not positive. In that case
        // the activity opens with no path extra.
        if (!finalPath.isEmpty()) {
            intent.putExtra("open_path", finalPath);
        }
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    // Adds key=value unless any part is empty or the key is already present.
    private static String appendQuery(String url, String key, String value) {
        String safeUrl = safe(url);
        String safeKey = safe(key);
        String safeValue = safe(value);
        // When the key is already in the URL, the existing value wins and the flag is not added a
        // second time.
        if (safeUrl.isEmpty() || safeKey.isEmpty() || safeValue.isEmpty() || safeUrl.contains(safeKey + "=")) {
            return safeUrl;
        }
        // The separator depends only on whether a "?" exists anywhere in the URL.
        String separator = safeUrl.contains("?") ? "&" : "?";
        return safeUrl + separator + Uri.encode(safeKey) + "=" + Uri.encode(safeValue);
    }

    /**
     * Priority is caller name, then body, then title, then the fixed app label, always taking the
     * first non-blank one.
     */
    private static String telecomDisplayName(String title, String body, String callerName) {
        String name = safe(callerName);
        if (!name.isEmpty()) return name;
        String safeBody = safe(body);
        if (!safeBody.isEmpty()) return safeBody;
        String safeTitle = safe(title);
        return safeTitle.isEmpty() ? "JalnoRix" : safeTitle;
    }

    private static String safe(String value) {
        // Turns null into "" and trims whitespace, so callers can check emptiness without a null
        // test.
        return value == null ? "" : value.trim();
    }
}
