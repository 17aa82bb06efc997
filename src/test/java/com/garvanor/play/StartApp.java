/*
 * Replays a page script against the launched app. "background" and "foreground" pause and resume
 * the activity; any other first word names a bridge method, called by reflection with the rest of
 * the line as arguments. After launch and after each script line, print shows only log lines and
 * notification texts not printed before. It keeps a log cursor and a map of the last text seen for
 * each notification.
 */
package com.garvanor.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start (mvn -q test -Dtest=StartApp): does the host's part under Robolectric. It launches
 * MainActivity, starts the KeepAliveService it asks for, then plays the game page from
 * stubs/page-events.txt through the bridge, printing each notification posted and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Last printed text per notification, keyed "tag/id", so an unchanged notification is not
     * printed twice.
     */
    private final Map<String, String> shown = new HashMap<>();
    /**
     * Index of the first log line not yet printed.
     */
    private int logged;

    @Test public void run() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        GameWebView web = TestEnv.web(ctl.get());
        Object bridge = shadowOf(web).getJavascriptInterface("GarvaNorApp");
        // The service that MainActivity started is taken from the shadow's started-service queue,
        // then created and sent one start command.
        var svc = Robolectric.buildService(KeepAliveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        print();
        for (String line : Files.readAllLines(Path.of("stubs/page-events.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("page> " + line);
            String[] w = line.split(" ", 2);
            if (w[0].equals("background")) ctl.pause();
            else if (w[0].equals("foreground")) ctl.resume();
            else call(bridge, w[0], w.length > 1 ? w[1] : "");
            print();
        }
        // Destroys the service so its teardown runs and logs before the test ends.
        svc.destroy();
    }

    /**
     * Calls the first public method with that name, whatever its parameter count. rest is split on
     * spaces into one part per parameter, with the last part keeping any extra spaces; boolean,
     * int and long parameters are parsed, others get the text. For example, a (String, int) method
     * given "Hero 42" receives "Hero" and 42.
     */
    private static void call(Object bridge, String name, String rest) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] t = m.getParameterTypes();
            String[] a = t.length == 0 ? new String[0] : rest.split(" ", t.length);
            Object[] args = new Object[t.length];
            for (int i = 0; i < t.length; i++)
                args[i] = t[i] == boolean.class ? Boolean.parseBoolean(a[i]) : t[i] == int.class ? Integer.parseInt(a[i])
                        : t[i] == long.class ? (Object) Long.parseLong(a[i]) : a[i];
            m.invoke(bridge, args);
            return;
        }
        throw new IllegalArgumentException("no bridge method " + name);
    }

    /** Prints the app's new log lines and each notification that is new or changed. */
    private void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GarvaNor");
        for (; logged < logs.size(); logged++) System.out.println("  log: " + logs.get(logged).msg);
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            String text = TestEnv.line(n);
            // put returns the previous text, so a notification is printed when it is new or its
            // text changed.
            if (!text.equals(shown.put(s.getTag() + "/" + s.getId(), text))) System.out.println("  notification " + s.getId() + ": " + text);
        }
    }
}
