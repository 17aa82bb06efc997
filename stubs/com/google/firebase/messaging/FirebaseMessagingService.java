// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, part of the stand-in in stubs/.
// A message delivered to the service as an Intent (action com.google.firebase.MESSAGING_EVENT) is
// handed to onMessageReceived; action NEW_TOKEN with extra "token" to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_MESSAGE.equals(action)) onMessageReceived(new RemoteMessage(intent.getExtras()));
        else if (ACTION_NEW_TOKEN.equals(action)) onNewToken(intent.getStringExtra("token"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
