/*
 * Hosts the game page in a GameWebView and joins it to alerts, the keep-alive service, update
 * checks, AssetCache, keep-visible scoring and reports. onCreate looks for a run that ended in
 * game, restores the keep-visible score, wires request interception, link routing, fullscreen and
 * the GarvaNorApp bridge, then loads the launch URL and starts the heartbeat watchdog. onPause and
 * onResume tell KvPolicy when the screen is left and back, and bridge beat, lost and connecting
 * calls feed it too. kvResult saves each scored result and may switch keep-visible off. resumed,
 * connecting and lastBeat are only touched on the main thread, because bridge work goes through
 * runOnUiThread and watch runs on the main-looper Handler.
 */
package com.garvanor.play;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The app's start: the game page in a GameWebView, joined to the alerts, the keep-alive service,
 * the update check, the asset cache, keep-visible and the reports.
 */
public class MainActivity extends Activity implements Updater.Host {

    /**
     * Log tag; the tests find log lines by this exact tag.
     */
    private static final String TAG = "GarvaNor";
    /**
     * Watchdog period: a stall is noticed at most 10 s after the silence passes KvPolicy.STALE_MS.
     */
    private static final long WATCH_MS = 10_000L;

    /**
     * Main-looper handler, so watch runs on the same thread as bridge work and lifecycle calls.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private GameWebView web;
    private Updater updater;
    private KvPolicy kv;
    private KvFrame frame;
    /**
     * Callback handed over by onShowCustomView; it is told the view is hidden once the frame has
     * been removed.
     */
    private WebChromeClient.CustomViewCallback fsDone;
    /**
     * resumed is true from onResume to onPause, and !resumed is passed to Notifier as "in
     * background". connecting mirrors the page's last connecting(on) call so its falling edge can
     * be seen.
     */
    private boolean resumed, connecting;
    /** Heartbeat times are SystemClock.elapsedRealtime(); kvOffAt is wall-clock, as effectiveKeep reads it. */
    private long lastBeat;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // prefs must be read first: both the crash check and the restored keep-visible score come
        // from it.
        prefs = Notifier.prefs(this);
        BgDiag.init(this);
        // inGame still set in a new process (playing not yet set): the last run died in game.
        // A screen recreated in a live process, e.g. on rotation, is not such a run.
        if (!Notifier.playing && prefs.getBoolean("inGame", false)) {
            // Character and map are the last ones saved by Bridge.status, so the report names what
            // was on screen when the process died.
            ExitReporter.report(this, BuildConfig.REPORT_URL, prefs.getString("lastChar", ""), prefs.getString("lastMap", ""));
            // Cleared so the same dead run is reported only once.
            prefs.edit().putBoolean("inGame", false).apply();
        }
        ExitReporter.opened(this, BuildConfig.REPORT_URL);
        // On Android 13 (API 33) and later, posting notifications needs this runtime permission.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        // kvOffAt 0 means keep-visible is on; any other value is the wall-clock time it was
        // tripped off.
        kv = new KvPolicy(prefs.getInt("kvScore", 0), prefs.getLong("kvOffAt", 0L));
        // Wall-clock time, matching kvOffAt. A retry period that has passed, or a clock that went
        // back, turns keep-visible on again and resets the score.
        kv.expire(System.currentTimeMillis());

        web = new GameWebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Keep-visible is taken from prefs through effectiveKeep, the same call kvResult uses
        // after a trip.
        web.setKeepVisible(GameWebView.effectiveKeep(prefs));
        AssetCache.get(this).setUserAgent(s.getUserAgentString());
        // The page calls this bridge under the name GarvaNorApp; the tests look it up by the same
        // name.
        web.addJavascriptInterface(new Bridge(), "GarvaNorApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Runs on a WebView worker thread, not the UI thread. Returning null lets the
                // WebView fetch requests that AssetCache does not want.
                return AssetCache.wants(req) ? AssetCache.get(MainActivity.this).handle(req) : null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // false keeps the page's own hosts in the WebView. Every other URL goes to another
                // app, and true cancels the load here.
                if (isOurHost(req.getUrl().getHost())) return false;
                openExternal(req.getUrl());
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback done) {
                // 全螢幕畫面放進跟著 keepVisible 的 KvFrame
                frame = new KvFrame(MainActivity.this, web, web.keepVisible());
                frame.addView(view);
                // Added above the WebView inside android.R.id.content, so the video covers the
                // page without replacing it.
                addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                fsDone = done;
                web.setFs(frame);
            }

