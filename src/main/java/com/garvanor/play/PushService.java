/*
 * Receives Firebase messages and passes the topic, title and body to Push.show. A renewed token
 * triggers Push.sync to redo topic subscriptions.
 */
package com.garvanor.play;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage m) {
    String topic = m.getData().get("topic");
    RemoteMessage.Notification notification = m.getNotification();
    // A notification payload takes precedence; without one the title and body come from the data
    // map.
    String title = notification != null ? notification.getTitle() : m.getData().get("title");
    String body = notification != null ? notification.getBody() : m.getData().get("body");
    Log.i("GarvaNor", "push recv " + topic + " " + title);
    Push.show(this, topic, title, body);
  }

  @Override
  public void onNewToken(String t) {
    Push.sync(this);
  }
}
