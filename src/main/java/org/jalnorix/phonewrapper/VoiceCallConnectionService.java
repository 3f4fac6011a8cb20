/*
 * Creates the Telecom connection that the system requests for an incoming voice call, reading the
 * call id, open path and display text from the request extras. The caller name falls back from the
 * explicit name to the body, then the title, then a string resource. It is used as both the
 * display name and the address. The connection is set ringing and registered with
 * VoiceTelecomManager under its call id before it is returned.
 */
package org.jalnorix.phonewrapper;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Servicio de conexión de Telecom para llamadas de voz.
 *
 * onCreateIncomingConnection lo dispara Android para que el sistema pueda mostrar la llamada entrante.
 */
public class VoiceCallConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // A null request yields an empty Bundle, so every lookup below gives an empty string and
        // the call id is 0.
        Bundle extras = request == null ? new Bundle() : VoiceTelecomManager.effectiveExtras(request.getExtras());
        int callId = readCallId(extras);
        String openPath = trim(extras.getString(VoiceCallRingService.EXTRA_OPEN_PATH));
        String title = trim(extras.getString(VoiceCallRingService.EXTRA_TITLE));
        String body = trim(extras.getString(VoiceCallRingService.EXTRA_BODY));
        String callerName = trim(extras.getString(VoiceCallRingService.EXTRA_CALLER_NAME));
        // Example: name "" and body "" with title "Call" gives "Call"; if all three are empty, the
        // resource text is used.
        if (callerName.isEmpty()) callerName = body.isEmpty() ? title : body;
        if (callerName.isEmpty()) callerName = getString(R.string.voice_call_incoming_body);

        // The connection gets the application context, so it holds no reference to this service
        // instance.
        VoiceCallConnection connection = new VoiceCallConnection(getApplicationContext(), callId, openPath);
        // The caller name is used as the scheme-specific part of a "jalnorix:" URI only so the
        // system surfaces have an address to display.
        connection.setAddress(Uri.fromParts("jalnorix", callerName, null), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        connection.setAudioModeIsVoip(true);
        connection.setRinging();
        // Registering before returning lets later actions reach this connection through its call
        // id.
        VoiceTelecomManager.registerConnection(callId, connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    /**
     * Accepts numeric or text ids: a Long 42 gives 42, the string " 17 " gives 17, and a missing
     * or unparseable value gives 0.
     */
    private static int readCallId(Bundle extras) {
        if (extras == null) return 0;
        try {
            Object value = extras.get(VoiceCallRingService.EXTRA_CALL_ID);
            if (value instanceof Number) return ((Number) value).intValue();
            if (value != null) return Integer.parseInt(String.valueOf(value).trim());
        } catch (Throwable ignored) {}
        return 0;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
