package org.jalnorix.phonewrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The launcher screen: the site in a WebView with a start-side drawer, and the owner of the
 * "jalnorix_phone_wrapper" values that every other part reads (install id, API URL, session cookie
 * and whether the app is in the foreground).
 */
public class MainActivity extends Activity {
    /**
     * Page scripts reach the bridge under this name, and the tests look it up by it too, so
     * renaming it breaks both.
     */
    public static final String LOCATION_BRIDGE_NAME = "JalnoRixNativeLocation";
    /**
     * onRequestPermissionsResult runs the waiting start only for this request code.
     */
    private static final int REQUEST_LOCATION = 7401;

    private SharedPreferences prefs;
    private DrawerLayout drawerLayout;
    private WebView webView;
    /**
     * Only one start can wait at a time. A second bridge call before the permission answer
     * replaces the first.
     */
    private Runnable pendingLocationStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("jalnorix_phone_wrapper", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The install id is made once and kept, so the site can tell this install's tokens and
        // preferences apart across starts.
        if (trim(prefs.getString("install_id", "")).isEmpty()) editor.putString("install_id", UUID.randomUUID().toString());
        // Rewritten on every start, so the stored API URL always follows the current resource
        // strings.
        editor.putString("app_api_url", AppPrefs.buildInternalUri(getString(R.string.web_base_url), getString(R.string.app_api_path)).toString());
        editor.apply();

        drawerLayout = findViewById(R.id.drawerLayout);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // With a client set, the site's links load inside the WebView instead of a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A token that waited for a session is sent once the page has left a cookie.
                if (storeCookies()) FirebasePushHelper.registerPendingToken(MainActivity.this);
            }
        });
        // The interface is added before any page loads, so the first page already sees the bridge.
        webView.addJavascriptInterface(new LocationBridge(), LOCATION_BRIDGE_NAME);

        findViewById(R.id.buttonQuickSettings).setOnClickListener(v -> {
            drawerLayout.closeDrawers();
            startActivity(new Intent(this, SettingsActivity.class));
        });

        AppNotificationHelper.createChannels(this);
        schedulePoll();
        FirebasePushHelper.maybeFetchAndRegister(this);
        // Runs last, after the client and bridge are set, so the first page's cookies are captured
        // and the bridge is present.
        loadFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notifications reopen this screen with SINGLE_TOP / CLEAR_TOP, so their path arrives here.
        setIntent(intent);
        loadFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.edit().putBoolean("app_in_foreground", true).apply();
    }

    @Override
    protected void onPause() {
        // The flag is cleared first, and cookies are saved on every pause, so background work sees
        // the latest session.
        prefs.edit().putBoolean("app_in_foreground", false).apply();
        storeCookies();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The waiting start is cleared whatever the answer, so a refusal drops it and a later
        // answer cannot run a stale one.
        Runnable start = pendingLocationStart;
        pendingLocationStart = null;
        // The held permission is checked again instead of reading grantResults.
        if (requestCode == REQUEST_LOCATION && start != null && NativeLocationNavService.hasLocationPermission(this)) start.run();
    }

    private void loadFromIntent(Intent intent) {
        String base = getString(R.string.web_base_url);
        // A non-blank open_path wins over the intent data. Data is loaded only for http or https,
        // so a tel: URI falls back to the base URL.
        String openPath = intent == null ? "" : trim(intent.getStringExtra("open_path"));
        Uri data = intent == null ? null : intent.getData();
        String url = base;
        if (!openPath.isEmpty()) {
            url = AppPrefs.buildInternalUri(base, openPath).toString();
        } else if (data != null && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
            url = data.toString();
        }
        webView.loadUrl(url);
    }

    /**
     * Copies the site's cookies from the WebView into "cookie_header"; false when there are none.
     */
    private boolean storeCookies() {
        String cookie = "";
        // Any failure here counts as no cookie.
        try { cookie = trim(CookieManager.getInstance().getCookie(getString(R.string.web_base_url))); } catch (Throwable ignored) {}
        if (cookie.isEmpty()) return false;
        // An empty cookie never overwrites a stored header.
        prefs.edit().putString("cookie_header", cookie).apply();
        return true;
    }

    private void schedulePoll() {
        try {
            // Fifteen minutes is WorkManager's smallest periodic interval.
            PeriodicWorkRequest poll = new PeriodicWorkRequest.Builder(NotificationPollWorker.class, 15, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // KEEP leaves an already scheduled poll alone, so each onCreate neither adds a second
            // poll nor restarts its timer.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("notification_poll", ExistingPeriodicWorkPolicy.KEEP, poll);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs a navigation or share start at once when a location permission is held; otherwise asks
     * for it and runs the start once it is granted.
     */
    private void startWithLocation(Runnable start) {
        // Bridge calls arrive on a WebView thread. The check, the waiting start and the permission
        // request are all handled on the UI thread.
        runOnUiThread(() -> {
            if (NativeLocationNavService.hasLocationPermission(this)) {
                start.run();
                return;
            }
            pendingLocationStart = start;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        });
    }

    /** The site's pages start and stop native navigation and location shares through this object. */
    final class LocationBridge {
        @JavascriptInterface
        public void startNavigation(String stateJson) {
            startWithLocation(() -> NativeLocationNavService.startNavigation(MainActivity.this, stateJson));
        }

        @JavascriptInterface
        public void startSharing(String shareJson) {
            startWithLocation(() -> NativeLocationNavService.startSharing(MainActivity.this, shareJson));
        }

        /**
         * Stopping and reading state need no permission and run straight on the calling thread.
         */
        @JavascriptInterface
        public void stopNavigation() {
            NativeLocationNavService.stopNavigation(MainActivity.this);
        }

        @JavascriptInterface
        public void stopShare(String shareId) {
            NativeLocationNavService.stopShare(MainActivity.this, shareId);
        }

        @JavascriptInterface
        public String getStateJson() {
            return NativeLocationNavService.getStateJson(MainActivity.this);
        }

        @JavascriptInterface
        public void clearState() {
            NativeLocationNavService.clearState(MainActivity.this);
        }
    }

    /**
     * Null becomes "", so callers can test isEmpty() without a null check.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
