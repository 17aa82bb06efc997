/*
 * Builds JSON diagnostic reports and posts each one from its own background thread to a URL the
 * caller gives. There are three kinds: an exit report on why the previous process ended, a
 * watchdog report for an in-app event, and an open report that is held back by version and elapsed
 * time. All three read the "app" SharedPreferences file and use an id of the form
 * "app:<installId>:<charId>" trimmed to 200 chars. They share a user-agent built from build and
 * device fields, and post(), which throws on any non-2xx reply. On API 30+ the exit report reads
 * ApplicationExitInfo and classifies it through reasonName and kind. For an ANR it attaches a
 * trace summary, shrunk until the body fits BODY_MAX bytes.
 */
package com.garvanor.play;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 上報 app 的結束、看門狗與開啟紀錄。
 *
 * - Android 11+:用 ActivityManager.getHistoricalProcessExitReasons 取上次主程序的結束原因。
 * - 紀錄會保留好幾個 process 的份,挑 processName == 本 package 的那一則。
 * - API < 30 或拿不到紀錄:reason 記為 unknown。
 */
final class ExitReporter {

    private static final String TAG = "GarvaNor";

    /** 報告本體的 byte 上限 */
    private static final int BODY_MAX = 3800;

    /** 兩次開啟回報之間的最短間隔 */
    private static final long OPEN_GAP_MS = 3600_000L;

    private ExitReporter() {}

