/*
 * Caches GET responses for paths under /data/ in the app's cache directory so a WebView request
 * hook can answer them from disk. handle hashes the URL into a data file plus a ".m" JSON metadata
 * file. It serves a fresh copy directly; otherwise it sends a conditional request with the stored
 * ETag or Last-Modified, reuses the stored body on 304, and falls back to the stored copy when the
 * network throws. A shared running size total, seeded by a background scan and updated by each
 * save, triggers least-recently-modified eviction once it passes the cap. Changing the generation
 * string makes every entry fail the freshness check, so each file is revalidated.
 */
package com.garvanor.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** on-disk cache for /data/ assets: revalidation + size cap + generation bump */
final class AssetCache {
    private static final String TAG = "GarvaNor";
    private static final String K_GEN = "assetsGen";
    /**
     * Byte limits for the whole cache: 64 MiB at least, 1024 MiB at most.
     */
    private static final long CAP_MIN = 64L << 20, CAP_MAX = 1024L << 20;
    /**
     * 32 MiB per item; larger bodies are still served but never stored.
     */
    private static final int ITEM_MAX = 32 << 20;
    private static AssetCache inst;

    private final File dir;
    private final SharedPreferences sp;
    private final long cap;
    /**
     * -1 means the startup scan has not finished, and save skips size accounting and eviction
     * while it is negative.
     */
    private final AtomicLong total = new AtomicLong(-1);
    private final Object evictLock = new Object();
    /**
     * Stamped into each entry's metadata; fresh requires the stored value to match this one.
     */
    private volatile String gen;
    private volatile String ua = "";

    final AtomicInteger hit = new AtomicInteger(), reval = new AtomicInteger(), fetch = new AtomicInteger(), stale = new AtomicInteger();
    final AtomicLong netBytes = new AtomicLong(), savedBytes = new AtomicLong();

    private AssetCache(Context c) {
        dir = new File(c.getCacheDir(), "game-assets");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        sp = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        gen = sp.getString(K_GEN, "");
        // 30% of usable space, then clamped: 10 GiB free gives about 3 GiB, cut to 1024 MiB; 100
        // MiB free gives 30 MiB, raised to 64 MiB.
        long desired = (long) (dir.getUsableSpace() * 0.30);
        cap = Math.max(CAP_MIN, Math.min(CAP_MAX, desired));
        // Runs alongside handle; when it finishes, its result replaces whatever total holds.
        new Thread(() -> total.set(scanSize()), "asset-scan").start();
    }

    static synchronized AssetCache get(Context c) {
        // Keeps the application context, so the singleton does not retain the caller's context.
        if (inst == null) inst = new AssetCache(c.getApplicationContext());
        return inst;
    }

    void setUserAgent(String ua) { this.ua = ua == null ? "" : ua; }

    void setGen(String g) {
        // Null, empty or unchanged values are ignored, so the preference is not rewritten.
        if (g == null || g.isEmpty() || g.equals(gen)) return;
        Log.i(TAG, "assets: gen " + gen + " → " + g + " (ถามเซิร์ฟใหม่ทุกไฟล์)");
        gen = g;
        // Existing entries are kept on disk; they only stop being fresh and go through
        // revalidation.
        sp.edit().putString(K_GEN, g).apply();
    }

    long size() { return total.get(); }

