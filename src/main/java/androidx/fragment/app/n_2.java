package androidx.fragment.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.cocos2dx.cpp.AppActivity;

/** openWebView's UI-thread job: the url in a WebView laid over the game, with a close button that removes it. */
public final class n_2 implements Runnable {
    private final String url;

    /** @param kind the job's kind as the caller numbers it; this class has one. */
    public n_2(int kind, String url) {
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
        webView.setWebViewClient(new WebViewClient());
        overlay.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(a);
        closeButton.setText("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(0xCC333333);
        closeButton.setOnClickListener(v -> {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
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
