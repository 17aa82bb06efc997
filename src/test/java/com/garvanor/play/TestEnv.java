package com.garvanor.play;

import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the app's static state reset between tests, and a local HTTP server for the game's server. */
final class TestEnv {
    private TestEnv() {}

    /** The app keeps process-wide state in statics; Robolectric gives each test a new application. */
    static void reset() throws Exception {
        set(AssetCache.class, "inst", null);
        set(BgDiag.class, "registered", false);
        set(BgDiag.class, "lastStaleAt", 0L);
        set(BgDiag.class, "lastKvAt", 0L);
        set(BgDiag.class, "netUp", true);
        for (String f : new String[]{"statusAt", "hpAt", "deadAt"}) set(Notifier.class, f, 0L);
        Notifier.playing = false;
        Notifier.resetStatus();
        Notifier.clearAlerts(RuntimeEnvironment.getApplication());
        KeepAliveService.running = false;
        SilentAudio.stop();
    }

    /** Runs the main looper until done holds, for work that a background thread posts back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits for the app's background threads of that name, e.g. "exit-report", to end. */
    static void join(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(10_000);
    }

    /** The GameWebView that MainActivity shows. */
    static GameWebView web(Activity a) {
        return (GameWebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A posted notification as "title | text". */
    static String line(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** One request as the server saw it. */
    record Req(String method, String path, Headers headers, String body) {}

    interface Reply { void send(HttpExchange ex) throws IOException; }

    /** Serves every path with reply on 127.0.0.1 and records the requests. */
    static final class Server implements AutoCloseable {
        final BlockingQueue<Req> got = new LinkedBlockingQueue<>();
        volatile Reply reply;
        private final HttpServer http;

        Server(Reply reply) throws IOException {
            this.reply = reply;
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                got.add(new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        ex.getRequestHeaders(),
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                this.reply.send(ex);
                ex.close();
            });
            http.start();
        }

        String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

        Req next() throws InterruptedException {
            Req r = got.poll(10, TimeUnit.SECONDS);
            if (r == null) throw new AssertionError("no request reached the server");
            return r;
        }

        @Override public void close() { http.stop(0); }
    }

    static Reply text(int code, String body, String... headers) {
        return ex -> {
            for (int i = 0; i < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, code == 304 ? -1 : b.length);
            if (code != 304) ex.getResponseBody().write(b);
        };
    }
}