    /** 在背景送出上次結束原因的報告 */
    static void report(Context ctx, String url, String charId, String map) {
        // The thread captures only the application context, not ctx itself.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                // Failures in build or post land in the catch, where they are only logged; nothing
                // is retried.
                JSONObject body = build(app, charId, map);
                post(url, body);
                // ending is "app-killed:" plus the reason name, e.g. "app-killed:LOW_MEMORY".
                android.util.Log.i(TAG, "exit report sent: " + body.optString("ending"));
            } catch (Exception e) {
                android.util.Log.i(TAG, "exit report failed " + e);
            }
        }, "exit-report").start();
    }

    /**
     * 看門狗事件上報。
     *
     * @param reason   事件原因,接在 ending 的 "app-watchdog:" 之後
     * @param diagBase 不含 wv 的分診摘要
     */
    static void watchdog(Context ctx, String url, String reason, String diagBase, String charId, String map) {
        final Context app = ctx.getApplicationContext();
        // The WebView provider lookup runs on the calling thread before the worker starts. "?"
        // stays if it returns null or throws.
        String wv = "?";
        try {
            android.content.pm.PackageInfo wp = androidx.webkit.WebViewCompat.getCurrentWebViewPackage(app);
            if (wp != null) wv = wp.packageName + "/" + wp.versionName;
        } catch (Exception ignored) {}
        final String diag = diagBase + " wv=" + wv;
        new Thread(() -> {
            try {
                // Reads installId directly with "-" as fallback instead of calling installId(). A
                // watchdog before any other report therefore sends "app:-:<charId>" and creates no
                // id.
                String inst = app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("installId", "-");
                // boot and t both get the current time, since the event is happening now.
                long now = System.currentTimeMillis();
                android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
                String ua = "GarvaNorApp/" + BuildConfig.VERSION_NAME + " ("
                        + Build.MANUFACTURER + " " + Build.MODEL + "; Android "
                        + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ")";
                // Uses the same keys as the other two reports (id, boot, t, ending, visible, map,
                // ua, screen, dpr). For reason "stall", ending becomes "app-watchdog:stall".
                JSONObject body = new JSONObject()
                        .put("id", cut("app:" + inst + ":" + charId))
                        .put("boot", now)
                        .put("t", now)
                        .put("ending", "app-watchdog:" + reason)
                        .put("visible", true)
                        .put("map", map)
                        .put("ua", cut(ua))
                        .put("standalone", true)
                        .put("screen", dm.widthPixels + "x" + dm.heightPixels)
                        .put("dpr", dm.density)
                        .put("diag", cut(diag));
                post(url, body);
                android.util.Log.i(TAG, "watchdog report sent: " + reason);
            } catch (Exception e) {
                android.util.Log.i(TAG, "watchdog report failed " + e);
            }
        }, "watchdog-report").start();
    }

    /**
     * 開啟回報。只在版本變了、或距離上次超過一小時才送(避免一直開關一直打)。
     */
    static void opened(Context ctx, String url) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences sp = app.getSharedPreferences("app", Context.MODE_PRIVATE);
                // openVer holds the version of the last open report that was sent successfully. It
                // is empty on first run, so it can't equal VERSION_NAME and the report goes out.
                String prev = sp.getString("openVer", "");
                long now = System.currentTimeMillis();
                // Skips only when the version is unchanged and less than one hour has passed since
                // openAt. Same version, openAt 30 minutes ago: return; 61 minutes ago: send. A
                // missing openAt reads as 0, which gives a huge gap.
                if (BuildConfig.VERSION_NAME.equals(prev)
                        && now - sp.getLong("openAt", 0) < OPEN_GAP_MS) return;
                // opened gets no character or map from its caller, so lastChar here and lastMap
                // below come from preferences, each defaulting to "".
                String charId = sp.getString("lastChar", "");
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager counts as unrestricted, as in build().
                boolean unrestricted = pm == null
                        || pm.isIgnoringBatteryOptimizations(app.getPackageName());
                // Any exception from this lookup ends in the catch, and no report is sent.
                android.content.pm.PackageInfo pi = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0);
                String wv = "?";
                try {
                    android.content.pm.PackageInfo wp = androidx.webkit.WebViewCompat.getCurrentWebViewPackage(app);
                    if (wp != null) wv = wp.packageName + "/" + wp.versionName;
                } catch (Exception ignored) {}
                // kv is the keepVisible value GameWebView would apply: the stored setting, or the
                // device and KvPolicy default.
                JSONObject appInfo = new JSONObject()
                        .put("ver", BuildConfig.VERSION_NAME)
                        .put("code", BuildConfig.VERSION_CODE)
                        .put("prev", prev)
                        .put("maker", Build.MANUFACTURER)
                        .put("model", Build.MODEL)
                        .put("sdk", Build.VERSION.SDK_INT)
                        .put("inst", pi.firstInstallTime)
                        .put("upd", pi.lastUpdateTime)
                        .put("bat", unrestricted)
                        .put("kv", GameWebView.effectiveKeep(sp))
                        .put("kvScore", sp.getInt("kvScore", 0))
                        .put("wv", wv)
                        .put("char", charId);
                android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
                String ua = "GarvaNorApp/" + BuildConfig.VERSION_NAME + " ("
                        + Build.MANUFACTURER + " " + Build.MODEL + "; Android "
                        + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ")";
                // Unlike watchdog, this calls installId(sp), which creates the id if it is
                // missing.
                JSONObject body = new JSONObject()
                        .put("id", cut("app:" + installId(sp) + ":" + charId))
                        .put("boot", now)
                        .put("t", now)
                        .put("ending", "app-open")
                        .put("visible", true)
                        .put("map", sp.getString("lastMap", ""))
                        .put("ua", cut(ua))
                        .put("standalone", true)
                        .put("screen", dm.widthPixels + "x" + dm.heightPixels)
                        .put("dpr", dm.density)
                        .put("app", appInfo);
                post(url, body);
                // Written only after post returns without throwing. A failed send is retried on
                // the next open instead of being held back for an hour.
                sp.edit().putString("openVer", BuildConfig.VERSION_NAME).putLong("openAt", now).apply();
                android.util.Log.i(TAG, "open report sent prev=" + prev);
            } catch (Exception e) {
                android.util.Log.i(TAG, "open report failed " + e);
            }
        }, "open-report").start();
    }

    /** 每個安裝給一個短 id,第一次用時產生 */
    static synchronized String installId(SharedPreferences sp) {
        // static synchronized, so two report threads can't both see null and store different ids.
        // The id is the first 8 chars of a random UUID string.
        String id = sp.getString("installId", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString().substring(0, 8);
            // commit writes synchronously, so later reads of the same file see the id.
            sp.edit().putString("installId", id).commit();
        }
        return id;
    }

    /**
     * Runs on the caller's thread; report() runs it on a worker. With no exit record the report
     * has reason "unknown", kind "", t = now and gapSec -1.
     */
    static JSONObject build(Context ctx, String charId, String map) throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        String inst = installId(sp);
        long now = System.currentTimeMillis();

        // ── 系統這次回報的東西 ──
        String reason = "unknown";
        // These defaults stand below API 30 or when mainExit finds no record. exitAt 0 later makes
        // t fall back to now.
        String desc = "";
        int imp = 0;
        long exitAt = 0;
        long pss = 0;
        long rss = 0;
        ApplicationExitInfo ei = null;
        // anr and anrErr exclude each other. anrErr is "none" when no trace stream exists, or the
        // exception text when reading fails.
        java.util.List<AnrTrace.Thread> anr = null;
        String anrErr = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ei = mainExit(ctx);
            if (ei != null) {
                reason = reasonName(ei.getReason());
                desc = ei.getDescription() != null ? ei.getDescription() : "";
                imp = ei.getImportance();
                exitAt = ei.getTimestamp();
                pss = ei.getPss();               // 死前程序 PSS(KB)
                rss = ei.getRss();
                // Only ANR exits are asked for a trace.
                if (ei.getReason() == ApplicationExitInfo.REASON_ANR) {
                    try (java.io.InputStream traces = ei.getTraceInputStream()) {
                        if (traces == null) anrErr = "none";
                        else anr = AnrTrace.parse(traces);   // 必在 close 之前 parse
                    } catch (Exception e) {
                        // e.g. "IOException: <message>", trimmed to 200 chars by cut.
                        anrErr = cut(e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            }
        }

        // 電池最佳化是否已排除本 app
        boolean unrestricted = true;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // true means the app is exempt from battery optimization. A null PowerManager keeps the
        // default true.
        if (pm != null) unrestricted = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());

        // 背景權限引導的狀態:問過 bg 就看 bg*,否則看 xm*
        String mk = sp.getBoolean("bgAsked", false) ? "bg" : "xm";
        // The first set flag wins, in the order Done, Never, Asked. With bgAsked true, bgNever
        // true and bgDone false the result is "never". Because bgAsked itself is then read as
        // "bgAsked", that branch never yields "-".
        String xm = sp.getBoolean(mk + "Done", false) ? "done"
                : sp.getBoolean(mk + "Never", false) ? "never"
                : sp.getBoolean(mk + "Asked", false) ? "asked" : "-";

        // Only totalMem is used, rounded to whole GiB below: 5,800,000,000 bytes gives 5.40, which
        // rounds to 5.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        // Besides the device, ua carries the battery state, guide state, importance and the
        // system's description. cut() then keeps its first 200 chars, so a long desc loses its
        // tail.
        String ua = "GarvaNorApp/" + BuildConfig.VERSION_NAME + " ("
                + Build.MANUFACTURER + " " + Build.MODEL + "; Android "
                + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
                + "; bat=" + (unrestricted ? "unrestricted" : "optimized")
                + "; xm=" + xm
                + "; imp=" + imp
                + "; " + desc + ")";

        JSONObject app = new JSONObject()
                .put("ver", BuildConfig.VERSION_NAME)
                .put("code", BuildConfig.VERSION_CODE)
                .put("brand", Build.BRAND)
                .put("maker", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("reason", reason)
                .put("desc", desc)
                .put("importance", imp)
                .put("exitAt", exitAt)
                .put("pssKb", pss)
                .put("rssKb", rss)
                .put("bat", unrestricted)
                .put("xm", xm)
                .put("kind", kind(reason, desc))
                .put("lockN", sp.getInt("lockShown", 0))
                .put("char", charId);

        // t is the exit time when exitAt > 0. gapSec is whole seconds from exit to now: an exit
        // 90,500 ms ago gives 90.
        JSONObject report = new JSONObject()
                .put("id", cut("app:" + inst + ":" + charId))
                .put("boot", now)
                .put("t", exitAt > 0 ? exitAt : now)
                .put("ending", "app-killed:" + reason)
                .put("gapSec", exitAt > 0 ? (now - exitAt) / 1000 : -1)
                .put("visible", false)
                .put("map", map)
                .put("ua", cut(ua))
                .put("mem", Math.round(mi.totalMem / 1073741824.0))   // 總記憶體(GB)
                .put("standalone", true)
                .put("screen", dm.widthPixels + "x" + dm.heightPixels)
                .put("dpr", dm.density)
                .put("app", app);
        // The ANR summary is added last because putAnr measures the size of the whole serialized
        // report.
        if (anrErr != null) {
            app.put("anrErr", anrErr);
        } else if (anr != null) {
            putAnr(report, app, anr);
        }
        return report;
    }

    /**
     * 把 ANR 摘要放進 app.anr:依序縮小摘要上限,直到整份報告不超過 BODY_MAX bytes;
     * 全都塞不下就拿掉 anr,改記 anrErr。
     */
    static void putAnr(JSONObject report, JSONObject app, java.util.List<AnrTrace.Thread> anr) throws Exception {
        // Tries summary limits 2400, 1600, 1000 and 500 passed to AnrTrace.summarize. Each put
        // replaces the previous "anr" value. The first one whose full report is at most 3800 UTF-8
        // bytes is kept.
        for (int repN : new int[]{2400, 1600, 1000, 500}) {
            app.put("anr", new JSONObject(AnrTrace.summarize(anr, repN)));
            if (report.toString().getBytes("UTF-8").length <= BODY_MAX) return;
        }
        // If even 500 is too big, anr is dropped and the thread count is recorded, e.g. "too-big
        // n=37".
        app.remove("anr");
        app.put("anrErr", "too-big n=" + anr.size());
    }

    private static String cut(String s) {               // 截到 200 字
        // Counts UTF-16 chars, not bytes: 200 CJK chars can take 600 UTF-8 bytes.
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    /**
     * Returns null below API 30, when the service call throws, or when there are no records.
     */
    static ApplicationExitInfo mainExit(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // pid 0 asks for all of this package's processes, at most 10 records, newest first.
            java.util.List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 10);
            // Returns the newest record of the main process.
            for (ApplicationExitInfo e : list)
                if (ctx.getPackageName().equals(e.getProcessName())) return e;   // 主程序 = processName 等於本 package
            // 沒有主程序的份:退而取列表第一則
            return list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            // Returning null makes a failure look like "no record" to callers.
            android.util.Log.w(TAG, "exit info unavailable", e);
            return null;
        }
    }

    static String kindOf(Context ctx) {
        // Gives the same category as build's "kind" field from a fresh query. It is "" below API
        // 30 or when there is no record.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        ApplicationExitInfo ei = mainExit(ctx);
        return ei == null ? "" : kind(reasonName(ei.getReason()),
                ei.getDescription() != null ? ei.getDescription() : "");
    }

    /** 把結束原因分類:update / user / crash / mem / clean;沒有系統回報則留空 */
    static String kind(String reason, String desc) {
        // Locale.ROOT keeps the lowercasing independent of the device language. Checks run in
        // order and the first match wins. Reason "CRASH" with a desc mentioning "WebView" gives
        // "update". "EXIT_SELF" with an empty desc gives "clean".
        String d = desc.toLowerCase(java.util.Locale.ROOT);
        if (d.contains("webview") || d.contains("installpackage") || "PACKAGE_UPDATED".equals(reason)) return "update";
        if (d.contains("remove task") || d.contains("remove-task") || d.contains("swipeupclean") || d.contains("swipupclean")
                || d.contains("force stop") || d.contains("stop app") || "USER_STOPPED".equals(reason)) return "user";
        if ("CRASH".equals(reason) || "CRASH_NATIVE".equals(reason) || "ANR".equals(reason)
                || "INITIALIZATION_FAILURE".equals(reason)) return "crash";
        if ("LOW_MEMORY".equals(reason) || d.contains("low memory")) return "mem";
        if ("unknown".equals(reason)) return "";      // 沒有系統回報 = 留白
        return "clean";
    }

    /**
     * kind() compares against these names. Unlisted codes become "R" plus the number, e.g. "R99",
     * which kind() classifies as "clean".
     */
    static String reasonName(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_ANR:          return "ANR";
            case ApplicationExitInfo.REASON_CRASH:        return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:    return "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER:      return "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:   return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:        return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:     return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            default:                                      return "R" + r;
        }
    }

    /**
     * Both timeouts are 10 s. Fixed-length mode sends the exact byte count as Content-Length.
     * getResponseCode waits for the reply; a status other than 2xx throws like an I/O error, so
     * callers count only an accepted report as sent. disconnect runs even on failure.
     */
    private static void post(String url, JSONObject body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10_000);
            con.setReadTimeout(10_000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("User-Agent", "GarvaNorApp/" + BuildConfig.VERSION_NAME);
            // Serialized once, so the fixed length and the bytes written match exactly.
            byte[] bytes = body.toString().getBytes("UTF-8");
            con.setFixedLengthStreamingMode(bytes.length);
            // Closing the stream completes the request body before the response is read.
            try (OutputStream os = con.getOutputStream()) { os.write(bytes); }
            int code = con.getResponseCode();
            // Integer division: every code from 200 to 299 gives 2.
            if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
        } finally {
            con.disconnect();
        }
    }
}
