/*
 * Runs MainActivity under Robolectric and drives it through its JavaScript bridge as the page
 * would. Each test checks what lands in notifications, prefs, the keep-alive service, AssetCache
 * and logs. start launches the activity, takes the bridge from the WebView shadow, and starts the
 * KeepAliveService the activity asked for. Tests call the bridge on the main thread, so
 * runOnUiThread runs each call at once and the asserts can follow directly.
 */
package com.garvanor.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The jobs that start in MainActivity, run as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Notifier.prefs(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> ctl;
    private ServiceController<KeepAliveService> svc;
    private GameWebView web;
    private MainActivity.Bridge bridge;

    /**
     * Notifier keeps static fields such as playing and stale that outlive an activity, so shared
     * state is reset before each test.
     */
    @Before public void reset() throws Exception { TestEnv.reset(); }

    /**
     * Destroying the service releases its wake lock, Wi-Fi lock and audio between tests.
     */
    @After public void stop() { if (svc != null) svc.destroy(); }

    /** Launches MainActivity and starts the KeepAliveService it asked for, as Android would. */
    private MainActivity start(boolean silentAudio) {
        // Written with commit before launch, so the service reads the silentAudio setting when it
        // starts.
        prefs.edit().putBoolean("silentAudio", silentAudio).commit();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        web = TestEnv.web(ctl.get());
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("GarvaNorApp");
        // Robolectric only records the start request, so the test builds the service from that
        // intent.
        Intent asked = shadowOf(app).getNextStartedService();
        svc = Robolectric.buildService(KeepAliveService.class, asked).create().startCommand(0, 1);
        return ctl.get();
    }

    private String shown(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : TestEnv.line(n);
    }

    /**
     * The two %d slots fill hp and d. With hpM 1000, hp 505 shows as HP 51% and hp 100 as 10%.
     */
    private static final String HERO = "{\"n\":\"Hero\",\"m\":\"prontera\",\"lv\":99,\"hp\":%d,\"hpM\":1000,\"sp\":30,\"spM\":100,\"d\":%d}";

    @Test public void job1_opensGameWithBridgeAndKeepAlive() {
        start(false);
        assertEquals(BuildConfig.LAUNCH_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertTrue(KeepAliveService.running);
        // Ongoing notification id 1 shows the idle text before playing is set.
        assertEquals("ไม่ได้อยู่ในเกม | แตะเพื่อเปิดเกม", shown(1));
    }

    @Test public void job3_statusShowsInOngoingNotification() {
        start(false);
        bridge.playing(true);
        assertTrue(prefs.getBoolean("inGame", false));
        bridge.status(String.format(HERO, 505, 0));
        // The status line is built from name, level, map, HP and SP; lastChar is saved for exit
        // reports.
        assertEquals("Hero กำลังเล่น | Lv 99 · prontera · HP 51% · SP 30%", shown(1));
        assertEquals("Hero", prefs.getString("lastChar", ""));
        bridge.playing(false);
        assertEquals("ไม่ได้อยู่ในเกม | แตะเพื่อเปิดเกม", shown(1));
    }

    @Test public void job4_deathAndLowHpAlertsInBackground() {
        start(false);
        // Pausing makes every later call count as background, which alerts need.
        ctl.pause();
        bridge.status(String.format(HERO, 100, 0));
        assertNull("low HP is off by default", shown(103));
        prefs.edit().putBoolean(Notifier.K_HP, true).commit();
        // A reading of 600 comes first so the low-HP alert is armed before HP drops to 10%.
        bridge.status(String.format(HERO, 600, 0));
        bridge.status(String.format(HERO, 100, 0));
        assertEquals("Hero HP เหลือ 10% | ที่ prontera", shown(103));
        bridge.status(String.format(HERO, 0, 1));
        assertEquals("Hero ตายแล้ว! | ตายที่ prontera", shown(101));
        nm.cancelAll();
        bridge.status(String.format(HERO, 500, 0));
        bridge.status(String.format(HERO, 0, 1));
        // The death at 0 HP arrives inside the cool-down, so no second death alert is posted.
        assertNull("second death inside the 2-minute cool-down", shown(101));
        ctl.resume();
        bridge.status(String.format(HERO, 100, 0));
        assertNull("no alerts in the foreground", shown(103));
    }

    @Test public void job5_pmShopCardAndDropAlerts() {
        start(false);
        ctl.pause();
        bridge.pm("Alice", "hi");
        bridge.pm("Alice", "there?");
        // PM alerts are grouped per sender with id 1000 + (hashCode & 0xfff), in the range 1000 to
        // 5095, and show a count of 2 for the second message.
        assertEquals("PM จาก Alice | (2) there?", shown(1000 + ("Alice".hashCode() & 0xfff)));
        bridge.shop(true, "Jellopy", 10, 1500);
        bridge.shop(true, "Apple", 2, 1234567);
        // The sold total adds both sales: 1,500 + 1,234,567 = 1,236,067 z.
        assertEquals("ขายแล้ว 2 รายการ · 1,236,067 z | Apple x2 — 1,234,567 z", shown(104));
        bridge.card("Poring Card");
        assertEquals("ตัวละคร ได้การ์ด 1 ใบ | Poring Card", shown(106));
        bridge.drop();
        assertEquals("ตัวละคร ได้ของดรอป! | มีของหายากดรอป", shown(102));
        ctl.resume();
        assertNull("resume clears the alerts", shown(104));
    }

    @Test public void job6_muteTurnsAlertOff() throws Exception {
        start(false);
        ctl.pause();
        bridge.drop();
        Notification n = shadowOf(nm).getNotification(102);
        // The first action of the drop alert mutes it; idling the looper delivers the broadcast.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(Notifier.K_DROP, true));
        assertNull(shown(102));
        bridge.drop();
        assertNull(shown(102));
    }

    @Test public void job7_keepAliveHoldsLocksAndAudioUntilStopped() {
        start(true);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("ปิด", n.actions[0].title.toString());
        assertEquals("ตั้งค่า", n.actions[1].title.toString());
        bridge.playing(true);
        // The first action's label changes once playing is set.
        assertEquals("ออกจากเกม", shadowOf(nm).getNotification(1).actions[0].title.toString());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wake.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(SilentAudio.playing());
        // Removing the task clears inGame and kills the process, as the shadow records.
        svc.get().onTaskRemoved(null);
        assertFalse(prefs.getBoolean("inGame", true));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        svc.destroy();
        svc = null;
        assertFalse(wake.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(SilentAudio.playing());
        assertFalse(KeepAliveService.running);
    }

    @Test public void job8_settingsSaveSwitchesAndClearAssets() throws Exception {
        start(false);
        bridge.playing(true);
        ctl.newIntent(new Intent("com.garvanor.play.SETTINGS"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("การแจ้งเตือน", shadowOf(d).getTitle().toString());
        // Item 6 in the list is the low-HP switch.
        d.getListView().performItemClick(null, 6, 6);     // low-HP alert, off by default, on
        // The ongoing notification is cancelled first, so its re-post after OK can be seen.
        nm.cancel(1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(Notifier.K_HP, false));
        assertTrue(ShadowLog.getLogsForTag("GarvaNor").stream().anyMatch(l -> l.msg.equals("push sub fr_news ok")));
        assertEquals("กำลังเล่นเกม | เกมทำงานอยู่เบื้องหลัง", shown(1));

        ctl.newIntent(new Intent("com.garvanor.play.SETTINGS"));
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString().startsWith("ล้างไฟล์เกม ("));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ลบไฟล์เกมที่เก็บไว้ในเครื่อง ครั้งหน้าจะโหลดใหม่", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clear finishes asynchronously, so the test waits for the toast before checking the
        // cache size.
        TestEnv.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("ล้างไฟล์เกมแล้ว", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AssetCache.get(app).size());
    }

    @Test public void job9_exitOrBackLeavesTheGame() throws Exception {
        MainActivity a = start(false);
        for (String way : new String[]{"exit", "back"}) {
            bridge.playing(true);
            bridge.status("{\"n\":\"Wendel\",\"m\":\"izlude\",\"lv\":45,\"hp\":33,\"hpM\":100,\"sp\":25,\"spM\":100}");
            // Exit comes through the notification action and back through the back key; both must
            // leave the game the same way.
            if (way.equals("exit")) ctl.newIntent(new Intent("com.garvanor.play.EXIT")); else a.onBackPressed();
            assertTrue(way, a.isFinishing());
            ctl.pause().stop().destroy();
            assertFalse(way, prefs.getBoolean("inGame", true));
            assertEquals(way, KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            svc.destroy();
            a = start(false);
            // Waits for the exit-report work, then checks that a normal leave was not reported as
            // a death in game.
            TestEnv.join("exit-report");
            assertFalse(way, ShadowLog.getLogsForTag("GarvaNor").stream().anyMatch(l -> l.msg.startsWith("exit report")));
            assertEquals(way, "ไม่ได้อยู่ในเกม | แตะเพื่อเปิดเกม", shown(1));
            assertFalse(way, a.isPlaying());
        }
    }

    @Test public void job13_fullscreenFollowsKeepVisible() {
        MainActivity a = start(false);
        boolean[] hidden = {false};
        int[] seen = {-1};
        View video = new View(a) {
            @Override protected void onWindowVisibilityChanged(int v) { seen[0] = v; }
        };
        // The fullscreen callback sets hidden so the test can see it was called.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        KvFrame frame = (KvFrame) video.getParent();
        assertSame(a.findViewById(android.R.id.content), frame.getParent());
        assertTrue(web.trace().contains("fs1@"));
        frame.dispatchWindowVisibilityChanged(View.GONE);
        // While keep-visible is on, the frame passes VISIBLE down instead of GONE.
        assertEquals("masked while keepVisible", View.VISIBLE, seen[0]);
        web.setKeepVisible(false);
        frame.dispatchWindowVisibilityChanged(View.GONE);
        // After keep-visible is switched off on the WebView, the same frame passes GONE through.
        assertEquals(View.GONE, seen[0]);
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertNull(frame.getParent());
        assertTrue(web.trace().contains("fs0@"));
        assertTrue(hidden[0]);
    }

    @Test public void job14_badKeepVisibleRunsTripItOffOnVivo() {
        // On this manufacturer keep-visible starts on, so there is something to trip.
        ShadowBuild.setManufacturer("vivo");
        start(false);
        assertTrue(web.keepVisible());
        for (int run = 0; run < 2; run++) {
            bridge.beat();
            ctl.pause();
            // Pausing after a beat, then a silence of STALE_MS, makes each lost call a BAD result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KvPolicy.STALE_MS));
            bridge.lost();
            ctl.resume();
        }
        // Two BAD results raise the score from 0 to 2, which trips keep-visible off and stores the
        // time.
        assertEquals(2, prefs.getInt("kvScore", 0));
        assertTrue(prefs.getLong("kvOffAt", 0) > 0);
        assertFalse(web.keepVisible());
        assertFalse(GameWebView.effectiveKeep(prefs));
    }

    @Test public void job15_stoppedHeartbeatMarksStatusStale() {
        start(false);
        bridge.playing(true);
        bridge.beat();
        // With beats at 10 s watchdog steps, a 40 s silence passes STALE_MS, so the status turns
        // stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(Notifier.stale);
        assertEquals("ตัวละคร ขาดการติดต่อ | เกมไม่ตอบสนอง แตะเพื่อกลับเข้าเกม", shown(1));
        bridge.beat();
        assertEquals("กำลังเล่นเกม | เกมทำงานอยู่เบื้องหลัง", shown(1));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told the network is gone, and the diagnostic log
        // records it.
        shadowOf(cm).getNetworkCallbacks().forEach(cb -> cb.onLost(null));
        assertFalse(BgDiag.netUp());
        assertTrue(BgDiag.snapshot(app, null).optString("netLog").startsWith("lost@"));
    }
}
