/*
 * Collects background-state diagnostics and posts them as JSON. init registers a default-network
 * callback once, and its events update netUp, netBlocked, netChangedAt and a short netLog through
 * note. snapshot copies those together with power, standby, importance and Data Saver state into a
 * JSON object. report wraps that object with stored preferences and device details and posts it on
 * a new thread. staleAllowed and kvAllowed are independent rate limits, and the shared statics are
 * guarded by the class lock or marked volatile.
 */
package com.garvanor.play;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class BgDiag {
    private BgDiag() {}
    private static final String TAG = "GarvaNor";
    private static final long STALE_GAP_MS = 120000L; // minimum gap between stale reports
    private static final long KV_GAP_MS = 10 * 60 * 1000L; // minimum gap between kv reports
    /**
     * Zero means "never", so the first check after start passes.
     */
    private static long lastStaleAt;
    private static long lastKvAt;
    private static boolean registered;
    private static volatile boolean netUp = true;      // assumed up until the first callback
    private static volatile boolean netBlocked;        // set when the system blocks this app's network
    /**
     * elapsedRealtime of the last noted event, or 0 if none has happened.
     */
    private static volatile long netChangedAt;
    /**
     * Guarded by the BgDiag.class lock, both in note and in snapshot.
     */
    private static final StringBuilder netLog = new StringBuilder();

    // Tracks default-network state changes.
    static synchronized void init(Context ctx) {
        // The flag is set before the try block, so a failed registration is not retried.
        if (registered) return; registered = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { netUp = true; note("up"); }
                @Override public void onLost(Network n) { netUp = false; note("lost"); }
                @Override public void onBlockedStatusChanged(Network n, boolean blocked) { netBlocked = blocked; note(blocked ? "blocked" : "unblocked"); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                    // Only the suspended case is recorded, and a return to not-suspended produces
                    // no entry.
                    if (Build.VERSION.SDK_INT >= 28 && !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) note("suspended");
                }
            });
        } catch (Exception e) { Log.w(TAG, "bgdiag: network callback failed " + e); }
    }
    static boolean netUp() { return netUp; }
    private static synchronized void note(String s) {
        netChangedAt = SystemClock.elapsedRealtime();
        // Once the log passes 120 characters, the oldest "event@seconds," entry is dropped before
        // the new one is appended.
        if (netLog.length() > 120) netLog.delete(0, netLog.indexOf(",") + 1);
        netLog.append(s).append('@').append(netChangedAt / 1000).append(',');
    }
    static synchronized boolean staleAllowed() {
        long now = SystemClock.elapsedRealtime(); // monotonic clock
        // A rejected call leaves the timestamp unchanged, so the window runs from the last
        // accepted call.
        if (lastStaleAt != 0 && now - lastStaleAt < STALE_GAP_MS) return false;
        lastStaleAt = now; return true;
    }
    // Separate rate limit for kv reports.
    static synchronized boolean kvAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (lastKvAt != 0 && now - lastKvAt < KV_GAP_MS) return false;
        lastKvAt = now; return true;
    }

    /**
     * Fills and returns the given object, or a new one if it is null. An exception stops filling,
     * but keys written before it remain.
     */
    static JSONObject snapshot(Context ctx, JSONObject app) {
        if (app == null) app = new JSONObject();
        try {
            app.put("ver", BuildConfig.VERSION_NAME).put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL);
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            app.put("screen", pm.isInteractive());
            app.put("psave", pm.isPowerSaveMode());
            app.put("ignBat", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            app.put("idle", pm.isDeviceIdleMode());
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 28) {
                app.put("bgRestr", am.isBackgroundRestricted());
                UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usm != null) app.put("bucket", usm.getAppStandbyBucket()); // 10 active,20 working,30 frequent,40 rare,45 restricted
            }
            ActivityManager.RunningAppProcessInfo pi = new ActivityManager.RunningAppProcessInfo();
            // Fills pi with this process's importance.
            ActivityManager.getMyMemoryState(pi);
            app.put("imp", pi.importance);
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            app.put("rBg", cm.getRestrictBackgroundStatus()); // 3 = Data Saver restricts this app
            app.put("netUp", netUp).put("netBlk", netBlocked);
            // Seconds since the last network event.
            if (netChangedAt != 0) app.put("netAgo", (SystemClock.elapsedRealtime() - netChangedAt) / 1000);
            synchronized (BgDiag.class) { app.put("netLog", netLog.toString()); } // last net transitions, seconds since boot
            app.put("fgs", KeepAliveService.running).put("audio", SilentAudio.playing());
        } catch (Exception e) { Log.w(TAG, "bgdiag: snapshot " + e); }
        return app;
    }

    // Posts a background diagnostic report on its own thread.
    static void report(Context ctx, String reason, JSONObject app) {
        // The application context is captured so the background thread keeps no shorter-lived
        // context.
        Context c = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences p = c.getSharedPreferences("app", Context.MODE_PRIVATE);
                String id = p.getString("lastChar", "");
                long now = System.currentTimeMillis();
                DisplayMetrics dm = c.getResources().getDisplayMetrics();
                String ua = "GarvaNorApp/" + BuildConfig.VERSION_NAME + " (" + Build.MANUFACTURER + " " + Build.MODEL
                    + "; Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ")";
                // app must be non-null, or optBoolean throws and the report is only logged as
                // failed. "boot" and "t" both hold the same send time.
                JSONObject d = new JSONObject()
                    .put("id", cut("app:" + p.getString("installId", "-") + ":" + id))
                    .put("boot", now).put("t", now).put("ending", "app-bg:" + reason)
                    .put("visible", app.optBoolean("resumed", false))
                    .put("map", p.getString("lastMap", "")).put("ua", cut(ua))
                    .put("standalone", true).put("screen", dm.widthPixels + "x" + dm.heightPixels)
                    .put("app", app);
                // Failures, including a non-2xx status, are logged and not retried.
                post(BuildConfig.REPORT_URL, d);
                Log.i(TAG, "bgdiag sent " + reason + " " + app);
            } catch (Exception e) { Log.i(TAG, "bgdiag failed " + e); }
        }, "bgdiag").start();
    }

    // caps field length at 190 chars
    private static String cut(String s) { return s.length() > 190 ? s.substring(0, 190) : s; }

    private static void post(String endpoint, JSONObject data) throws Exception {
        // Connect and read timeouts are 10 seconds each, and disconnect runs in the finally block
        // even when sending fails.
        HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            con.setConnectTimeout(10000); con.setReadTimeout(10000); con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("User-Agent", "GarvaNorApp/" + BuildConfig.VERSION_NAME);
            byte[] body = data.toString().getBytes("UTF-8");
            // The length is given in encoded bytes rather than characters, so multibyte text is
            // counted correctly.
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = con.getOutputStream()) { o.write(body); }
            // Forces the request to complete. A status other than 2xx counts as a failure.
            int code = con.getResponseCode();
            if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
        } finally { con.disconnect(); }
    }
}