            @Override
            public void onHideCustomView() {
                // Guards against a hide with no show before it; fsDone is only set by a show.
                if (frame == null) return;
                ((ViewGroup) frame.getParent()).removeView(frame);
                frame = null;
                web.setFs(null);
                // The page is told only after the frame is detached and the fullscreen mark is
                // cleared.
                fsDone.onCustomViewHidden();
            }
        });
        setContentView(web);
        updater = new Updater(this, this, BuildConfig.UPDATE_URL);
        KeepAliveService.start(this);
        web.loadUrl(BuildConfig.LAUNCH_URL);
        // The first watchdog check runs WATCH_MS after creation and then reschedules itself.
        ui.postDelayed(watch, WATCH_MS);
        // The launch intent is handled as well, so a notification action that started the screen
        // still takes effect.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handle(i);
    }

    /** EXIT / SETTINGS come from the ongoing notification's actions. */
    private void handle(Intent i) {
        // A null intent gives a null action, which matches neither branch.
        String a = i != null ? i.getAction() : null;
        // EXIT: onDestroy records the leave and stops the service
        if ("com.garvanor.play.EXIT".equals(a)) {
            // Makes isFinishing true, so onDestroy takes the leave path.
            finishAndRemoveTask();
        } else if ("com.garvanor.play.SETTINGS".equals(a)) {
            Notifier.showSettings(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        web.reassertVisible();
        // Coming back to the foreground removes pending alerts; the test of pm, shop, card and
        // drop alerts relies on this.
        Notifier.clearAlerts(this);
        updater.onResume();
        // back returns GOOD, BAD, NONE or PENDING. PENDING while the page is reconnecting is
        // resolved later by settle in connecting(false), and kvResult drops everything but GOOD
        // and BAD.
        kvResult(kv.back(SystemClock.elapsedRealtime(), lastBeat, connecting));
    }

    @Override
    protected void onPause() {
        // The WebView is not paused: the game runs on in the background.
        super.onPause();
        resumed = false;
        // Records the time of leaving and the last beat; back, lost and settle measure from these.
        kv.leave(SystemClock.elapsedRealtime(), lastBeat);
    }

    @Override
    protected void onDestroy() {
        // Stops the watchdog so it never runs against a destroyed screen.
        ui.removeCallbacks(watch);
        // Leaving by back or Exit: recorded as a leave and the game state dropped, as playing(false) does
        if (isFinishing()) {
            // commit writes before returning, so a launch in a new process does not see inGame set
            // and file an exit report for a normal leave.
            prefs.edit().putBoolean("inGame", false).commit();
            Notifier.playing = false;
            Notifier.resetStatus();
            KeepAliveService.stop(this);
        }
        // Also runs when the screen is only recreated, for example on rotation, so the page then
        // loads again in the new WebView.
        web.destroy();                                      // the page stops with its screen
        super.onDestroy();
    }

    @Override public boolean isPlaying() { return Notifier.playing; }

    @Override
    public boolean isOurHost(String host) {
        return Arrays.asList(BuildConfig.HOSTS.split(",")).contains(host);
    }

    @Override
    public void openExternal(Uri url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // With no app able to open the link, it is only logged.
            Log.w(TAG, "no activity for " + url);
        }
    }

    /** GOOD / BAD from KvPolicy: score saved, trip switches keep-visible off, report rate-limited. */
    private void kvResult(int r) {
        // NONE and PENDING leave the score and the prefs untouched.
        if (r != KvPolicy.GOOD && r != KvPolicy.BAD) return;
        prefs.edit().putInt("kvScore", kv.score).apply();
        // trip is true only once until expire. offAt is saved and keep-visible is reapplied
        // through prefs, the same way onCreate sets it.
        if (kv.trip(System.currentTimeMillis())) {
            prefs.edit().putLong("kvOffAt", kv.offAt).apply();
            web.setKeepVisible(GameWebView.effectiveKeep(prefs));
        }
        // The report is rate-limited by BgDiag.kvAllowed.
        if (BgDiag.kvAllowed()) BgDiag.report(this, "kv", BgDiag.snapshot(this, app(r)));
    }

    /**
     * Builds the app part of a diagnostic snapshot. A failing put is swallowed, so a partial
     * object is returned.
     */
    private JSONObject app(int result) {
        JSONObject o = new JSONObject();
        try {
            o.put("resumed", resumed).put("result", result).put("score", kv.score)
                    .put("lastAliveMs", kv.lastAliveMs).put("lastAwayMs", kv.lastAwayMs).put("diag", diag());
        } catch (Exception ignored) {}
        return o;
    }

    private String diag() {
        return "kv=" + web.keepVisible() + " vis=" + web.windowVis() + " net=" + BgDiag.netUp()
                + " " + AssetCache.get(this).stats() + " tr=" + web.trace();
    }

    /** 心跳看門狗:遊戲中 STALE_MS 沒有心跳就標為失聯並回報一次 */
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before any check, so the early return below never ends the watchdog.
            ui.postDelayed(this, WATCH_MS);
            // Checks only while playing, not already stale, after at least one beat, and after
            // STALE_MS of silence. stale stays set until the next beat, so one stall is reported
            // once.
            if (!Notifier.playing || Notifier.stale || lastBeat <= 0
                    || SystemClock.elapsedRealtime() - lastBeat < KvPolicy.STALE_MS) return;
            Notifier.stale = true;
            // Refreshes the ongoing notification so it shows the stalled text.
            KeepAliveService.refresh(MainActivity.this);
            // In the foreground the stall goes to ExitReporter with character and map. In the
            // background a rate-limited diagnostic with result NONE is sent instead.
            if (resumed) ExitReporter.watchdog(MainActivity.this, BuildConfig.REPORT_URL, "stall", diag(),
                    prefs.getString("lastChar", ""), prefs.getString("lastMap", ""));
            else if (BgDiag.staleAllowed()) BgDiag.report(MainActivity.this, "stale",
                    BgDiag.snapshot(MainActivity.this, app(KvPolicy.NONE)));
        }
    };

    /** The page's JavaScript interface GarvaNorApp; each call's work runs on the UI thread. */
    final class Bridge {
        @JavascriptInterface
        public void status(String json) {
            // WebView calls JavascriptInterface methods on its own background thread, so the work
            // is posted to the UI thread.
            runOnUiThread(() -> {
                try {
                    JSONObject st = new JSONObject(json);
                    Notifier.onStatus(MainActivity.this, st, !resumed);
                    // optString gives "" for a missing key. These values are what onCreate reports
                    // after a run dies in game.
                    prefs.edit().putString("lastChar", st.optString("n")).putString("lastMap", st.optString("m")).apply();
                } catch (Exception e) { Log.w(TAG, "bridge status " + e); }
            });
        }

        @JavascriptInterface
        public void playing(boolean on) {
            runOnUiThread(() -> {
                Notifier.playing = on;
                // inGame mirrors playing in prefs so a new process can tell the last run died
                // mid-game.
                prefs.edit().putBoolean("inGame", on).apply();
                if (!on) Notifier.resetStatus();
                KeepAliveService.refresh(MainActivity.this);
            });
        }

        @JavascriptInterface
        public void pm(String from, String text) {
            runOnUiThread(() -> Notifier.onPm(MainActivity.this, from, text, !resumed));
        }

        @JavascriptInterface
        public void shop(boolean sold, String item, int qty, long price) {
            runOnUiThread(() -> Notifier.onShop(MainActivity.this, sold, item, qty, price, !resumed));
        }

        @JavascriptInterface
        public void card(String name) {
            runOnUiThread(() -> Notifier.onCard(MainActivity.this, name, !resumed));
        }

        @JavascriptInterface
        public void drop() { runOnUiThread(() -> Notifier.onDrop(MainActivity.this)); }

        @JavascriptInterface
        public void beat() {
            runOnUiThread(() -> {
                long now = SystemClock.elapsedRealtime();
                // KvPolicy gets the gap since the previous beat; a long gap marks how long the
                // game stayed alive while away.
                kv.beat(now, lastBeat);
                lastBeat = now;
                // The first beat after a stall clears stale and restores the ongoing notification.
                if (Notifier.stale) {
                    Notifier.stale = false;
                    KeepAliveService.refresh(MainActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void lost() { runOnUiThread(() -> kvResult(kv.lost(SystemClock.elapsedRealtime(), lastBeat))); }

        @JavascriptInterface
        public void connecting(boolean on) {
            runOnUiThread(() -> {
                boolean was = connecting;
                connecting = on;
                // Only a true-to-false edge settles; repeated false calls score nothing.
                if (was && !on) kvResult(kv.settle(SystemClock.elapsedRealtime()));
            });
        }

        @JavascriptInterface
        public void debugHide(String v) { runOnUiThread(() -> web.debugFakeHide(v)); }
    }
}
