package androidx.tracing;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

/**
 * Each method wraps one platform constructor or field write, so these classes are named only here.
 * All of them exist only on newer Android releases, so callers must check the device API level
 * before calling.
 */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        // The array reference is stored as is, not copied, so later changes to strArr show through
        // editorInfo.
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ void m$1() {
    }
}
