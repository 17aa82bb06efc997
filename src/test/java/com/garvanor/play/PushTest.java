/*
 * Delivers message and new-token intents to PushService and checks the notifications it posts,
 * tagged by topic with id 0, and the topic sync logs. The K_HH and K_NEWS switches in prefs decide
 * which topics are shown and subscribed.
 */
package com.garvanor.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Server push through PushService, delivered as the Firebase stand-in delivers it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each delivery builds a new service, so only prefs and posted notifications carry over.
     */
    private void deliver(Intent i) { Robolectric.buildService(PushService.class, i).create().startCommand(0, 1); }

    private static Intent message(String topic) {
        return new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("topic", topic)
                .putExtra("title", "Happy Hour!").putExtra("body", "EXP x2");
    }

    private String shown(String tag) {
        Notification n = shadowOf(nm).getNotification(tag, 0);
        return n == null ? null : TestEnv.line(n);
    }

    @Test public void job10_pushShownBySwitchAndNewTokenSyncsTopics() {
        deliver(message("happyhour"));
        assertEquals("Happy Hour! | EXP x2", shown("happyhour"));
        nm.cancelAll();
        // Turning the happy-hour switch off stops that topic's messages from showing.
        Notifier.prefs(app).edit().putBoolean(Push.K_HH, false).commit();
        deliver(message("happyhour"));
        assertNull(shown("happyhour"));

        // A new token resyncs topics from the switches: news is subscribed and happyhour, now off,
        // is unsubscribed.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2"));
        assertTrue(logged("push sub fr_news ok"));
        assertTrue(logged("push unsub fr_happyhour ok"));
    }

    @Test public void notificationPayloadWinsAndUnknownTypesAlwaysShow() {
        Notifier.prefs(app).edit().putBoolean(Push.K_NEWS, false).commit();
        // notification.title overrides the data title, and the text is empty. The event topic
        // shows even with news switched off.
        deliver(message("event").putExtra("notification.title", "ประกาศ"));
        assertEquals("ประกาศ | ", shown("event"));
        // A message with no topic is posted under the "news" tag with the app name as its title.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("body", "hi"));
        assertEquals("GarvaNor | hi", shown("news"));
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("GarvaNor").stream().anyMatch(l -> l.msg.equals(msg));
    }
}