    void clear() {
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) //noinspection ResultOfMethodCallIgnored
            f.delete();
        // A scan still running can later overwrite this zero with its own count.
        total.set(0);
        Log.i(TAG, "assets: cleared");
    }

    String stats() {
        return "hit=" + hit + " reval=" + reval + " fetch=" + fetch + " stale=" + stale
                + " net=" + (netBytes.get() >> 10) + "KB saved=" + (savedBytes.get() >> 10)
                + "KB stored=" + (total.get() >> 10) + "KB cap=" + (cap >> 20) + "MB";
    }

    // เฉพาะ GET /data/* ที่ไม่ใช่ Range
    static boolean wants(WebResourceRequest req) {
        // Only GET is intercepted; everything else goes to the network untouched.
        if (!"GET".equalsIgnoreCase(req.getMethod())) return false;
        // Uses the encoded path, so percent-escapes are not decoded before the prefix check.
        String p = req.getUrl().getEncodedPath();
        if (p == null || !p.startsWith("/data/")) return false;
        Map<String, String> h = req.getRequestHeaders();
        // Header names are compared case-insensitively; any Range request is left for the WebView
        // to fetch itself.
        if (h != null) for (String k : h.keySet())
            if ("range".equalsIgnoreCase(k)) return false;
        return true;
    }

    WebResourceResponse handle(WebResourceRequest req) {
        String url = req.getUrl().toString();
        // The full URL, query included, is hashed, so each query string gets its own entry.
        String key = sha1(url);
        File dataF = new File(dir, key), metaF = new File(dir, key + ".m");
        // Metadata is only trusted when the data file it describes exists.
        JSONObject meta = dataF.exists() ? readMeta(metaF) : null;
        long now = System.currentTimeMillis();

        if (meta != null && fresh(meta, now)) {
            byte[] body = readFile(dataF);
            if (body != null) {
                hit.incrementAndGet();
                savedBytes.addAndGet(body.length);
                //noinspection ResultOfMethodCallIgnored
                dataF.setLastModified(now); // LRU touch
                return respond(meta, body);
            }
            // Clearing meta also drops the conditional headers and the offline fallback.
            meta = null; // หาย/อ่านไม่ได้ → ดึงเส้นใหม่
        }

        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Turns off the connection's own cache so a 304 reaches this code.
            c.setUseCaches(false);
            if (!ua.isEmpty()) c.setRequestProperty("User-Agent", ua);
            if (meta != null) {
                // ETag is preferred; If-Modified-Since is sent only when no ETag was stored.
                if (!meta.optString("etag").isEmpty()) c.setRequestProperty("If-None-Match", meta.optString("etag"));
                else if (!meta.optString("lm").isEmpty()) c.setRequestProperty("If-Modified-Since", meta.optString("lm"));
            }
            int code = c.getResponseCode();
            if (code == 304 && meta != null) {
                byte[] body = readFile(dataF);
                if (body != null) {
                    // Updates maxAge and noCache in place from the 304's Cache-Control; the return
                    // value is not used here.
                    readPolicy(c, meta); // อายุสดใหม่เวลา 304 = max-age ใหม่
                    // Resetting "at" restarts the freshness window from now.
                    meta.put("at", now).put("gen", gen);
                    writeMeta(metaF, meta);
                    //noinspection ResultOfMethodCallIgnored
                    dataF.setLastModified(now);
                    reval.incrementAndGet();
                    savedBytes.addAndGet(body.length);
                    return respond(meta, body);
                }
                // Null makes the WebView load the request itself.
                return null; // ไฟล์ข้อมูลหาย
            }
            // Error statuses put their body on the error stream; a null stream becomes an empty
            // array.
            byte[] body = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            netBytes.addAndGet(body.length);
            fetch.incrementAndGet();
            JSONObject m = new JSONObject();
            // The raw type, charset included, is stored; respond splits it later.
            m.put("ct", c.getContentType() == null ? "application/octet-stream" : c.getContentType());
            m.put("etag", nz(c.getHeaderField("ETag")));
            m.put("lm", nz(c.getHeaderField("Last-Modified")));
            boolean cacheable = readPolicy(c, m);
            if (code == 200) {
                // A body without any validator could never be revalidated, so it is not stored.
                if (cacheable && body.length <= ITEM_MAX
                        && (!m.optString("etag").isEmpty() || !m.optString("lm").isEmpty())) {
                    m.put("at", now).put("gen", gen);
                    save(dataF, metaF, m, body);
                } else if (metaF.exists()) drop(dataF, metaF); // ของใหม่ไม่ให้เก็บแล้ว → อย่าคง meta เก่า
                return respond(m, body);
            }
            // 4xx and 5xx are passed through with their own status and never cached; other codes,
            // such as redirects, return null.
            if (code >= 400 && code < 600) return respond(m, body, code, nz(c.getResponseMessage()));
            return null;
        } catch (Exception e) {
            // Also reached on timeouts, I/O failures and JSON errors.
            if (meta != null) { // เน็ตล่ม → เสิร์ฟของในเครื่อง
                byte[] body = readFile(dataF);
                if (body != null) {
                    stale.incrementAndGet();
                    Log.w(TAG, "assets: net fail, ใช้ของในเครื่อง " + req.getUrl().getEncodedPath()
                            + " (" + e.getClass().getSimpleName() + ")");
                    return respond(meta, body);
                }
            }
            return null; // ไม่มีของในเครื่อง
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // อ่านนโยบาย cache ของ response → ใส่ meta · false = ห้ามเก็บ
    private static boolean readPolicy(HttpURLConnection c, JSONObject m) throws Exception {
        String cc = c.getHeaderField("Cache-Control");
        // On a new response's metadata maxAge is absent, so this returns false; on a 304 it keeps
        // the stored policy.
        if (cc == null) return m.has("maxAge"); // ไม่มี header → ใช้ policy เดิม
        cc = cc.toLowerCase(Locale.ROOT);
        // Plain substring checks, so "private" matches anywhere in the header.
        if (cc.contains("no-store") || cc.contains("private")) return false;
        long maxAge = 0;
        // "public, max-age=600" gives 600; with no max-age the value stays 0, which also sets
        // noCache.
        Matcher mm = Pattern.compile("max-age=(\\d+)").matcher(cc);
        if (mm.find()) maxAge = Long.parseLong(mm.group(1));
        m.put("maxAge", maxAge).put("noCache", cc.contains("no-cache") || maxAge <= 0);
        return true;
    }

    private boolean fresh(JSONObject m, long now) {
        // A missing noCache counts as true. With at=1000 and maxAge=600, the entry is fresh while
        // now is below 601000.
        return !m.optBoolean("noCache", true)
                && gen.equals(m.optString("gen"))
                && now - m.optLong("at") < m.optLong("maxAge") * 1000;
    }

    // เขียนแบบ best-effort ผ่านไฟล์ .tmp แล้ว rename · เกิน cap → evict
    private void save(File dataF, File metaF, JSONObject m, byte[] body) {
        long old = dataF.exists() ? dataF.length() : 0;
        // The thread id keeps concurrent saves of the same key from sharing one temp file.
        File tmp = new File(dir, dataF.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(body); }
        catch (IOException e) { tmp.delete(); return; }
        // Rename replaces the old data in one step; on failure the old data and metadata stay.
        if (!tmp.renameTo(dataF)) { tmp.delete(); return; }
        writeMeta(metaF, m);
        // Adds the change in size: replacing a 5 MB file with a 3 MB one subtracts 2 MB.
        if (total.get() >= 0 && total.addAndGet(body.length - old) > cap) evict();
    }

    private static void drop(File dataF, File metaF) {
        //noinspection ResultOfMethodCallIgnored
        dataF.delete();
        //noinspection ResultOfMethodCallIgnored
        metaF.delete();
    }

    private void evict() {
        synchronized (evictLock) {
            // Only data files count toward the size; metadata and temp files are excluded.
            File[] fs = dir.listFiles((d, n) -> !n.endsWith(".m") && !n.endsWith(".tmp"));
            if (fs == null) return;
            // lastModified is touched on each hit and 304, so it acts as the last-use time.
            Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); // LRU เก่า→ใหม่
            long sum = 0;
            for (File f : fs) sum += f.length();
            int n = 0;
            for (File f : fs) {
                // With a 64 MiB cap the loop stops once the sum is at most 51.2 MiB (integer
                // cap*8/10).
                if (sum <= cap * 8 / 10) break; // ลดให้เหลือ 80% ของ cap
                sum -= f.length();
                drop(f, new File(dir, f.getName() + ".m"));
                n++;
            }
            // Resyncs the running total with what is actually on disk.
            total.set(sum);
            Log.i(TAG, "assets: evicted " + n + " files, stored " + (sum >> 20) + "MB / cap " + (cap >> 20) + "MB");
        }
    }

    private long scanSize() {
        File[] fs = dir.listFiles();
        if (fs == null) return 0;
        long sum = 0;
        for (File f : fs) {
            // Leftover temp files from interrupted writes are deleted during the scan.
            if (f.getName().endsWith(".tmp")) { //noinspection ResultOfMethodCallIgnored
                f.delete();
                continue;
            }
            if (f.getName().endsWith(".m")) continue;
            sum += f.length();
        }
        return sum;
    }

    private static JSONObject readMeta(File f) {
        byte[] b = readFile(f);
        if (b == null) return null;
        // Unreadable or malformed metadata returns null and is treated as a miss.
        try { return new JSONObject(new String(b, "UTF-8")); } catch (Exception e) { return null; }
    }

    private static void writeMeta(File f, JSONObject m) {
        // Same write-to-temp-then-rename scheme as save, so readers never see a partial file.
        File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(m.toString().getBytes("UTF-8")); }
        catch (IOException e) { tmp.delete(); return; }
        if (!tmp.renameTo(f)) tmp.delete();
    }

    private static byte[] readFile(File f) {
        try (FileInputStream in = new FileInputStream(f)) { return readAll(in); } catch (IOException e) { return null; }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // read returns -1 at end of stream; a return of 0 also ends the loop.
        while (true) { int r = in.read(buf); if (r <= 0) break; bo.write(buf, 0, r); }
        in.close();
        return bo.toByteArray();
    }

    private static WebResourceResponse respond(JSONObject m, byte[] body) {
        return respond(m, body, 200, "OK");
    }

    private static WebResourceResponse respond(JSONObject m, byte[] body, int code, String reason) {
        String ct = m.optString("ct", "application/octet-stream");
        String mime = ct, enc = null;
        int semi = ct.indexOf(';');
        if (semi >= 0) {
            mime = ct.substring(0, semi).trim();
            // "text/html; charset=UTF-8" gives mime text/html and encoding UTF-8; without a
            // semicolon the encoding stays null.
            Matcher cs = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(ct);
            if (cs.find()) enc = cs.group(1);
        }
        Map<String, String> h = new HashMap<>();
        // Tells the WebView side not to store the response; freshness is decided only here.
        h.put("Cache-Control", "no-store");
        if (!m.optString("etag").isEmpty()) h.put("ETag", m.optString("etag"));
        // An empty reason phrase is replaced, since WebResourceResponse rejects an empty one.
        return new WebResourceResponse(mime, enc, code, reason.isEmpty() ? "Error" : reason, h, new ByteArrayInputStream(body));
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String sha1(String s) {
        // Gives a 40-hex-character file name; if hashing throws, it falls back to the string's
        // hashCode in hex.
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format(Locale.ROOT, "%02x", x));
            return b.toString();
        } catch (Exception e) { return Integer.toHexString(s.hashCode()); }
    }
}
