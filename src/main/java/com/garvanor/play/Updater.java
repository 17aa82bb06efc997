/*
 * Fetches a JSON file from the server and, when it names a higher versionCode, offers that version
 * in a dialog. The dialog's confirm button hands the download address to the host to open outside
 * the app. check runs the fetch on its own thread and posts the parsed result to the main looper,
 * where busy is cleared and onChecked decides. A check is skipped while the host reports play,
 * while one is running, or within six hours of the last attempt. Declining a version hides that
 * same version for a day.
 */
package com.garvanor.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// 版本检查：有新版才弹窗，6h 限频；不自己下载安装，只交给浏览器打开下载地址。
final class Updater {
    private static final String TAG = "GarvaNor";

    interface Host {
        boolean isPlaying();
        boolean isOurHost(String host);
        void openExternal(Uri url);
    }

    private static final long RECHECK_MS = 6L * 60 * 60 * 1000;
    private static final long SNOOZE_MS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences sp;
    private final String jsonUrl;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Host host;
    private long checkedAt;
    private boolean busy;

    Updater(Activity activity, Host host, String jsonUrl) {
        this.activity = activity;
        this.host = host;
        this.jsonUrl = jsonUrl;
        this.sp = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    // 限频、在玩、忙时都跳过。
    void check() {
        if (busy || host.isPlaying()) return;
        if (System.currentTimeMillis() - checkedAt < RECHECK_MS) return;
        // checkedAt is set before the fetch, so a failed fetch still waits six hours before the
        // next try.
        checkedAt = System.currentTimeMillis();
        busy = true;
        new Thread(() -> {
            JSONObject j = null;
            try {
                // The body is capped at 64 KiB, and any network, size or parse error leaves j
                // null.
                j = new JSONObject(new String(get(new URL(jsonUrl), 65536), "UTF-8"));
            } catch (Exception e) {
                Log.i(TAG, "update: check failed " + e);
            }
            JSONObject latest = j;
            ui.post(() -> {
                // Cleared on every path, including a failed fetch where latest is null, so later
                // checks are not blocked.
                busy = false;
                onChecked(latest);
            });
        }, "update-check").start();
    }

    void onResume() {
        check();
    }

    private void onChecked(JSONObject j) {
        // A screen that is gone (finishing, or destroyed as on rotation) can show no dialog.
        if (j == null || activity.isFinishing() || activity.isDestroyed()) return;
        AssetCache.get(activity).setGen(j.optString("assetsGen")); // 把服务器的资源版本交给资源缓存
        int code = j.optInt("versionCode");
        Log.i(TAG, "update: server " + code + " / app " + BuildConfig.VERSION_CODE);
        if (code <= BuildConfig.VERSION_CODE) return; // 已是最新
        int snoozeCode = sp.getInt("updSnoozeCode", 0);
        long snoozeUntil = sp.getLong("updSnoozeUntil", 0);
        // The snooze covers only the declined versionCode, so a higher one shows the dialog again
        // at once.
        if (snoozeCode == code && System.currentTimeMillis() < snoozeUntil) return;

        // 下载地址相对 jsonUrl 解析，且只接受自家主机
        final Uri url;
        try {
            // A relative url such as a bare file name resolves against the directory of jsonUrl.
            // An absolute one is kept as given and must still pass isOurHost.
            url = Uri.parse(new URL(new URL(jsonUrl), j.getString("url")).toString());
        } catch (Exception e) {
            return;
        }
        if (!host.isOurHost(url.getHost())) {
            Log.w(TAG, "update: rejected " + url);
            return;
        }
        // 检查期间刚开玩：这次静默放过，下次再查
        if (host.isPlaying()) {
            // Zeroing checkedAt lifts the six-hour limit, so the next check can fetch again as
            // soon as the host stops reporting play.
            checkedAt = 0;
            return;
        }
        String notes = j.optString("notes");
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.up_title, j.optString("versionName")))
                .setMessage(notes.isEmpty() ? activity.getString(R.string.up_msg)
                        : notes + "\n\n" + activity.getString(R.string.up_msg))
                .setPositiveButton(R.string.up_go, (d, w) -> {
                    Log.i(TAG, "update: browser " + url);
                    host.openExternal(url);
                })
                .setNegativeButton(R.string.bat_later, (d, w) -> {
                    sp.edit().putInt("updSnoozeCode", code)
                            .putLong("updSnoozeUntil", System.currentTimeMillis() + SNOOZE_MS).apply();
                })
                .show();
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "GarvaNorApp/" + BuildConfig.VERSION_NAME);
        // Any status other than 200 disconnects and throws, so callers only receive a connection
        // whose body can be read.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    // 带防缓存参数 GET，超过 max 字节即失败。
    static byte[] get(URL url, int max) throws Exception {
        HttpURLConnection connection = open(new URL(url.toString()
                + (url.getQuery() == null ? "?" : "&") + "nc=" + System.currentTimeMillis()));
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The size test runs after each chunk, so up to one 8 KiB buffer past max may be
                // read before failing; a body of exactly max bytes passes.
                if (out.size() > max) {
                    throw new IOException("too big");
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
