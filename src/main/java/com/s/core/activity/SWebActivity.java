/*
 * Shows a web page full-screen in a WebView that fills a white layout, loading the URL passed in
 * the launching intent's "url" extra, with orientation taken from the screen config. Page scripts
 * reach the activity through the JsToClient bridge by sending a JSON string whose "action" either
 * closes the page at once or sets closeOnResume. That flag is shared between the bridge and the
 * lifecycle: onResume checks it and closes the page the next time the activity returns to the
 * foreground. Both paths end in close(), which stops loading and finishes on the UI thread.
 */
package com.s.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.s.core.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内建 WebView 容器
 */
public final class SWebActivity extends Activity {

    private WebView webView;
    /**
     * Written by the bridge and read in onResume; once set it stays true until the next resume
     * consumes it.
     */
    private boolean closeOnResume;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so the title and
        // fullscreen setup come before setContentView.
        super.onCreate(savedInstanceState);
        //隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //设置屏幕方向
        setRequestedOrientation(AppConfig.getInstance().getScreenConfig().direction == 0 ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A direction of 0 gives landscape; any other value gives portrait.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setBackgroundColor(Color.WHITE);

        setContentView(relativeLayout);

        // webview start
        webView = new WebView(this);
        // The same match-parent params used for the root layout also make the WebView fill the
        // screen.
        webView.setLayoutParams(layoutParams);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Page scripts call this as JsToClient.method(jsonString); only methods marked
        // @JavascriptInterface are visible to them.
        webView.addJavascriptInterface(new JsToClient(), "JsToClient");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Loading the URL into this same view and returning true keeps every followed link
            // inside this WebView instead of passing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        relativeLayout.addView(webView);

        Bundle extra = getIntent().getExtras();
        String url = extra.getString("url");
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before closing so a deferred close fires only once.
        if (closeOnResume) {
            closeOnResume = false;
            close();
        }
    }

    /**
     * execute close, on the UI thread since the JS bridge calls it from its own thread
     */
    private void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
                finish();
            }
        });
    }

    public final class JsToClient {
        @JavascriptInterface
        public void method(String json) {
            // Null or empty input is ignored. A missing "action" key makes getString throw, and
            // that is caught and printed. Any other action is also ignored, so
            // {"action":"closeWebview"} closes at once, while an unknown action does nothing.
            if (json != null && json.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String action = jsonObject.getString("action");
                    if (action.equals("closeWebview")) {
                        close();
                    } else if (action.equals("closeWebviewWhenApplicationWillEnterForeground")) {
                        // Does not close now; onResume performs the close when the activity next
                        // comes to the foreground.
                        closeOnResume = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
