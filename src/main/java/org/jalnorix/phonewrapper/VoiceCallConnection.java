/*
 * Represents one incoming voice call as a self-managed VoIP Telecom connection, and relays the
 * system's answer, reject, disconnect and abort callbacks to the ring service, VoiceTelecomManager
 * and broadcasts to VoiceCallActionReceiver. Answering marks the call active and opens it. Every
 * ending goes through one of two private closers that share the closed flag, so teardown runs at
 * most once. onDisconnect chooses the closer by whether the call was answered.
 */
package org.jalnorix.phonewrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

/**
 * Conexión lógica de Android Telecom.
 *
 * IMPORTANTE: esta clase se instancia desde VoiceCallConnectionService.
 * Por eso NO guarda referencias estáticas a MainActivity. Solo usa callId/openPath
 * y broadcasts cuando el usuario cuelga/rechaza desde una superficie del sistema.
 */
public class VoiceCallConnection extends Connection {

    private final Context context;
    private final int callId;
    private final String openPath;
    /**
     * Set by either closer before its teardown steps; any later callback returns early, so stop,
     * broadcast, setDisconnected and destroy run once.
     */
    private boolean closed = false;
    /**
     * Set only by onAnswer; it makes a later onDisconnect send the end broadcast instead of
     * closing the call as unanswered.
     */
    private boolean answered = false;

    public VoiceCallConnection(Context context, int callId, String openPath) {
        // Keeps the application context rather than the caller's context; a null context stays
        // null.
        this.context = context == null ? null : context.getApplicationContext();
        this.callId = callId;
        this.openPath = openPath == null ? "" : openPath.trim();
        setAudioModeIsVoip(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The self-managed property exists only from API 26; any failure setting it is
            // swallowed and construction continues.
            try { setConnectionProperties(PROPERTY_SELF_MANAGED); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onAnswer() {
        // Answer events that arrive after the connection was closed are ignored.
        if (closed) return;
        answered = true;
        try { setActive(); } catch (Throwable ignored) {}
        VoiceTelecomManager.markAnswered(context, callId);
        VoiceCallRingService.accepted(context, callId);
        VoiceTelecomManager.openCall(context, openPath, callId, true, "telecom", "bluetooth");
    }

    @Override
    public void onReject() {
        rejectOrDisconnect(true);
    }

    @Override
    public void onDisconnect() {
        if (answered) endActiveCall();
        else rejectOrDisconnect(false);
    }

    @Override
    public void onAbort() {
        rejectOrDisconnect(false);
    }

    private void endActiveCall() {
        if (closed) return;
        closed = true;
        try { VoiceCallRingService.stop(context, callId); } catch (Throwable ignored) {}
        try {
            Intent intent = new Intent(context, VoiceCallActionReceiver.class);
            intent.setAction("org.jalnorix.phonewrapper.VOICE_CALL_END");
            intent.putExtra(VoiceCallRingService.EXTRA_CALL_ID, callId);
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {}
        try { setDisconnected(new DisconnectCause(DisconnectCause.LOCAL)); } catch (Throwable ignored) {}
        VoiceTelecomManager.unregisterConnection(callId, this);
        try { destroy(); } catch (Throwable ignored) {}
    }

    private void rejectOrDisconnect(boolean declineSignal) {
        if (closed) return;
        closed = true;
        try { VoiceCallRingService.stop(context, callId); } catch (Throwable ignored) {}
        // Only onReject passes true, so only a user rejection sends the decline broadcast;
        // disconnect or abort of an unanswered call closes without it.
        if (declineSignal) {
            try {
                Intent intent = new Intent(context, VoiceCallActionReceiver.class);
                intent.setAction("org.jalnorix.phonewrapper.VOICE_CALL_DECLINE");
                intent.putExtra(VoiceCallRingService.EXTRA_CALL_ID, callId);
                context.sendBroadcast(intent);
            } catch (Throwable ignored) {}
        }
        try { setDisconnected(new DisconnectCause(DisconnectCause.LOCAL)); } catch (Throwable ignored) {}
        VoiceTelecomManager.unregisterConnection(callId, this);
        try { destroy(); } catch (Throwable ignored) {}
    }
}
