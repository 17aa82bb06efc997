// Stand-in for Firebase Cloud Messaging's RemoteMessage, part of the stand-in in stubs/. A message
// arrives as Intent extras: "notification.title" and "notification.body" form its notification
// payload, every other string extra its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String N_TITLE = "notification.title", N_BODY = "notification.body";
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        Bundle b = extras != null ? extras : new Bundle();
        for (String k : b.keySet())
            if (!k.equals(N_TITLE) && !k.equals(N_BODY) && b.get(k) instanceof String) data.put(k, b.getString(k));
        notification = b.containsKey(N_TITLE) || b.containsKey(N_BODY)
                ? new Notification(b.getString(N_TITLE), b.getString(N_BODY)) : null;
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
