/*
 * Exercises Main's page stack through AppBridge calls under Robolectric: the splash start,
 * opening, placing, addressing, reloading and closing pages, the loading covers, lifecycle and
 * back-key notices, link handling, load failures, double-tap swallowing, and work run on the main
 * or a background thread. Each test acts as a page script would, idles the main looper so posted
 * work runs, then checks which view is on top, each page's URL and the scripts each page received.
 */
package cn.ralsavik.meisu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainTest extends AppTest {
    @Test
    public void startShowsSplashThatOpensMain() throws Exception {
        // The activity starts with the splash page already loaded from the app's assets and on
        // top.
        AppBridge splash = app.LoadingBridge;
        assertEquals("splash", splash.Name);
        assertEquals("file:///android_asset/applocal/loading.html", url(splash));
        assertSame(splash.webview, top());
        try (InputStream in = app.getAssets().open("applocal/loading.html")) {
            // The shipped splash page holds the exact OpenWebView call that is replayed below.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("OpenWebView('~', 'AutoVisibled', 'main', '', '@fullscreen', '', '')"));
        }

        finished(splash);
        // The bridge the page reaches as the JavaScript interface named AppBridge_Android.
        AppBridge page = (AppBridge) shadowOf(splash.webview).getJavascriptInterface("AppBridge_Android");
        page.OpenWebView("~", "AutoVisibled", "main", "", "@fullscreen", "", "");
        idle();
        AppBridge main = app.GetCurrentView();
        assertEquals("main", main.Name);
        // "~" on its own resolves to SITE_ROOT.
        assertEquals(app.SITE_ROOT, url(main));
        // With AutoVisibled, the splash stays on top until main finishes loading.
        assertSame(splash.webview, top());

        finished(main);
        // Finishing the load brings main to the top and makes it visible.
        assertSame(main.webview, top());
        assertEquals(View.VISIBLE, main.webview.getVisibility());
    }

    @Test
    public void openPageWithoutLoadingPlacesItByFractionsOfItsOwner() {
        AppBridge main = main();
        // The position is four fractions of the owner page: left 0.5, top 0.25, width 0.5, height
        // 0.5; for an owner of W×H the page sits at (W/2, H/4) and measures W/2 × H/2.
        main.OpenWebView("~a.html", "@none", "side", "", "0.5,0.25,0.5,0.5", "", "");
        idle();
        AppBridge side = app.GetCurrentView();
        assertEquals(app.SITE_ROOT + "a.html", url(side));
        // With "@none" there is no cover, so the owner stays on top until the new page finishes.
        assertSame(main.webview, top());
        finished(side);
        assertSame(side.webview, top());
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) side.webview.getLayoutParams();
        assertEquals(main.webview.getWidth() / 2, p.width);
        assertEquals(main.webview.getHeight() / 2, p.height);
        assertEquals(main.webview.getWidth() / 2, p.leftMargin);
        assertEquals(main.webview.getHeight() / 4, p.topMargin);
    }

    @Test
    public void closePageRunsUnloadAndShowsThePageBelow() {
        AppBridge main = main();
        // The last two arguments name a page and a script: when sub closes, refresh() runs in
        // main.
        main.OpenWebView("~b.html", "AutoVisibled", "sub", "", "@fullscreen", "main", "refresh()");
        idle();
        AppBridge sub = app.GetCurrentView();
        finished(sub);
        sub.CloseWebView("@self");
        idle();
        assertFalse(app.bridges.contains(sub));
        // The typeof guard lets pages without unload close without a script error.
        assertEquals("if(typeof unload == 'function') unload()", lastScript(sub));
        assertTrue(shadowOf(sub.webview).wasDestroyCalled());
        // The closed page is destroyed and taken out of the layout.
        assertEquals(-1, app.layout.indexOfChild(sub.webview));
        assertEquals("refresh()", lastScript(main));
        assertSame(main.webview, top());
    }

    @Test
    public void pageKeysFindPagesByNameSelfAndPlaceFromTop() {
        AppBridge main = main();
        AppBridge sub = open(main, "~c.html", "AutoVisibled", "sub", "@fullscreen");
        // Pages are found by name, by place from the top ("@last1" is one below the top page, here
        // main) or as "@self".
        sub.InvokeJs("main", "byName()");
        idle();
        assertEquals("byName()", lastScript(main));
        sub.InvokeJs("@last1", "byPlace()");
        idle();
        assertEquals("byPlace()", lastScript(main));
        sub.InvokeJs("@self", "bySelf()");
        idle();
        assertEquals("bySelf()", lastScript(sub));
    }

    @Test
    public void loadingScreenShowsKeepsAndHides() {
        AppBridge main = main();
        AppBridge splash = app.LoadingBridge;
        // The "~" image path is resolved against SITE_ROOT before reaching the splash page, and
        // the timeout is then reset.
        main.ShowLoading("~img.png");
        idle();
        assertEquals(List.of("SetImage('" + app.SITE_ROOT + "img.png')", "ResetTimeout()"),
                scripts(splash).subList(scripts(splash).size() - 2, scripts(splash).size()));
        assertSame(splash.webview, top());
        // While the cover shows, main is GONE, not just covered.
        assertEquals(View.GONE, main.webview.getVisibility());
        main.KeepLoading();
        idle();
        // KeepLoading sets the splash image back to 'default'.
        assertTrue(scripts(splash).contains("SetImage('default')"));
        main.HideLoading();
        idle();
        // HideLoading stops the timeout and clears the image in one script, then main is visible
        // on top again.
        assertEquals("StopTimeout();ClearImage();", lastScript(splash));
        assertSame(main.webview, top());
        assertEquals(View.VISIBLE, main.webview.getVisibility());

        // a link in main shows the loading2 cover until it has loaded
        WebViewClient client = shadowOf(main.webview).getWebViewClient();
        // A link within the site is consumed and loaded by the app itself, with the loading2 page
        // covering main until it finishes.
        assertTrue(client.shouldOverrideUrlLoading(main.webview, app.SITE_ROOT + "next.html"));
        assertEquals(app.SITE_ROOT + "next.html", url(main));
        assertSame(app.Loading.webview, top());
        assertEquals("file:///android_asset/applocal/loading2.html", url(app.Loading));
        finished(main);
        assertSame(main.webview, top());
    }

    @Test
    public void manualLoadingStaysUntilThePageHidesIt() {
        AppBridge main = main();
        AppBridge manual = open(main, "~d.html", "ManualVisibled", "manual", "@fullscreen");
        // With ManualVisibled the cover stays after the page finishes and goes only when the page
        // calls HideLoading.
        assertSame(app.LoadingBridge.webview, top());
        manual.HideLoading();
        idle();
        assertSame(manual.webview, top());
    }

    @Test
    public void reloadLoadsThePageAgainAndSetUrlMovesIt() {
        AppBridge main = main();
        // SetUrl moves the page elsewhere, yet ReloadWebView loads the page's own URL again, here
        // SITE_ROOT.
        main.SetUrl("http://other.example/x.html");
        idle();
        assertEquals("http://other.example/x.html", url(main));
        main.ReloadWebView("@self");
        idle();
        assertEquals(app.SITE_ROOT, url(main));
    }

    @Test
    public void siteAndDeviceFacts() {
        AppBridge main = main();
        main.GetVersion("onVersion");
        idle();
        // The version is passed as a bare number, not a quoted string.
        assertEquals("onVersion(1.0)", lastScript(main));
        // GetSystemHeight answers at once with the layout's height.
        assertEquals(app.layout.getHeight(), main.GetSystemHeight());
        assertTrue(main.GetSystemHeight() > 0);
        main.Print("printed");
        // Print writes its text to the log under the tag AppBridge.
        assertEquals("printed", ShadowLog.getLogsForTag("AppBridge").get(0).msg);
        // Pages opened after the change resolve "~" against the new root.
        main.UpdateSiteRoot("http://new.example/");
        open(main, "~e.html", "@none", "e", "@fullscreen");
        assertEquals("http://new.example/e.html", url(app.GetCurrentView()));
    }

    @Test
    public void lifecycleTellsEveryPageAndBackKeyCallsOnBack() {
        AppBridge main = main();
        controller.pause();
        idle();
        for (AppBridge b : app.bridges) {
            // Pausing notifies every page, and the typeof guard spares pages that define no
            // appNotify.
            assertTrue(scripts(b).contains("if(typeof appNotify != 'undefined') appNotify('onPause');"));
        }
        controller.resume();
        idle();
        assertEquals("if(typeof appNotify != 'undefined') appNotify('onResume');", lastScript(main));
        // The back key is consumed and handed to the top page's onBack.
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals("if(onBack)onBack()", lastScript(main));
    }

    @Test
    public void linksGoToTheirAppsOrThePage() {
        AppBridge main = main();
        WebViewClient client = shadowOf(main.webview).getWebViewClient();
        // tel: links open an ACTION_VIEW intent for the number.
        assertTrue(client.shouldOverrideUrlLoading(main.webview, "tel:10086"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // mailto: links are consumed, start nothing and leave the page where it was.
        assertTrue(client.shouldOverrideUrlLoading(main.webview, "mailto:a@b.example"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.SITE_ROOT, url(main));

        // A download the page starts is handed to another activity by its URL.
        shadowOf(main.webview).getDownloadListener().onDownloadStart("http://x.example/f.zip", "", "", "application/zip", 10);
        assertEquals("http://x.example/f.zip", shadowOf(app).getNextStartedActivity().getDataString());

        List<Object> granted = new ArrayList<>();
        // A geolocation prompt is answered at once, allowing the asking origin.
        shadowOf(main.webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://x.example",
                (origin, allow, retain) -> granted.add(origin + allow));
        assertEquals(List.of("http://x.exampletrue"), granted);
    }

    @Test
    public void failedPageGoesBlankAndDisconnShows() {
        AppBridge main = main();
        // A load error for the page's URL blanks that page and opens the disconn page on top.
        shadowOf(main.webview).getWebViewClient().onReceivedError(main.webview, -2, "offline", app.SITE_ROOT);
        assertEquals("about:blank", url(main));
        AppBridge disconn = app.GetCurrentView();
        assertEquals("file:///android_asset/applocal/disconn.html", url(disconn));
        assertSame(disconn.webview, top());
    }

    @Test
    public void secondPressOfADoubleTapIsSwallowed() {
        HelpWebView view = (HelpWebView) main().webview;
        int timeout = ViewConfiguration.getDoubleTapTimeout();
        // A gap equal to the double-tap timeout still counts: with a 300 ms timeout, a press at
        // 1000 passes, one at 1300 is swallowed, and one at 2601, 1301 ms later, passes again.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 1000 + timeout, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 2001 + 2 * timeout, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }

    /**
     * Target for a call by member name: Run records the thread that ran it and opens the latch the
     * test waits on.
     */
    public static class Probe {
        public volatile Thread thread;
        public final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);

        public void Run(String x) {
            thread = Thread.currentThread();
            done.countDown();
        }
    }

    @Test
    public void workRunsOnTheMainOrABackgroundThread() throws Exception {
        // Set posts the field assignment to the main looper, so SITE_ROOT keeps its old value
        // until idle runs.
        app.UIHandler.Set(app, "SITE_ROOT", "http://set.example/");
        assertNotEquals("http://set.example/", app.SITE_ROOT);
        idle();
        assertEquals("http://set.example/", app.SITE_ROOT);

        Probe probe = new Probe();
        // A Call action on probe's member "Run" with the argument "x", run by BgTask; the recorded
        // thread must differ from the test's own.
        app.BgTask(InvokerAction.Call, probe, "Run", "x");
        assertTrue(probe.done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), probe.thread);
    }

    @Test
    public void pageFinishedHookRuns() {
        List<AppBridge> hooked = new ArrayList<>();
        WebViewSetting s = new WebViewSetting();
        s.Name = "hooked";
        // The hook receives the bridge only once its page finishes, not when CreateWebView
        // returns.
        s.PageFinishedCallback = hooked::add;
        AppBridge b = app.CreateWebView("~h.html", s, true, true);
        assertTrue(hooked.isEmpty());
        finished(b);
        assertEquals(List.of(b), hooked);
    }
}
