/*
 * Tests the app's server-facing jobs against a TestEnv.Server on a free local port: exit and open
 * reports, the update check, the asset cache and watchdog reports. Each test inspects what
 * requests reached the server and what the app stored, logged or showed. Background work is waited
 * for with TestEnv.join, which uses thread names, or with TestEnv.await, which idles the main
 * looper so callbacks posted from those threads run. Counts of log lines under the "GarvaNor" tag
 * measure how much work has finished. Results are mostly read back from the preferences the app
 * shares.
 */
package com.garvanor.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.garvanor.play.TestEnv.Server;

/** The jobs that talk to the game's server, each pointed at a local server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the app reads and writes. Tests seed flags here before launching the
     * activity and check results here afterwards.
     */
    private final SharedPreferences prefs = Notifier.prefs(app);

    /**
     * A two-thread ANR dump: "main" is blocked on a lock held by tid 12, which is the RenderThread
     * block. job2 expects both blocks condensed into the one-line summaries asserted there, and
     * exitKindAndOversizedAnr parses this same text again.
     */
    static final String TRACE = "----- pid 4242 -----\n"
            + "\"main\" prio=5 tid=1 Blocked\n"
            + "  - waiting to lock <0x0a> held by thread 12\n"
            + "  native: #00 pc 000000000004e0b0  /system/lib64/libc.so (syscall+32) (BuildId: abc)\n"
            + "  at com.garvanor.play.Notifier.onStatus(Notifier.java:101)\n"
            + "  at android.os.Looper.loop(Looper.java:288)\n"
            + "\n"
            + "\"RenderThread\" prio=10 tid=12 Native\n"
            + "  native: #00 pc 00b1de4c  /system/lib64/libhwui.so (android::uirenderer::renderthread::DrawFrameTask::run(int, int*)+164)\n"
            + "\n";

    /**
     * The app keeps process-wide state in statics, which outlive the fresh application each test
     * gets, so every test starts from cleared values.
     */
    @Before public void reset() throws Exception { TestEnv.reset(); }

    private ActivityController<MainActivity> start() {
        // commit rather than apply, so the value is written before setup's onCreate can read it.
        prefs.edit().putBoolean("silentAudio", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * A stored inGame=true stands for a run that ended while in game. Launching consumes that flag
     * and reports it. A recreate mid-run must neither end the run nor send a second report.
     */
    @Test public void job2_runThatDiedInGameIsReportedWithAnrSummary() throws Exception {
        prefs.edit().putBoolean("inGame", true).commit();
        ActivityController<MainActivity> ctl = start();
        assertFalse(prefs.getBoolean("inGame", true));
        WebView web = TestEnv.web(ctl.get());
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("GarvaNorApp")).playing(true);
        ctl.recreate();                                      // e.g. rotated in game: the run goes on
        assertTrue(prefs.getBoolean("inGame", false));
        assertTrue("the old page stops", shadowOf(web).wasDestroyCalled());
        // Waits for the report thread so the log count below is final; exactly one line shows that
        // the recreate started no second report.
        TestEnv.join("exit-report");
        assertEquals(1, ShadowLog.getLogsForTag("GarvaNor").stream().filter(l -> l.msg.startsWith("exit report")).count());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow returns this record from the exit history: an ANR one minute old, with TRACE
        // as its trace stream.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(System.currentTimeMillis() - 60_000).setDescription("user request after error")
                .setTraceInputStream(new ByteArrayInputStream(TRACE.getBytes(StandardCharsets.UTF_8))).build());
        try (Server s = new Server(TestEnv.text(200, "ok"))) {
            ExitReporter.report(app, s.url("/api/crash-report"), "Hero", "prontera");
            TestEnv.Req r = s.next();
            assertEquals("POST", r.method());
            JSONObject body = new JSONObject(r.body());
            assertEquals("app-killed:ANR", body.getString("ending"));
            assertEquals("prontera", body.getString("map"));
            JSONObject a = body.getJSONObject("app");
            assertEquals("crash", a.getString("kind"));
            JSONObject anr = a.getJSONObject("anr");
            // Main-thread summary, traced from TRACE: the state "Blocked", then the native frame
            // reduced to library and symbol, the Java frame as Class.method:line, the lock wait as
            // "~lock t12", then the next frame.
            assertEquals("Blocked|libc.so(syscall+32)|Notifier.onStatus:101|~lock t12|Looper.loop:288", anr.getString("m"));
            // The lock holder as name:state, then its native frame with namespaces and the
            // argument list stripped down to DrawFrameTask::run+164.
            assertEquals("RenderThread:Native|libhwui.so(DrawFrameTask::run+164)", anr.getString("h"));
        }
    }

    /**
     * A refused open report (500) leaves openVer empty so the next launch retries. An accepted one
     * stores the version name. After that, another call for the same version sends nothing.
     */
    @Test public void job1_openReportPostedOncePerVersionAndHour() throws Exception {
        try (Server s = new Server(TestEnv.text(500, "busy"))) {
            ExitReporter.opened(app, s.url("/api/crash-report"));
            s.next();
            // openVer is only checked after the report thread has handled the 500.
            TestEnv.join("open-report");
            assertEquals("a refused open is sent again", "", prefs.getString("openVer", ""));
            s.reply = TestEnv.text(200, "ok");
            ExitReporter.opened(app, s.url("/api/crash-report"));
            JSONObject body = new JSONObject(s.next().body());
            assertEquals("app-open", body.getString("ending"));
            assertEquals(24, body.getJSONObject("app").getInt("code"));
            // openVer is written after the reply on a background thread, hence the polling wait.
            TestEnv.await(() -> prefs.getString("openVer", "").equals("2.1.20"));
            ExitReporter.opened(app, s.url("/api/crash-report"));
            assertNull(s.got.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test public void job11_updateOffersNewerVersionAndOpensBrowser() throws Exception {
        MainActivity a = start().get();
        ShadowAlertDialog.reset();
        // versionCode 25 is newer than the installed 24, so a dialog is expected; assetsGen rides
        // along in the same reply.
        String json = "{\"versionCode\":25,\"versionName\":\"2.2.0\",\"url\":\"https://host.example/app.apk\",\"assetsGen\":\"g7\"}";
        try (Server s = new Server(TestEnv.text(200, json))) {
            Updater u = new Updater(a, a, s.url("/app/latest.json"));
            u.onResume();
            assertEquals("/app/latest.json", s.next().path());
            // The fetch runs off the main thread and the dialog is posted back, so the looper must
            // be idled until it appears.
            TestEnv.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("มีเวอร์ชันใหม่ 2.2.0", shadowOf(d).getTitle().toString());
            // The generation is stored from the reply before the user answers the dialog.
            assertEquals("g7", prefs.getString("assetsGen", ""));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the click handler, which starts the view intent for the download URL.
            shadowOf(Looper.getMainLooper()).idle();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("https://host.example/app.apk"), view.getData());
            // A second resume right after a check sends no request.
            u.onResume();
            assertNull("checked at most every 6 h", s.got.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    /** Runs one update check against s; true when it offered the update. */
    private static boolean offered(MainActivity a, Server s) throws Exception {
        ShadowAlertDialog.reset();
        // Completion is judged by the "update: server" log count growing rather than by a dialog,
        // so a false result means the check ran and declined, not that it timed out.
        long checked = checks();
        new Updater(a, a, s.url("/latest.json")).onResume();
        s.next();
        TestEnv.await(() -> checks() > checked);
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    private static long checks() {
        return ShadowLog.getLogsForTag("GarvaNor").stream().filter(l -> l.msg.startsWith("update: server")).count();
    }

    @Test public void updaterSkipsWhilePlayingSnoozedOrForeignHost() throws Exception {
        MainActivity a = start().get();
        String json = "{\"versionCode\":25,\"versionName\":\"2.2.0\",\"url\":\"https://other.example/app.apk\"}";
        try (Server s = new Server(TestEnv.text(200, json))) {
            // While in game, onResume sends no request at all within the wait.
            Notifier.playing = true;
            new Updater(a, a, s.url("/latest.json")).onResume();
            assertNull(s.got.poll(300, TimeUnit.MILLISECONDS));
            Notifier.playing = false;

            // The download URL's host decides: other.example gets no dialog, while host.example in
            // the next reply does.
            assertFalse("other hosts are rejected", offered(a, s));
            s.reply = TestEnv.text(200, json.replace("other.example", "host.example"));
            assertTrue(offered(a, s));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // "Later" records the offered version code, and the next check of that same code stays
            // silent.
            assertEquals(25, prefs.getInt("updSnoozeCode", 0));
            assertFalse("Later snoozes the same version", offered(a, s));

            ActivityController<MainActivity> gone = start();
            // replace("25", "26") raises the version code, so the snooze on 25 no longer applies.
            TestEnv.Reply newer = TestEnv.text(200, json.replace("other.example", "host.example").replace("25", "26"));
            CountDownLatch hold = new CountDownLatch(1);
            // The reply is held on the latch so the activity can be destroyed while the request is
            // still in flight.
            s.reply = ex -> { try { hold.await(); } catch (InterruptedException e) { } newer.send(ex); };
            ShadowAlertDialog.reset();
            new Updater(gone.get(), gone.get(), s.url("/latest.json")).onResume();
            gone.pause().stop().destroy();                   // e.g. rotated while the check runs
            hold.countDown();
            TestEnv.join("update-check");
            // After the check thread ends, idling the looper runs anything it posted; no dialog
            // may appear on the destroyed activity.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("no dialog on a screen that is gone", ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    /**
     * A minimal subresource GET with no headers, so shouldInterceptRequest and AssetCache.handle
     * can be driven without a real WebView.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String read(WebResourceResponse r) throws Exception {
        // Reads the whole stream, so each response can be read only once.
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void job12_assetCacheServesRevalidatesAndFallsBackOffline() throws Exception {
        MainActivity a = start().get();
        WebView web = TestEnv.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        AssetCache cache = AssetCache.get(app);
        // The server stays outside try-with-resources because the test closes it midway to
        // simulate being offline.
        Server s = new Server(TestEnv.text(200, "var a=1;", "ETag", "\"v1\"", "Cache-Control", "max-age=600",
                "Content-Type", "text/javascript; charset=UTF-8"));
        WebResourceRequest req = get(s.url("/data/a.js"));
        WebResourceResponse r = client.shouldInterceptRequest(web, req);
        assertEquals("var a=1;", read(r));
        // The Content-Type header is split into a MIME type and a charset.
        assertEquals("text/javascript", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        s.next();
        // Within max-age=600 the second request is answered from the cache: the hit count rises
        // and the server sees nothing.
        assertEquals("var a=1;", read(client.shouldInterceptRequest(web, req)));
        assertEquals(1, cache.hit.get());
        assertTrue(s.got.isEmpty());

        cache.setGen("g2");                                  // new generation: ask the server again
        s.reply = TestEnv.text(304, "");
        assertEquals("var a=1;", read(client.shouldInterceptRequest(web, req)));
        // A revalidation sends the stored ETag, and the 304 with an empty body yields the stored
        // copy again; reval counts it.
        assertEquals("\"v1\"", s.next().headers().getFirst("If-None-Match"));
        assertEquals(1, cache.reval.get());

        s.reply = TestEnv.text(404, "gone");
        WebResourceResponse missing = client.shouldInterceptRequest(web, get(s.url("/data/missing.js")));
        // A 404 is passed to the page with its status and body.
        assertEquals(404, missing.getStatusCode());
        assertEquals("gone", read(missing));

        s.close();
        cache.setGen("g3");
        // With a new generation and no server, revalidation fails and the stored copy is served;
        // stale counts it.
        assertEquals("offline: the stored copy", "var a=1;", read(client.shouldInterceptRequest(web, req)));
        assertEquals(1, cache.stale.get());
        // A path with no stored copy gets null back while the server is unreachable.
        assertNull(client.shouldInterceptRequest(web, get(s.url("/index.html"))));
    }

    @Test public void assetCacheRevalidatesByLastModifiedAndStoresNothingPrivate() throws Exception {
        AssetCache cache = AssetCache.get(app);
        // no-cache with a Last-Modified date: the second request revalidates and sends that date
        // as If-Modified-Since.
        try (Server s = new Server(TestEnv.text(200, "x", "Last-Modified", "Wed, 01 Jul 2026 00:00:00 GMT", "Cache-Control", "no-cache"))) {
            WebResourceRequest req = get(s.url("/data/lm.bin"));
            cache.handle(req);
            s.next();
            cache.handle(req);
            assertEquals("Wed, 01 Jul 2026 00:00:00 GMT", s.next().headers().getFirst("If-Modified-Since"));

            s.reply = TestEnv.text(200, "y", "ETag", "\"p\"", "Cache-Control", "private, max-age=600");
            WebResourceRequest priv = get(s.url("/data/private.bin"));
            cache.handle(priv);
            s.next();
            cache.handle(priv);
            // A private response is not stored, so the repeat request carries no validator.
            assertNull(s.next().headers().getFirst("If-None-Match"));
        }
    }

    @Test public void job15_watchdogReportAndRateLimits() throws Exception {
        try (Server s = new Server(TestEnv.text(200, "ok"))) {
            // The watchdog kind becomes the ending "app-watchdog:stall", and the given diagnostics
            // get " wv=" and more appended.
            ExitReporter.watchdog(app, s.url("/api/crash-report"), "stall", "kv=true vis=0", "Hero", "prontera");
            JSONObject body = new JSONObject(s.next().body());
            assertEquals("app-watchdog:stall", body.getString("ending"));
            assertTrue(body.getString("diag").startsWith("kv=true vis=0 wv="));
        }
        // reset zeroed lastStaleAt and lastKvAt, so the first call of each passes and an immediate
        // second is refused. The two limits do not share a timestamp.
        assertTrue(BgDiag.staleAllowed());
        assertFalse("stale reports at most every 2 minutes", BgDiag.staleAllowed());
        assertTrue("kv reports have their own limit", BgDiag.kvAllowed());
        assertFalse(BgDiag.kvAllowed());
        JSONObject snap = BgDiag.snapshot(app, new JSONObject().put("resumed", false));
        assertEquals("2.1.20", snap.getString("ver"));
        // No KeepAliveService was started in this test.
        assertFalse(snap.getBoolean("fgs"));
    }

    @Test public void exitKindAndOversizedAnr() throws Exception {
        // "OTHER" is split by its description; an unrecognised reason name gives "".
        assertEquals("update", ExitReporter.kind("OTHER", "WebView update"));
        assertEquals("user", ExitReporter.kind("OTHER", "remove task"));
        assertEquals("crash", ExitReporter.kind("CRASH_NATIVE", ""));
        assertEquals("mem", ExitReporter.kind("LOW_MEMORY", ""));
        assertEquals("", ExitReporter.kind("unknown", ""));
        assertEquals("clean", ExitReporter.kind("EXIT_SELF", ""));
        // An unknown reason code falls back to "R" plus the number.
        assertEquals("R99", ExitReporter.reasonName(99));

        JSONObject app = new JSONObject();
        // The 3700-character pad leaves no room for the parsed trace, so putAnr adds no "anr"
        // object and records "anrErr" instead.
        JSONObject report = new JSONObject().put("pad", "x".repeat(3700)).put("app", app);
        ExitReporter.putAnr(report, app, AnrTrace.parse(new ByteArrayInputStream(TRACE.getBytes(StandardCharsets.UTF_8))));
        assertFalse(app.has("anr"));
        assertEquals("too-big n=2", app.getString("anrErr"));
    }
}
