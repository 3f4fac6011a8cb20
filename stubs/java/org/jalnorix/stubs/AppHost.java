// Host stand-in (stubs/, see README): starts the app the way Android would, with Robolectric as
// the device. It starts the site stand-in and the app's start-up provider, launches MainActivity
// (with an optional open path), does what a real WebView would do that Robolectric's does not (the
// login page's session cookie, the page-finished callback), prints what the app stored and saves a
// screenshot under target/.
package org.jalnorix.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;

import org.jalnorix.phonewrapper.MainActivity;
import org.jalnorix.phonewrapper.R;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static void main(String[] args) {
        System.setProperty("open.path", args.length > 0 ? args[0].trim() : "");
        var result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = context.getString(R.string.web_base_url);
        SiteStandIn site = SiteStandIn.start(base);
        try {
            // Android starts the app's declared providers before its screens: WorkManager's start-up.
            Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
            // The site's login page leaves the session cookie in the WebView's cookie store.
            CookieManager.getInstance().setCookie(base, site.sessionCookieFor(1) + "; Path=/");
            Intent intent = new Intent(context, MainActivity.class);
            String openPath = System.getProperty("open.path", "");
            if (!openPath.isEmpty()) intent.putExtra("open_path", openPath);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            MainActivity activity = controller.get();
            WebView webView = activity.findViewById(R.id.webView);
            String url = shadowOf(webView).getLastLoadedUrl();
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            ShadowLooper.idleMainLooper();

            SharedPreferences prefs = context.getSharedPreferences("jalnorix_phone_wrapper", Context.MODE_PRIVATE);
            System.out.println("loaded url:    " + url);
            System.out.println("install_id:    " + prefs.getString("install_id", ""));
            System.out.println("app_api_url:   " + prefs.getString("app_api_url", ""));
            System.out.println("cookie_header: " + prefs.getString("cookie_header", ""));

            // The drawer is opened, as a user's swipe would, so the screenshot shows the quick menu.
            DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
            drawer.openDrawer(GravityCompat.START, false);
            System.out.println("screenshot:    " + screenshot(activity.getWindow().getDecorView(), "target/start-screen.png"));
        } finally {
            site.stop();
        }
    }

    /** Lays out and draws a view into a PNG file, the way a device's screenshot would show it. */
    public static String screenshot(View view, String path) throws Exception {
        // Unlike a device, which lays out to its own screen, the view is always laid out and drawn
        // at a fixed 1080 by 2160 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2160);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
