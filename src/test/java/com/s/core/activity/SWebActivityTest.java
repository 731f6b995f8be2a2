/*
 * Robolectric tests of SWebActivity started with a "url" extra. They reach the WebView by its
 * position in the content view and drive its client and its "JsToClient" bridge as a page would.
 * They check the URL that loads and the orientation. They check that links stay in the same view
 * and that the two close actions finish the activity, one at once and one only after the app
 * returns to the foreground. They also check that bad or unknown messages change nothing.
 */
package com.s.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SWebActivityTest {

    /**
     * setup() runs create, start and resume, so the page has already loaded when this returns.
     */
    private ActivityController<SWebActivity> start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SWebActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(SWebActivity.class, intent).setup();
    }

    /**
     * Depends on the activity's layout: the WebView must be the first child of the first view
     * under the content frame.
     */
    private static WebView webView(SWebActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls the bridge as a page does, from a thread of its own, then runs what it posted. */
    private static void callPage(SWebActivity activity, String json) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("JsToClient");
        // Looks up the method by reflection because the bridge is only known here as Object; the
        // call runs off the main thread as a page's call would.
        FutureTask<Object> call = new FutureTask<>(() -> bridge.getClass().getMethod("method", String.class).invoke(bridge, json));
        new Thread(call).start();
        // Blocks until the bridge returns and rethrows any exception it raised, so a crashing
        // message fails the test.
        call.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheUrlKeepsLinksInsideAndClosesWhenThePageAsks() throws Exception {
        ActivityController<SWebActivity> controller = start("https://game.example/notice");
        SWebActivity activity = controller.get();
        WebView view = webView(activity);
        ShadowWebView web = shadowOf(view);
        assertEquals("https://game.example/notice", web.getLastLoadedUrl());
        // The activity is expected to request landscape orientation here.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // true tells the WebView the client handled the link itself; the last loaded URL shows it
        // was loaded in the same view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://game.example/next"));
        assertEquals("https://game.example/next", web.getLastLoadedUrl());

        Object bridge = web.getJavascriptInterface("JsToClient");
        // Without this annotation the bridge method would not be reachable from page scripts.
        assertNotNull(bridge.getClass().getMethod("method", String.class).getAnnotation(JavascriptInterface.class));
        callPage(activity, "{\"action\":\"closeWebviewWhenApplicationWillEnterForeground\"}");
        // This action only marks the page; nothing closes until the app comes back to the
        // foreground.
        assertFalse(activity.isFinishing());
        // A full pause, stop and restart, then resume, plays leaving and returning to the app,
        // which is what finishes the marked activity.
        controller.pause().stop().restart().start().resume();
        assertTrue(activity.isFinishing());

        SWebActivity second = start("https://game.example/notice").get();
        callPage(second, "{\"action\":\"closeWebview\"}");
        assertTrue(second.isFinishing());
    }

    @Test
    public void malformedOrUnknownMessagesLeaveThePageOpen() throws Exception {
        ActivityController<SWebActivity> controller = start("https://game.example/notice");
        SWebActivity activity = controller.get();
        // In order: truncated JSON, a close value under the wrong key, an unknown action, and an
        // empty message.
        callPage(activity, "{\"action\":");
        callPage(activity, "{\"type\":\"closeWebview\"}");
        callPage(activity, "{\"action\":\"openShop\"}");
        callPage(activity, "");
        // A pause and resume would finish the activity if any of those messages had marked it for
        // a foreground close.
        controller.pause().resume();
        assertFalse(activity.isFinishing());
    }
}
