/*
 * Checks rules in AppPrefs, AppNotificationHelper and VoiceCallRingService that need no running
 * screen or site, on Robolectric's application and the same "jalnorix_phone_wrapper" preferences
 * the app uses. The first test covers preference export defaults and partial remote updates. The
 * second maps conversation keys to notification channels and ids. The third runs a local HTTP
 * server to see how postJson sends and stores cookies. Robolectric gives each test a fresh
 * application, so no stored value carries from one test to the next.
 */
package org.jalnorix.phonewrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);

    @Test
    public void prefsExportDefaultsAndApplyOnlyWhatIsGiven() throws Exception {
        JSONObject exported = AppPrefs.exportJson(prefs);
        // The exported object keeps a fixed key order, with biometric_enabled first, and carries
        // default values even though nothing has been stored yet.
        assertEquals("biometric_enabled", exported.keys().next());
        assertTrue(exported.getBoolean("biometric_ignore_system_picker_return"));
        assertFalse(exported.getBoolean("notify_kesh_tts"));
        assertEquals("full", exported.getString("notification_preview_mode"));
        assertEquals("wrapper", exported.getString("voice_call_handler"));

        // Set locally first, so the next call can show that a key missing from the remote object
        // is left as it is.
        prefs.edit().putBoolean("notify_social", false).commit();
        // The remote handler " other " is trimmed to "other" and kept.
        AppPrefs.applyRemotePrefs(prefs, new JSONObject().put("notify_kesh", false).put("voice_call_handler", " other "));
        assertFalse(prefs.getBoolean("notify_kesh", true));
        assertFalse("absent keys keep their value", prefs.getBoolean("notify_social", true));
        assertEquals("other", prefs.getString("voice_call_handler", ""));
        // "dialer" is not kept: the stored handler goes back to "wrapper", the same value
        // cleanVoiceHandler gives for null.
        AppPrefs.applyRemotePrefs(prefs, new JSONObject().put("voice_call_handler", "dialer"));
        assertEquals("wrapper", prefs.getString("voice_call_handler", ""));
        assertEquals("wrapper", AppPrefs.cleanVoiceHandler(null));
    }

    @Test
    public void conversationKeysPickChannelsAndIds() {
        // Keys map to channels by their form: "ch:family" gives chat_family, "gdm:7" gives chat_dm
        // and "ff:4" gives social, while an unknown chat such as "ch:other" and a null key both
        // give system.
        assertEquals("kesh_voice", AppPrefs.channelForConversationKey("kesh_voice:3"));
        assertEquals("kesh", AppPrefs.channelForConversationKey("kesh"));
        assertEquals("chat_family", AppPrefs.channelForConversationKey("ch:family"));
        assertEquals("chat_dm", AppPrefs.channelForConversationKey("gdm:7"));
        assertEquals("social", AppPrefs.channelForConversationKey("ff:4"));
        assertEquals("calendar", AppPrefs.channelForConversationKey("calendar:5"));
        assertEquals("system", AppPrefs.channelForConversationKey("ch:other"));
        assertEquals("system", AppPrefs.channelForConversationKey(null));

        // A blank key falls back to the shared unread id. A real key gets an id in [8000, 508000)
        // that is the same on every call.
        assertEquals(AppNotificationHelper.NOTIF_UNREAD, AppNotificationHelper.notificationIdForConversation("  "));
        int id = AppNotificationHelper.notificationIdForConversation("dm:1:2");
        assertTrue(id >= 8000 && id < 508000);
        assertEquals(id, AppNotificationHelper.notificationIdForConversation("dm:1:2"));
        // A call id past 30,000 and a negative one both land on 960,005.
        assertEquals(960_005, VoiceCallRingService.notificationIdForCall(30_005));
        assertEquals(960_005, VoiceCallRingService.notificationIdForCall(-5));
    }

    @Test
    public void postJsonMergesTheSitesCookiesIntoTheStoredHeader() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the request's Cookie header in its body. On logout.php it clears
        // FBPSESSID; on every other path it renews FBPSESSID, adds theme=dark and clears lang with
        // Max-Age=0.
        server.createContext("/", ex -> {
            byte[] body = ("{\"ok\":true,\"cookie\":\"" + ex.getRequestHeaders().getFirst("Cookie") + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().put("Set-Cookie", ex.getRequestURI().getPath().endsWith("/logout.php")
                    ? List.of("FBPSESSID=; Max-Age=0") : List.of("FBPSESSID=renewed; Path=/; HttpOnly", "theme=dark", "lang=; Max-Age=0"));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fbp/api.php";
            JSONObject answer = AppNotificationHelper.postJson(url, new JSONObject(), "FBPSESSID=old; lang=bg");
            assertEquals("FBPSESSID=old; lang=bg", answer.getString("cookie"));
            // The overload without a Context sends the given cookie but has nowhere to store the
            // cookies from the answer.
            assertFalse("without a context nothing is stored", prefs.contains("cookie_header"));

            AppNotificationHelper.postJson(app, url, new JSONObject(), "FBPSESSID=old; lang=bg");
            // Starting from "FBPSESSID=old; lang=bg", the renewed session replaces old and theme
            // is added. lang, set empty with Max-Age=0, is dropped.
            assertEquals("a cookie set empty is cleared", "FBPSESSID=renewed; theme=dark", prefs.getString("cookie_header", ""));
            assertTrue(CookieManager.getInstance().getCookie(url).contains("FBPSESSID=renewed"));

            AppNotificationHelper.postJson(app, url.replace("api.php", "logout.php"), new JSONObject(), "FBPSESSID=renewed");
            // Only FBPSESSID was sent and the logout clears it, so the key stays stored but holds
            // the empty string; the "-" default is not returned.
            assertEquals("a logout clears the only session cookie", "", prefs.getString("cookie_header", "-"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
