/*
 * Links broadcast push topics to the notification preferences and shows incoming push messages.
 * sync subscribes or unsubscribes the news and happy-hour topics according to the same preference
 * keys Notifier uses. show posts a message on the news channel unless its type maps to a
 * preference that is off.
 */
package com.garvanor.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

final class Push {
  private static final String TAG = "GarvaNor";
  static final String T_NEWS = "news";
  static final String T_HH = "happyhour";
  static final String CH_NEWS = "news";

  static final String K_NEWS = "nNews";
  static final String K_HH = "nHH";

  private Push() {}

  /**
   * Topic names are the build's prefix plus the type.
   */
  static String topic(String t) { return BuildConfig.PUSH_PREFIX + t; }

  static void sync(Context c) {
    set(c, T_NEWS, Notifier.on(c, K_NEWS));
    set(c, T_HH, Notifier.on(c, K_HH));
  }

  /**
   * The subscribe result arrives asynchronously and is only logged; any Throwable from setup is
   * also logged, not rethrown.
   */
  private static void set(Context c, String t, boolean on) {
    String topic = topic(t);
    try {
      FirebaseMessaging fm = FirebaseMessaging.getInstance();
      (on ? fm.subscribeToTopic(topic) : fm.unsubscribeFromTopic(topic))
          .addOnCompleteListener(task -> Log.i(TAG,
              "push " + (on ? "sub " : "unsub ") + topic + " "
                  + (task.isSuccessful() ? "ok" : String.valueOf(task.getException()))));
    } catch (Throwable e) { Log.w(TAG, "push " + topic + " " + e); }
  }

  /**
   * Types without a preference key are always shown.
   */
  static void show(Context c, String type, String title, String body) {
    String key = keyOf(type);
    if (key != null && !Notifier.on(c, key)) return;
    if (title == null || title.isEmpty()) title = c.getString(R.string.app_name);
    if (body == null) body = "";
    Notifier.createChannels(c);

    Notification n = new NotificationCompat.Builder(c, Push.CH_NEWS)
        .setSmallIcon(R.drawable.ic_stat_fire)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_EVENT)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(Notifier.openGame(c))
        .build();
    try {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(type != null && !type.isEmpty() ? type : Push.CH_NEWS, 0, n);
    } catch (SecurityException ignored) {}
  }

  static String keyOf(String t) {
    if (T_HH.equals(t)) return K_HH;
    if (T_NEWS.equals(t)) return K_NEWS;
    return null;
  }
}
