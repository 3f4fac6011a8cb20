package org.jalnorix.phonewrapper;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class ApiModelHelper {
    private ApiModelHelper() {}

    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Uses the registerReceiver overload with an export flag, which exists only from API 33.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    static Intent registerReceiver(IncomingVoiceCallActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.P)
    static void setShowWhenLocked(IncomingVoiceCallActivity activity, boolean enabled) {
        activity.setShowWhenLocked(enabled);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.P)
    static void setTurnScreenOn(IncomingVoiceCallActivity activity, boolean enabled) {
        activity.setTurnScreenOn(enabled);
    }

    /**
     * setConnectionProperties is only called through this wrapper when running on API 31 or
     * higher.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    static void setConnectionProperties(VoiceCallConnection connection, int properties) {
        connection.setConnectionProperties(properties);
    }

    static void noOp() {
    }
}
