/*
 * A WebView subclass that can hide window-visibility changes from the web content. While
 * keepVisible is on, each system value is stored in windowVis but WebView is told VISIBLE. Turning
 * keepVisible off replays the last real value. effectiveKeep picks the default from the device
 * maker and a stored KvPolicy, and an attached KvFrame follows the same flag. A bounded trace
 * records lifecycle callbacks with seconds of uptime.
 */
package com.garvanor.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.util.Locale;

/**
 * 可選擇對 WebView 隱藏 window visibility 變化的 WebView(keepVisible 時一律報 VISIBLE),
 * 並記錄一段簡短的生命週期事件 trace。
 */
final class GameWebView extends WebView {

    /**
     * false at first, so visibility passes straight through until setKeepVisible(true).
     */
    private boolean keepVisible;
    /** 系統最後一次給的 window visibility;keepVisible 關閉時還給 WebView */
    private int windowVis = View.VISIBLE;
    /** 全螢幕框架,跟著 keepVisible 一起切換 */
    private KvFrame frame;

    // 生命週期事件的簡短紀錄(debug 用)
    private final StringBuilder trace = new StringBuilder();
    private static final int TRACE_MAX = 160;

    GameWebView(Context c) { super(c); }

    static boolean autoKeep(String maker) {
        return "vivo".equals(maker);
    }

    /** 實際生效的 keepVisible:有使用者設定就用設定,否則依機型與 KvPolicy 決定 */
    static boolean effectiveKeep(SharedPreferences sp) {
        // Manufacturer and brand are joined, so either one naming vivo or iqoo makes auto true.
        String mk = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        boolean auto = autoKeep(mk.contains("vivo") || mk.contains("iqoo") ? "vivo" : "");
        KvPolicy policy = new KvPolicy(sp.getInt("kvScore", 0), sp.getLong("kvOffAt", 0L));
        policy.expire(System.currentTimeMillis());
        // A stored "keepVisible" wins. Otherwise the default is true on other devices (!auto) and
        // follows policy.on() on vivo/iQOO.
        return sp.getBoolean("keepVisible", !auto || policy.on());
    }

    void setKeepVisible(boolean on) {
        // No change means no extra visibility callback.
        if (keepVisible == on) return;
        keepVisible = on;
        // 開 keep 時報 VISIBLE;關 keep 時把系統最後給的真實值重放一次
        super.onWindowVisibilityChanged(on ? View.VISIBLE : windowVis);
        if (frame != null) frame.setKeep(on);
    }

    /** 全螢幕框架掛上/卸下 */
    void setFs(KvFrame f) { frame = f; note(f != null ? "fs1" : "fs0"); }

    // debug banner 要看:開關狀態 + 系統最後給的 window visibility
    boolean keepVisible() { return keepVisible; }
    int windowVis() { return windowVis; }

    /** 重新 resume,並讓 WebView 看到一次 GONE→VISIBLE 的 window visibility 變化 */
    void reassertVisible() {
        note("re");
        onResume();
        // Sent through super, so the WebView sees this pair even while keepVisible masks changes.
        // windowVis stays as it was.
        super.onWindowVisibilityChanged(View.GONE);
        super.onWindowVisibilityChanged(View.VISIBLE);
        if (frame != null) frame.reassert();
    }

    /** debug:模擬被隱藏,"pause" 走 onPause,其他走 window visibility=GONE */
    void debugFakeHide(String v) {
        note("fake");
        if ("pause".equals(v)) onPause();
        else super.onWindowVisibilityChanged(View.GONE);
    }

    /**
     * Uses the same lock as note, so a read never sees a half-written entry.
     */
    String trace() { synchronized (trace) { return trace.toString(); } }

    void note(String e) {
        if (trace == null) return;      // super() 內部的早期 callback 來得比欄位初始化早,忽略
        synchronized (trace) {
            // Past 160 chars, cuts up to the first comma at or after index 80, so only whole
            // "w8@5321," entries are dropped.
            if (trace.length() > TRACE_MAX) trace.delete(0, trace.indexOf(",", TRACE_MAX / 2) + 1);
            trace.append(e).append('@').append(SystemClock.elapsedRealtime() / 1000).append(',');
        }
    }

    @Override protected void onWindowVisibilityChanged(int v) {
        // Always the real value, even while it is masked.
        windowVis = v;
        note("w" + v);
        // keepVisible 時一律對 WebView 報 VISIBLE
        super.onWindowVisibilityChanged(keepVisible ? View.VISIBLE : v);
    }

    @Override protected void onVisibilityChanged(View changed, int v) {
        // s=自己的 visibility 變了,p=上層的
        note((changed == this ? "s" : "p") + v);
        super.onVisibilityChanged(changed, v);
    }

    @Override protected void onAttachedToWindow() { note("att"); super.onAttachedToWindow(); }
    @Override protected void onDetachedFromWindow() { note("det"); super.onDetachedFromWindow(); }
    @Override public void onPause() { note("pa"); super.onPause(); }
    @Override public void onResume() { note("rs"); super.onResume(); }
}
