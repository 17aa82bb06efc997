/*
 * A foreground service that shows an ongoing low-importance notification and holds a partial wake
 * lock and a high-performance Wi-Fi lock. It also starts SilentAudio unless the "silentAudio"
 * preference is false. running is set after startForeground and cleared in onDestroy, and refresh
 * re-posts the notification only while it is true. start and stop are the entry points. Removing
 * the task stores inGame false and kills the process.
 */
package com.garvanor.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * 前景服務:常駐通知、wake lock 與 Wi-Fi lock,並依設定播放靜音音訊,
 * 讓遊戲在背景時維持運作。
 */
public class KeepAliveService extends Service {

    private static final String TAG = "GarvaNor";
    private static final String CHANNEL = "game";
    private static final int NOTIF_ID = 1;
    /**
     * The wake lock lets go after 21,600,000 ms even if the service keeps running.
     */
    private static final long WAKE_MAX_MS = 6 * 60 * 60 * 1000L; // 6 小時自動放手
    /** 前景服務是否在跑 */
    static volatile boolean running;

    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    static void start(Context c) {
        Intent i = new Intent(c, KeepAliveService.class);
        // From API 26 this requires a startForeground call soon after, which onStartCommand makes.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    }
    static void stop(Context c) { c.stopService(new Intent(c, KeepAliveService.class)); }

    /** 通知狀態變更時,以同 id 重發通知 */
    static void refresh(Context c) {
        if (!running) return;
        // NOTIF_ID matches startForeground, so this replaces the foreground notification instead
        // of adding one. A SecurityException from notify is ignored.
        try { ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, build(c)); }
        catch (SecurityException ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android 14+ 要在執行期宣告前景服務類型
        ServiceCompat.startForeground(this, NOTIF_ID, build(this),
                Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        running = true;
        holdLocks();
        // 依設定播放靜音音訊
        if (getSharedPreferences("app", MODE_PRIVATE).getBoolean("silentAudio", true)) SilentAudio.start();
        Log.i(TAG, "keepalive: foreground on");
        // If the process is killed, the system does not recreate the service without a new start.
        return START_NOT_STICKY;
    }

    private static Notification build(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, so an existing channel keeps its settings.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    ctx.getString(R.string.ch_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(ctx.getString(R.string.ch_desc));
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // UPDATE_CURRENT lets a rebuilt notification refresh the intents. Request codes 1 and 2
        // plus distinct actions keep the two PendingIntents separate.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // EXIT/SETTINGS 以 action 區分;SINGLE_TOP 讓已在頂端的 MainActivity 走 onNewIntent
        Intent exitI = new Intent(ctx, MainActivity.class)
                .setAction("com.garvanor.play.EXIT")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent settingsI = new Intent(ctx, MainActivity.class)
                .setAction("com.garvanor.play.SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Read when the notification is built, so the label changes only after refresh or a new
        // start.
        int exitLabel = Notifier.playing ? R.string.n_exit : R.string.n_close;
        return new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_fire)
                .setContentTitle(Notifier.statusTitle(ctx))
                .setContentText(Notifier.statusText(ctx))
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(Notifier.openGame(ctx))
                .addAction(0, ctx.getString(exitLabel),
                        PendingIntent.getActivity(ctx, 1, exitI, piFlags))   // 遊戲中=結束;回首頁=關閉
                .addAction(0, ctx.getString(R.string.n_settings),
                        PendingIntent.getActivity(ctx, 2, settingsI, piFlags))
                .build();
    }

    private void holdLocks() {
        try {
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GarvaNor:game");
                // Not reference counted: the acquire on each start does not stack, and one release
                // frees the lock.
                wake.setReferenceCounted(false);
            }
            wake.acquire(WAKE_MAX_MS);
        } catch (Exception e) { Log.w(TAG, "wake lock failed", e); }
        try {
            if (wifi == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Returning here skips only the Wi-Fi lock.
                if (wm == null) return;
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GarvaNor:game");
                wifi.setReferenceCounted(false);
            }
            if (wifi != null && !wifi.isHeld()) wifi.acquire();
        } catch (Exception e) { Log.w(TAG, "wifi lock failed", e); }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 劃掉 task:記下已離開遊戲,停服務並結束程序
        Log.i(TAG, "keepalive: task removed → exit");
        // commit, not apply, because the process is killed right after and an asynchronous write
        // could be lost.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("inGame", false).commit();
        stopSelf();
        // Ends the process at once, so onDestroy may not run. The locks then end with the process.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onDestroy() {
        running = false;
        SilentAudio.stop();
        // isHeld guards both releases, since the wake lock may already have timed out after six
        // hours.
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        Log.i(TAG, "keepalive: foreground off");
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
