/*
 * Hosts a payment page in a WebView. onCreate reads an https "url" extra, builds a layout of the
 * WebView, a centred spinner and a hidden bottom panel, loads the page, and schedules a blank-page
 * check 9 seconds later. Every navigation the page starts passes through route. There, http(s)
 * links stay in the WebView unless they reach the shop's own return paths, which finish the
 * activity with RESULT_OK. Other schemes go to the OS as browsable intents. stuckCheck measures
 * the page text and shows the panel when it looks empty; the panel's Retry and Wait buttons
 * schedule the check again.
 */
package org.fc3.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Minimal WebView host for the payment page. Loads the HTTPS payment page
 * inside the app, while non-http schemes (bank apps, intent links) are
 * delegated to the OS. If the bank app is missing, falls back to the link's
 * own HTTPS fallback URL.
 */
public final class PayActivity extends Activity {
    /**
     * Null until onCreate builds it and again after onDestroy, so stuckCheck, onBackPressed and
     * onResume test it first.
     */
    private WebView web;
    private ProgressBar bar;
    private String url;
    private boolean drawn; // the JS readiness probe reported real page content
    private LinearLayout stuck;

    /**
     * Bound to the main looper so stuckCheck runs on the UI thread, where WebView calls and
     * visibility changes are made.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted 9000 ms after the first load and after each Retry or Wait tap; it can only show the
     * panel, never hide it.
     */
    private final Runnable stuckCheck = () -> {
        if (web == null || stuck == null) {
            return;
        }
        // Measure the visible page text; a near-empty page shows the stuck panel.
        web.evaluateJavascript("(document.body&&document.body.innerText||'').trim().length",
                r -> {
                    // Stays 0 when the result is null or not an integer, so an unreadable result
                    // counts as a blank page.
                    int n = 0;
                    try {
                        // WebView returns the JS value as JSON; a number parses directly.
                        n = Integer.parseInt(r == null ? "0" : r.trim());
                    } catch (NumberFormatException ignored) {
                    }
                    // More than 20 visible characters counts as drawn: a result of "15" shows the
                    // panel, while "240" leaves it hidden.
                    drawn = n > 20;
                    if (!drawn && stuck != null) {
                        stuck.setVisibility(View.VISIBLE);
                    }
                });
    };

    /**
     * Zero width with weight 1 makes the three buttons share the row equally; the 4 margins are
     * raw pixels, not scaled by density.
     */
    private Button button(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(4, 0, 4, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Finishing hands the payment over to the browser; if starting it throws, only a short toast
     * appears and this screen stays open.
     */
    private void openBrowser(String where) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(where))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Браузер не найден", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself, because it was handled here or
     * the activity is finishing, and false to let the WebView follow it.
     */
    private boolean route(Uri u) {
        String s = u.getScheme();
        if ("https".equals(s) || "http".equals(s)) {
            // Stay in-app, except the shop's own success/back pages.
            if ("shop.example".equals(u.getHost())
                    && u.getPath() != null
                    && (u.getPath().startsWith("/oplata") || u.getPath().startsWith("/spasibo"))) {
                // For example, an https link to the shop host with path "/oplata/42" matches the
                // prefix and closes with RESULT_OK, while the same host with "/cart" returns false
                // and loads inline.
                setResult(RESULT_OK);
                finish();
                return true;
            }
            return false; // WebView follows the redirect chain (bank form, 3-DS, etc.)
        }
        // Non-http scheme — bank app or intent link. Open in the OS.
        try {
            Intent i;
            if ("intent".equals(s)) {
                // An intent: URI is parsed into a full Intent, extras included, which is where
                // browser_fallback_url is read from below.
                i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                i = new Intent(Intent.ACTION_VIEW, u);
            }
            // With the category added and the component and selector cleared, the launch resolves
            // by action, data and category instead of a component named in the link.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException nf) {
                // Bank app missing — load the link's HTTPS fallback inline.
                String fb = i.getStringExtra("browser_fallback_url");
                // Only an https fallback is loaded inline; anything else gives a long toast asking
                // for another payment method.
                if (fb != null && fb.startsWith("https://")) {
                    web.loadUrl(fb);
                } else {
                    Toast.makeText(this,
                            "Приложение банка не найдено — выберите другой способ оплаты",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (URISyntaxException e) {
            // An unparseable intent link only shows a short toast.
            Toast.makeText(this, "Приложение для оплаты не найдено", Toast.LENGTH_SHORT).show();
        }
        // True for every non-http scheme, even when nothing was opened, so the WebView never tries
        // to load such a link itself.
        return true;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        url = getIntent().getStringExtra("url");
        // Leaving before any view is built keeps web null, which the later lifecycle callbacks
        // rely on.
        if (url == null || !url.startsWith("https://")) {
            finish();
            return;
        }
        // Converts the dp sizes below to pixels; at density 2.75, the 48 dp spinner becomes 132
        // px.
        float d = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies set by other hosts inside the page, such as bank frames in the redirect chain,
        // are kept for this WebView.
        cm.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return route(req.getUrl());
            }

        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
                if (bar != null) {
                    // Hidden once progress reaches 60 of 100, before loading fully ends, and shown
                    // again whenever a later load reports under 60.
                    bar.setVisibility(p >= 60 ? View.GONE : View.VISIBLE);
                }
            }
        });
        // -1 is MATCH_PARENT in both directions, so the page fills the root.
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        bar = new ProgressBar(this);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                (int) (48 * d), (int) (48 * d), Gravity.CENTER);
        root.addView(bar, bp);

        // Panel offered when the page stays blank: open in browser, retry or wait.
        stuck = new LinearLayout(this);
        stuck.setOrientation(LinearLayout.VERTICAL);
        stuck.setPadding((int) (20 * d), (int) (18 * d), (int) (20 * d), (int) (18 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0121B16);
        bg.setCornerRadius(14 * d);
        stuck.setBackground(bg);

        TextView msg = new TextView(this);
        msg.setText("Страница оплаты грузится долго.\n"
                + "Если включён ВПН — выключите его и нажмите «Повторить», "
                + "или откройте оплату в браузере.");
        msg.setTextColor(0xFFF3EAD6);
        msg.setTextSize(15);
        stuck.addView(msg);

        LinearLayout act = new LinearLayout(this);
        act.setOrientation(LinearLayout.HORIZONTAL);
        act.setPadding(0, (int) (12 * d), 0, 0);
        act.addView(button("В браузере", v -> openBrowser(url)));
        act.addView(button("Повторить", v -> {
            // Clears the drawn flag, hides the panel, reloads, and schedules a fresh check for 9 s
            // later.
            drawn = false;
            stuck.setVisibility(View.GONE);
            web.reload();
            ui.postDelayed(stuckCheck, 9000);
        }));
        act.addView(button("Подождать", v -> {
            // Waiting hides the panel and checks again in 9 s without reloading the page.
            stuck.setVisibility(View.GONE);
            ui.postDelayed(stuckCheck, 9000);
        }));
        stuck.addView(act);
        // Starts hidden; only stuckCheck makes it visible.
        stuck.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        sp.setMargins((int) (12 * d), 0, (int) (12 * d), (int) (24 * d));
        root.addView(stuck, sp);
        setContentView(root);
        web.loadUrl(url);
        ui.postDelayed(stuckCheck, 9000);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's history and leaves the activity only when no earlier page
        // remains.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending check first keeps it from running against a destroyed WebView.
        ui.removeCallbacks(stuckCheck);
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            // Resumes the page and its JavaScript timers when the activity returns to the
            // foreground, for example after a bank app.
            web.onResume();
            web.resumeTimers();
        }
    }
}
