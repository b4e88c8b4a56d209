/*
 * Runs on the UI thread to lay a full-screen white FrameLayout holding a WebView over the
 * activity's decor view. The url is loaded last, after the views are attached. A Close button in
 * the top-end corner detaches the overlay from its parent and destroys the WebView. Nothing
 * happens when AppActivity has no current instance.
 */
package org.cocos2dx.cpp;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/** openWebView's UI-thread job: the url in a WebView laid over the game, with a close button that removes it. */
public final class WebViewOverlay implements Runnable {
    private final String url;

    public WebViewOverlay(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        AppActivity a = AppActivity.getInstance();
        if (a == null) return;

        FrameLayout overlay = new FrameLayout(a);
        overlay.setBackgroundColor(Color.WHITE);

        WebView webView = new WebView(a);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        overlay.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(a);
        closeButton.setText("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(0xCC333333);
        closeButton.setOnClickListener(v -> {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            // The WebView is destroyed only after the overlay holding it is removed from the view
            // tree.
            webView.destroy();
        });
        overlay.addView(closeButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        ((ViewGroup) a.getWindow().getDecorView()).addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }
}
