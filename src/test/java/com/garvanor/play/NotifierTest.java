/*
 * Calls Notifier directly with background set, checking alert thresholds, cool-down and re-arming,
 * grouped shop and card summaries, and how often the ongoing status is rebuilt. Each test starts
 * from reset state with the low-HP alert on and silent audio off.
 */
package com.garvanor.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alert rules the notification jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before public void reset() throws Exception {
        TestEnv.reset();
        Notifier.prefs(app).edit().putBoolean(Notifier.K_HP, true).putBoolean("silentAudio", false).commit();
    }

    /**
     * Builds a status with hpM 1000 and SP 10 of 10, always as a background call.
     */
    private void status(int hp, int dead, String map) throws Exception {
        Notifier.onStatus(app, new JSONObject().put("n", "Hero").put("m", map).put("lv", 50)
                .put("hp", hp).put("hpM", 1000).put("sp", 10).put("spM", 10).put("d", dead), true);
    }

    private Notification shown(int id) { return shadowOf(nm).getNotification(id); }

    private String text(int id) { return shown(id).extras.getString(Notification.EXTRA_TEXT); }

    @Test public void lowHpUsesWholePercentAndReArmsOnlyAfterRecovery() throws Exception {
        status(300, 0, "prontera");
        // 300 of 1000 is exactly 30% and not below it; 299 gives 29%.
        assertNull("30% is not below 30", shown(103));
        status(299, 0, "prontera");
        assertEquals("Hero HP เหลือ 29%", shown(103).extras.getString(Notification.EXTRA_TITLE));
        nm.cancel(103);
        // Clears the stored alert time through reflection, so the cool-down no longer blocks.
        TestEnv.set(Notifier.class, "hpAt", 0L);             // cool-down over
        status(100, 0, "prontera");
        assertNull("still disarmed", shown(103));
        status(600, 0, "prontera");
        // Recovering to 600 re-arms the alert, so the next drop to 100 alerts again.
        status(100, 0, "prontera");
        assertNotNull(shown(103));
    }

    @Test public void groupsKeepSixLinesWhileTotalsCountAll() {
        for (int i = 1; i <= 7; i++) {
            Notifier.onShop(app, true, "item" + i, 1, 1000, true);
            Notifier.onCard(app, "card" + i, true);
        }
        // Seven sales of 1,000 z give a title of 7 items and 7,000 z, but only 6 text lines.
        Notification sold = shown(104);
        assertEquals("ขายแล้ว 7 รายการ · 7,000 z", sold.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(6, sold.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("item7 x1 — 1,000 z", text(104));
        // After seven cards, the card summary title shows 6.
        assertEquals("ตัวละคร ได้การ์ด 6 ใบ", shown(106).extras.getString(Notification.EXTRA_TITLE));
        // A purchase with an empty name posts nothing to id 105.
        Notifier.onShop(app, false, "", 1, 5, true);
        assertNull("nameless items are ignored", shown(105));
    }

    @Test public void ongoingStatusRebuiltAtMostEvery10sButAtOnceOnMapChangeOrDeath() throws Exception {
        // The ongoing notification id 1 needs the running service.
        Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        Notifier.playing = true;
        status(500, 0, "prontera");
        assertEquals("Lv 50 · prontera · HP 50% · SP 100%", text(1));
        status(400, 0, "prontera");
        // A second status inside 10 s on the same map leaves the text at 50%.
        assertEquals("Lv 50 · prontera · HP 50% · SP 100%", text(1));
        status(400, 0, "geffen");
        // A map change rebuilds at once, picking up the newer HP of 40%.
        assertEquals("Lv 50 · geffen · HP 40% · SP 100%", text(1));
        status(0, 0, "geffen");
        assertEquals("zero HP counts as dead", "ตายที่ geffen", text(1));
    }
}
