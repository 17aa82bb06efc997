/*
 * Turns game events into Android notifications, each kind gated by a boolean in the "app"
 * SharedPreferences. onStatus stores the latest character snapshot in static fields and raises
 * death and low-HP alerts; statusTitle and statusText later read that snapshot. One-off alerts go
 * through alert and accumulating ones (shop, cards) through group with capped line lists; both end
 * in post, which ensures channels exist and attaches a mute action handled by MuteReceiver.
 * clearAlerts cancels everything and resets the accumulated counters and lists, while resetStatus
 * only clears the snapshot.
 */
package com.garvanor.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Notifier {
  /**
   * Cap on lines kept per grouped notification; push drops the oldest line beyond this.
   */
  private static final int MAX_LINES = 6;

  /**
   * One fixed ID per alert kind, so a new alert of the same kind replaces the shown one instead of
   * stacking.
   */
  private static final int ID_DEAD = 101;
  private static final int ID_DROP = 102;
  private static final int ID_HP = 103;
  private static final int ID_SOLD = 104;
  private static final int ID_BOUGHT = 105;
  private static final int ID_CARD = 106;
  /**
   * Private-message IDs are this base plus the low 12 bits of the sender's hashCode, so they fall
   * in 1000..5095.
   */
  private static final int ID_PM_BASE = 1000;

  static final String CH_ALERT = "alert";
  static final String CH_PM = "pm";
  static final String CH_ITEM = "item";
  static final String CH_SHOP = "shop";
  static final String CH_HP = "hp";

  /**
   * on() defaults each of these keys to true except K_HP, which defaults to false.
   */
  static final String K_HP = "nHp";
  static final String K_DEAD = "nDead";
  static final String K_DROP = "nDrop";
  static final String K_PM = "nPm";
  static final String K_CARD = "nCard";
  static final String K_SOLD = "nSold";
  static final String K_BUY = "nBuy";
  static final String K_STATUS = "nStatus";

  static final String ACTION_MUTE = "com.garvanor.play.MUTE";

  static final int LOW_PCT = 30;
  private static final int REARM_PCT = 60;
  private static final long HP_COOLDOWN_MS = 5 * 60_000;
  private static final long DEAD_COOLDOWN_MS = 2 * 60_000;
  private static final long STATUS_MIN_MS = 10_000;

  /**
   * Latest snapshot written by onStatus and read by statusTitle/statusText; volatile makes writes
   * visible to threads reading them.
   */
  volatile static int lv, hp, hpMax, sp, spMax;
  volatile static String name = "", map = "";
  /**
   * playing and stale are only read here, apart from resetStatus clearing stale.
   */
  volatile static boolean dead, playing, hasStatus, stale;
  private static String displayName() { return name.isEmpty() ? "ตัวละคร" : name; }

  /**
   * statusAt is the last time onStatus got past its throttle; hpAt and deadAt are the last low-HP
   * and death alert times.
   */
  private static long statusAt;
  private static boolean hpArmed = true;
  private static long hpAt, deadAt;
  /**
   * Messages per sender since the last clearAlerts; its keys are also used to rebuild the IDs to
   * cancel.
   */
  private static final Map<String, Integer> pmCount = new HashMap<>();
  private static final ArrayList<String> soldLines = new ArrayList<>();
  private static final ArrayList<String> boughtLines = new ArrayList<>();
  private static final ArrayList<String> cardLines = new ArrayList<>();
  /**
   * Running counts and zeny totals shown in the sold and bought summary titles.
   */
  private static int soldN, boughtN;
  private static long soldZeny, boughtZeny;

  private Notifier() {}
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE); }


  /**
   * alerts=false still updates the snapshot but suppresses the death and low-HP notifications.
   */
  static void onStatus(Context c, JSONObject st, boolean alerts) {
    String m = st.optString("m");
    int h = st.optInt("hp"), hm = st.optInt("hpM");
    // Zero or negative HP counts as dead even when the "d" flag is not 1.
    boolean d = st.optInt("d") == 1 || h <= 0;
    // justDied is true only on a transition: two dead reports in a row leave dead true from the
    // first, so the second gives firstState false.
    boolean firstState = !hasStatus || !dead;
    boolean justDied = d && firstState;
    // Must be computed before map is overwritten below, or it would always be false.
    boolean mapChanged = !m.equals(map);

    name = st.optString("n");
    map = m;
    lv = st.optInt("lv");
    hp = h;
    hpMax = hm;
    sp = st.optInt("sp");
    spMax = st.optInt("spM");
    dead = d;
    hasStatus = true;
    long now = System.currentTimeMillis();

    // Deaths within two minutes of the last death alert are not notified again.
    if (justDied && alerts && on(c, K_DEAD) && now - deadAt > DEAD_COOLDOWN_MS) {
      deadAt = now;
      alert(c, ID_DEAD, CH_ALERT, K_DEAD,
          c.getString(R.string.nt_dead_title, displayName()),
          c.getString(R.string.nt_dead_text, map));
    }
    // Integer percent; a zero max is treated as 100 so no low-HP alert fires. Example: 250 of 1000
    // gives 25, below LOW_PCT 30.
    int pct = hm > 0 ? h * 100 / hm : 100;
    // The low-HP alert fires once and is re-armed when HP recovers to REARM_PCT or on death.
    if (pct >= REARM_PCT || d) hpArmed = true;
    else if (pct < LOW_PCT && hpArmed && alerts && on(c, K_HP) && now - hpAt > HP_COOLDOWN_MS) {
      // Disarm so HP hovering below the threshold does not alert again until it reaches REARM_PCT
      // (60) or the character dies.
      hpArmed = false;
      hpAt = now;
      alert(c, ID_HP, CH_HP, K_HP,
          c.getString(R.string.nt_hp_title, displayName(), pct),
          c.getString(R.string.nt_hp_text, map));
    }
    // Keep-alive refresh runs at most every 10 s unless the character just died or changed map; an
    // update 4 s after the last one on the same map returns here.
    if (!justDied && !mapChanged && now - statusAt < STATUS_MIN_MS) return;
    statusAt = now;
    KeepAliveService.refresh(c);
  }

  /**
   * Ignored when visible is false, the PM preference is off, or the sender is empty.
   */
  static void onPm(Context c, String p, String t, boolean visible) {
    if (!visible || !on(c, K_PM) || p.isEmpty()) return;
    int n = pmCount.containsKey(p) ? pmCount.get(p) + 1 : 1;
    pmCount.put(p, n);
    // From the second message on, the body uses the counted format with n and the latest text.
    String body = n > 1 ? c.getString(R.string.nt_pm_more, n, t) : t;
    alert(c, ID_PM_BASE + (p.hashCode() & 0xfff), CH_PM, K_PM,
        c.getString(R.string.nt_pm_title, p), body);
  }

  /**
   * The name parameter shadows the static character name, so name here is the item name.
   */
  static void onShop(Context c, boolean sold, String name, int qty, long price, boolean visible) {
    if (!visible || !on(c, sold ? K_SOLD : K_BUY) || name.isEmpty()) return;
    String line = c.getString(sold ? R.string.nt_sold_line : R.string.nt_bought_line,
        name, qty, zeny(price));
    if (sold) {
      soldN++;
      // The price is added to the total exactly as passed in.
      soldZeny += price;
      push(soldLines, line);
      // sticky is passed to post as once, so updating the summary does not alert again.
      group(c, ID_SOLD, CH_SHOP, K_SOLD,
          c.getString(R.string.nt_sold_title, soldN, zeny(soldZeny)), soldLines, true);
    } else {
      boughtN++;
      boughtZeny += price;
      push(boughtLines, line);
      group(c, ID_BOUGHT, CH_SHOP, K_BUY,
          c.getString(R.string.nt_bought_title, boughtN, zeny(boughtZeny)), boughtLines, true);
    }
  }

  /**
   * The title count is the number of retained lines, so it stops at MAX_LINES; sticky is false so
   * each new card alerts.
   */
  static void onCard(Context c, String card, boolean visible) {
    if (!visible || !on(c, K_CARD) || card.isEmpty()) return;
    push(cardLines, card);
    group(c, ID_CARD, CH_ITEM, K_CARD,
        c.getString(R.string.nt_card_title, displayName(), cardLines.size()), cardLines, false);
  }

  /**
   * Newest first at index 0, then trim from the end; adding a 7th line removes the oldest.
   */
  private static void push(List<String> l, String line) {
    l.add(0, line);
    while (l.size() > MAX_LINES) l.remove(l.size() - 1);
  }
  /**
   * Fixed US locale so grouping always uses commas: 1234567 becomes "1,234,567".
   */
  static String zeny(long n) { return String.format(java.util.Locale.US, "%,d", n); }

  /**
   * Unlike the other handlers this has no visible flag; only the preference gates it.
   */
  static void onDrop(Context c) {
    if (!on(c, K_DROP)) return;
    alert(c, ID_DROP, CH_ALERT, K_DROP,
        c.getString(R.string.nt_drop_title, displayName()),
        c.getString(R.string.nt_drop_text));
  }

  static boolean on(Context c, String key) { return prefs(c).getBoolean(key, !K_HP.equals(key)); }

  static void clearAlerts(Context c) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(ID_DEAD);
    nm.cancel(ID_DROP);
    nm.cancel(ID_HP);
    // PM IDs are rebuilt from the map keys, so this must run before pmCount is cleared.
    for (String p : pmCount.keySet()) nm.cancel(ID_PM_BASE + (p.hashCode() & 0xfff));
    pmCount.clear();
    nm.cancel(ID_SOLD);
    nm.cancel(ID_BOUGHT);
    nm.cancel(ID_CARD);
    soldLines.clear();
    boughtLines.clear();
    cardLines.clear();
    soldN = boughtN = 0;
    soldZeny = boughtZeny = 0;
  }

  /**
   * Leaves playing and the numeric fields untouched; re-arms the low-HP alert for the next
   * session.
   */
  static void resetStatus() {
    hasStatus = dead = stale = false;
    name = map = "";
    hpArmed = true;
  }


  /**
   * Precedence: not playing, then stale, then the status line if a snapshot exists and K_STATUS is
   * on, else the generic title.
   */
  static String statusTitle(Context c) {
    if (!playing) return c.getString(R.string.n_off_title);
    if (stale) return c.getString(R.string.n_stale_title, displayName());
    if (hasStatus && on(c, K_STATUS))
      return c.getString(R.string.nt_st_title, displayName());
    return c.getString(R.string.n_title);
  }

  static String statusText(Context c) {
    if (!playing) return c.getString(R.string.n_off_text);
    if (stale) return c.getString(R.string.n_stale_text);
    if (!hasStatus || !on(c, K_STATUS)) return c.getString(R.string.n_text);
    if (dead) return c.getString(R.string.nt_st_dead, map);
    // The local hp and sp shadow the fields, hence Notifier.hp; rounded, so 333 of 1000 gives 33.
    int hp = hpMax > 0 ? Math.round(Notifier.hp * 100f / hpMax) : 0;
    int sp = spMax > 0 ? Math.round(Notifier.sp * 100f / spMax) : 0;
    return c.getString(R.string.nt_st_text, lv, map, hp, sp);
  }

  /**
   * Channels exist only from API 26; existing ones are left as they are, so user changes to them
   * persist. The news channel used by Push is created here as well.
   */
  static void createChannels(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm.getNotificationChannel(CH_ALERT) == null) {
      NotificationChannel ch = new NotificationChannel(CH_ALERT,
          c.getString(R.string.ch_alert), NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(c.getString(R.string.ch_alert_desc));
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_PM) == null) {
      NotificationChannel ch = new NotificationChannel(CH_PM,
          c.getString(R.string.ch_pm), NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription(c.getString(R.string.ch_pm_desc));
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_SHOP) == null) {
      NotificationChannel ch = new NotificationChannel(CH_SHOP,
          c.getString(R.string.ch_shop), NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription(c.getString(R.string.ch_shop_desc));
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_ITEM) == null) {
      NotificationChannel ch = new NotificationChannel(CH_ITEM,
          c.getString(R.string.ch_item), NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription(c.getString(R.string.ch_item_desc));
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_HP) == null) {
      NotificationChannel ch = new NotificationChannel(CH_HP,
          c.getString(R.string.ch_hp), NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription(c.getString(R.string.ch_hp_desc));
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(Push.CH_NEWS) == null) {
      NotificationChannel ch = new NotificationChannel(Push.CH_NEWS,
          c.getString(R.string.ch_news), NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription(c.getString(R.string.ch_news_desc));
      nm.createNotificationChannel(ch);
    }
  }

  /**
   * Launcher-style intent with SINGLE_TOP, so tapping brings back the existing activity instead of
   * stacking a new one.
   */
  static PendingIntent openGame(Context c) {
    Intent i = new Intent(c, MainActivity.class)
        .setAction(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(c, 0, i, pf());
  }


  private static void alert(Context c, int id, String ch, String key, String title, String body) {
    post(c, id, ch, key, title, body,
        new NotificationCompat.BigTextStyle().bigText(body), true);
  }

  /**
   * Collapsed text is the newest line; the expanded inbox shows all retained lines.
   */
  private static void group(Context c, int id, String ch, String key,
                            String title, List<String> lines, boolean sticky) {
    NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle();
    for (String l : lines) st.addLine(l);
    post(c, id, ch, key, title, lines.isEmpty() ? "" : lines.get(0), st, sticky);
  }

  /**
   * Channels are ensured on every post so posting works even if createChannels was never called.
   */
  private static void post(Context c, int id, String ch, String key, String title,
                           String body, NotificationCompat.Style style, boolean once) {
    createChannels(c);
    // The mute intent carries the preference key and notification ID so MuteReceiver can disable
    // that kind and dismiss it.
    Intent mute = new Intent(c, MuteReceiver.class)
        .setAction(ACTION_MUTE)
        .putExtra("key", key)
        .putExtra("id", id);
    Notification n = new NotificationCompat.Builder(c, ch)
        .setSmallIcon(R.drawable.ic_stat_fire)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(style)
        .setAutoCancel(true)
        .setOnlyAlertOnce(once)
    .setCategory(CH_PM.equals(ch) ? NotificationCompat.CATEGORY_MESSAGE
        : NotificationCompat.CATEGORY_STATUS)
        .setPriority(CH_ALERT.equals(ch) ? NotificationCompat.PRIORITY_HIGH
            : NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(openGame(c))
        .addAction(0, c.getString(R.string.nt_mute),
            PendingIntent.getBroadcast(c, id, mute, pf()))
        .build();
    // A SecurityException from notify is swallowed so event handling continues without the
    // notification.
    try {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
    } catch (SecurityException ignored) {}
  }

  /**
   * Turns the tapped notification's preference off, then cancels it; with no key only the cancel
   * happens.
   */
  public static class MuteReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
      String key = i.getStringExtra("key");
      if (key != null)
        prefs(c).edit().putBoolean(key, false).apply();
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .cancel(i.getIntExtra("id", 0));
    }
  }

  static void showSettings(Activity a) {
    // keys and labels are parallel arrays and must stay in the same order and length.
    String[] keys = {K_DEAD, K_DROP, K_PM, K_CARD, K_SOLD, K_BUY,
        K_HP, K_STATUS, Push.K_NEWS, Push.K_HH};
    String[] labels = {
        a.getString(R.string.ns_dead),
        a.getString(R.string.ns_drop),
        a.getString(R.string.ns_pm),
        a.getString(R.string.ns_card),
        a.getString(R.string.ns_sold),
        a.getString(R.string.ns_buy),
        a.getString(R.string.ns_hp, LOW_PCT),
        a.getString(R.string.ns_status),
        a.getString(R.string.ns_news),
        a.getString(R.string.ns_hh)};
    boolean[] on = new boolean[keys.length];
    // The array on shadows only the variable name; on(a, keys[i]) still calls the method.
    for (int i = 0; i < keys.length; i++) on[i] = on(a, keys[i]);
    new AlertDialog.Builder(a)
        .setTitle(R.string.ns_title)
        .setMultiChoiceItems(labels, on, (d, i, checked) -> on[i] = checked)
        .setPositiveButton(R.string.ns_save, (d, i) -> {
          SharedPreferences.Editor e = prefs(a).edit();
          for (int j = 0; j < keys.length; j++) e.putBoolean(keys[j], on[j]);
          e.apply();
          KeepAliveService.refresh(a);
          Push.sync(a);
        })
        .setNegativeButton(R.string.back_cancel, null)
        .setNeutralButton(a.getString(R.string.ns_clear_assets,
                mb(AssetCache.get(a).size())),
            (d, i) -> confirmClearAssets(a))
        .show();
  }

  /**
   * Negative means unknown and shows an ellipsis; otherwise whole MiB, floored with a minimum of
   * 1, so 5,500,000 bytes gives "5 MB".
   */
  private static String mb(long bytes) {
    if (bytes < 0) return "…";
    return Math.max(1, bytes >> 20) + " MB";
  }

  private static void confirmClearAssets(Activity a) {
    new AlertDialog.Builder(a)
        .setTitle(R.string.ns_clear_title)
        .setMessage(R.string.ns_clear_msg)
        .setPositiveButton(R.string.ns_clear_ok, (d, i) ->
            new Thread(() -> {
              AssetCache.get(a).clear();
              a.runOnUiThread(() ->
                  android.widget.Toast.makeText(a, R.string.ns_cleared,
                      android.widget.Toast.LENGTH_SHORT).show());
            }, "asset-clear").start())
        .setNegativeButton(R.string.back_cancel, null)
        .show();
  }

  /**
   * FLAG_IMMUTABLE is required for PendingIntents on Android 12+; UPDATE_CURRENT replaces extras
   * on reuse.
   */
  private static int pf() {
    return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
  }
}
