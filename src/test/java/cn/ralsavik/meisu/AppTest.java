/*
 * Base for Robolectric tests of Main: each test instance builds a Main activity and runs it
 * through setup, and a WebView shadow keeps the scripts the app runs in each page. Helpers read
 * back a page's scripts and last loaded URL, fire its page-finished callback and idle the main
 * looper so that posted work runs. open and main drive the app the way page scripts would, and
 * main first lets the splash page finish before it opens the site page.
 */
package cn.ralsavik.meisu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts Main under Robolectric and plays the pages' part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowPage.class)
public abstract class AppTest {
    /** Keeps every script that the app runs in a page apart from the page's own URL. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        /**
         * Script text in the order the app ran it; tests often read only the last entry.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The prefix is stripped so tests compare bare script text such as "refresh()"; every
            // other URL goes to the stock shadow, so url() still reports it.
            if (url.startsWith("javascript:")) scripts.add(url.substring("javascript:".length()));
            else super.loadUrl(url, headers);
        }
    }

    /**
     * Built per test instance, so each test starts with a fresh activity that setup has already
     * created, started and resumed.
     */
    final ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
    final Main app = controller.setup().get();

    /**
     * App calls that post to the main thread take effect only after this runs the queued work.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> scripts(AppBridge b) {
        return ((ShadowPage) Shadow.extract(b.webview)).scripts;
    }

    static String lastScript(AppBridge b) {
        List<String> s = scripts(b);
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    static String url(AppBridge b) {
        return shadowOf(b.webview).getLastLoadedUrl();
    }

    static void finished(AppBridge b) {
        // Calls the app's own WebViewClient with the page's Url, as the WebView would when loading
        // ends, then idles so that whatever the callback posts also runs.
        shadowOf(b.webview).getWebViewClient().onPageFinished(b.webview, b.Url);
        idle();
    }

    View top() {
        // The last child is drawn above the rest, so this is the page or cover now showing.
        return app.layout.getChildAt(app.layout.getChildCount() - 1);
    }

    /** Opens a page from another as a page does, and lets it finish loading. */
    AppBridge open(AppBridge from, String url, String loadingMode, String name, String position) {
        from.OpenWebView(url, loadingMode, name, "", position, "", "");
        idle();
        // The page just opened is expected to be the current view, and the name check makes sure
        // it is the one asked for.
        AppBridge b = app.GetCurrentView();
        assertEquals(name, b.Name);
        finished(b);
        return b;
    }

    /** The splash page's call opens the site as page "main". */
    AppBridge main() {
        // The splash page finishes loading first, then makes the same call as its asset: the site
        // root "~" at full screen as page "main".
        finished(app.LoadingBridge);
        return open(app.LoadingBridge, "~", "AutoVisibled", "main", "@fullscreen");
    }
}
