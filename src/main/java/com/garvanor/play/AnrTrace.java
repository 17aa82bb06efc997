/*
 * Reads an Android traces dump into per-thread records and reduces them to a small map that fits a
 * character budget. parse walks the text line by line, opening a Thread record at each quoted-name
 * header and filling its native frames, Java frames and lock notes until a blank or dashed line.
 * nativeFrame, shortSym and javaFrame shorten each frame, and cap truncates it. summarize calls
 * build with shrinking frame limits, measures each result with size, and returns the first one
 * that fits. The map holds "m" for main, "h" for the thread named as holding main's lock, "t" for
 * draw-related threads and "n" for the thread count.
 */
package com.garvanor.play;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compact ANR thread summary.  Parses Android traces output and keeps only the main-thread
 * backtrace, the thread holding main's lock and draw/render/GPU thread stacks.
 */
final class AnrTrace {
    /**
     * Reading stops after this many lines, so for a huge dump only threads that start early in the
     * text are returned.
     */
    private static final int MAX_LINES  = 30000;  // hard cap on lines read per trace
    private static final int FRAME_MAX = 90;   // per-frame char cap

    // "main" prio=5 tid=1 Sl  and  "RenderThread" prio=10 tid=12 Native
    private static final Pattern HEADER = Pattern.compile("^\"(.*)\"(.*)$");
    /**
     * The word boundary means "tid=" must start a token, so a longer key that merely ends in those
     * letters does not match.
     */
    private static final Pattern TID    = Pattern.compile("\\btid=(\\d+)");
    /**
     * Covers "held by thread 12", "held by tid=12" and "held by tid 12". Group 1 is the owner's
     * thread id, which build compares with Thread.tid.
     */
    private static final Pattern HELD   = Pattern.compile("held by (?:thread|tid=?)\\s*(\\d+)");
    // native: #02 pc 00b1de4c  libc.so (abort+156)
    private static final Pattern NATIVE = Pattern.compile("^native: #\\d+ pc ([0-9a-fA-F]+)\\s+(\\S+)\\s*(.*)$");

    // Render/GPU/compositor threads to pick, in priority order.  main is always included separately.
    private static final Pattern[] DRAW_ORDER = {
        Pattern.compile("^RenderThread"),
        Pattern.compile("InProcG|CrGpu|GpuMain"),
        Pattern.compile("Viz"),
        Pattern.compile("Gpu|GPU|Compositor|InProc|hwui"),
    };

    private AnrTrace() {}

    /**
     * One parsed thread block. tid is -1 when the header has none. The frame and lock lists keep
     * dump order, and heldBy stays -1 unless a lock owner was found.
     */
    static final class Thread {
        final String name, state; final int tid;
        final List<String> nat = new ArrayList<>(), java = new ArrayList<>(), lock = new ArrayList<>();
        int heldBy = -1;
        Thread(String n, String s, int t) { name = n; state = s; tid = t; }
    }

    /**
     * The reader is never closed here, so the caller still owns and must close the stream.
     */
    static List<Thread> parse(InputStream in) throws IOException {
        List<Thread> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String ln; Thread cur = null; int seen = 0;
        while ((ln = r.readLine()) != null && seen++ < MAX_LINES) {
            Matcher h = HEADER.matcher(ln);
            if (h.matches()) {
                String rest = h.group(2).trim();
                Matcher tm = TID.matcher(rest);
                // For "prio=5 tid=1 Sl" this yields tid 1 and state "Sl". A header without a tid
                // gets state "n".
                int tid = tm.find() ? Integer.parseInt(tm.group(1)) : -1;
                String st = tid >= 0 ? rest.substring(rest.lastIndexOf(' ') + 1) : "n"; // last token = state
                cur = new Thread(h.group(1), st, tid); out.add(cur);
                continue;
            }
            // Lines before the first header, or after a block has ended, belong to no thread and
            // are skipped.
            if (cur == null) continue;
            String t = ln.trim();
            // A blank line or separator ends this thread's block.
            if (t.isEmpty() || t.startsWith("-----")) { cur = null; continue; }
            if (t.startsWith("native:")) cur.nat.add(nativeFrame(t));
            else if (t.startsWith("at ")) cur.java.add(javaFrame(t.substring(3)));
            else if (t.startsWith("- ")) {
                Matcher hm = HELD.matcher(t);
                // For "- waiting to lock <..> held by thread 12", heldBy becomes 12 and "~lock
                // t12" is added. If several lines match, the last one sets heldBy.
                if (hm.find()) { cur.heldBy = Integer.parseInt(hm.group(1)); cur.lock.add("~lock t" + hm.group(1)); }
                else if (t.startsWith("- waiting on") || t.startsWith("- sleeping on")) cur.lock.add(t.startsWith("- sleeping") ? "~sleep" : "~wait");
            }
        }
        return out;
    }

    /**
     * Example: "native: #02 pc 00b1de4c  /system/lib/libc.so (abort+156)" becomes
     * "libc.so(abort+156)". Removing the BuildId suffix first keeps it from being read as the
     * symbol. Lines that do not fit NATIVE are only capped.
     */
    static String nativeFrame(String f) {
        int cut = f.indexOf(" (BuildId:"); if (cut > 0) f = f.substring(0, cut);
        Matcher n = NATIVE.matcher(f);
        if (!n.matches()) return cap(f);
        String lib = n.group(2); lib = lib.substring(lib.lastIndexOf('/') + 1);
        String sym = n.group(3).trim();
        // Only one outer pair of parentheses is removed.
        if (sym.startsWith("(") && sym.endsWith(")")) sym = sym.substring(1, sym.length() - 1);
        if (sym.isEmpty() || sym.startsWith("offset ") || sym.startsWith("deleted"))
            return cap(lib + "@" + n.group(1).replaceFirst("^0+(?=.)", ""));  // no symbol: lib@pc without leading zeros
        return cap(lib + "(" + shortSym(sym) + ")");
    }
    // Drops argument lists and template parameters from a native symbol.
    static String shortSym(String sym) {
        StringBuilder d = new StringBuilder(); int depth = 0;
        for (int k = 0; k < sym.length(); k++) { char c = sym.charAt(k);
            // depth counts open "(" and "<", and characters are kept only at depth 0. Math.max
            // stops an unmatched closer from driving depth negative. For example,
            // "android::Looper::pollOnce(int, int*)+184" becomes "android::Looper::pollOnce+184",
            // and the split then returns "Looper::pollOnce+184".
            if (c=='('||c=='<') depth++; else if (c==')'||c=='>') depth=Math.max(0,depth-1); else if (depth==0) d.append(c); }
        String s = d.toString().trim(); String[] p = s.split("::");
        return p.length > 2 ? p[p.length-2] + "::" + p[p.length-1] : s;     // keep Class::method, drop namespaces
    }

    /**
     * Example: "com.x.Foo.bar(Foo.java:42)" becomes "Foo.bar:42".
     * "android.os.MessageQueue.nativePollOnce(Native method)" has no colon, so it becomes
     * "MessageQueue.nativePollOnce".
     */
    static String javaFrame(String s) {
        String head = s; int par = s.indexOf('('); if (par > 0) head = s.substring(0, par);
        String sig = head; String[] p = head.split("\\."); if (p.length > 2) sig = p[p.length-2] + "." + p[p.length-1];
        // Requiring the colon to come after "(" ensures the line number is taken from inside the
        // parentheses.
        if (par > 0) { int c = s.lastIndexOf(':'); if (c > par && s.endsWith(")")) sig += s.substring(c, s.length()-1); } // Class.m:line
        return cap(sig);
    }

    private static String cap(String s) { return s.length() > FRAME_MAX ? s.substring(0, FRAME_MAX) : s; }

    // ~ prefix marks synthetic lock/wait entries.
    static String line(Thread t, int max) {
        // Native frames and Java frames share one max count. Lock notes go right after the first
        // Java frame, or at the end if none was written, and they do not count toward max. For
        // example, with max 3, two native frames and five Java frames give "Sl|n1|n2|j1|~lock
        // t12".
        StringBuilder b = new StringBuilder(t.state);
        for (String x : t.nat) { if (max-- <= 0) break; b.append('|').append(x); }
        boolean lockWritten = false;
        for (String x : t.java) {
            if (max-- <= 0) break;
            b.append('|').append(x);
            if (!lockWritten) { lockWritten = true; for (String l : t.lock) b.append('|').append(l); }
        }
        if (!lockWritten) for (String l : t.lock) b.append('|').append(l);
        return b.toString();
    }

    static Map<String, Object> summarize(List<Thread> ths, int budget) {
        // Shrink frame counts until the summary fits the budget.
        int m = 16, o = 6, draw = 4; Map<String, Object> r = null;
        // The six attempts use (m, o, draw) of (16,6,4), (13,5,3), (10,4,2), (7,3,1), (4,2,1) and
        // (4,2,1). This means r is always set when the loop ends.
        for (int i = 0; i < 6; i++, m = Math.max(4, m - 3), o = Math.max(2, o - 1), draw = Math.max(1, draw - 1)) { // shrink
            r = build(ths, m, o, draw);
            if (size(r) <= budget) return r;
        }
        // fallback: keep the main backtrace.
        Map<String, Object> lean = new LinkedHashMap<>();
        // Twenty characters are held back for the key and the count. The subtraction is clamped at
        // 0, and without a main thread only "n" is kept.
        Object main = r.get("m"); if (main != null) { String ms = main.toString(); lean.put("m", ms.length() > budget - 20 ? ms.substring(0, Math.max(0, budget - 20)) : ms); }
        lean.put("n", ths.size());
        return lean;
    }

    private static Map<String, Object> build(List<Thread> ths, int mFrames, int oFrames, int drawMax) {
        Map<String, Object> out = new LinkedHashMap<>();
        Thread main = null;
        // Only the first thread named "main" is used.
        for (Thread t : ths) if ("main".equals(t.name)) { main = t; break; }
        if (main != null) {
            out.put("m", line(main, mFrames));
            // The lock holder gets at least 8 frames even when oFrames is smaller.
            if (main.heldBy >= 0) for (Thread t : ths) if (t.tid == main.heldBy && t != main) { out.put("h", t.name + ":" + line(t, Math.max(oFrames, 8))); break; }
        }
        Map<String, String> draw = new LinkedHashMap<>();
        // Each pattern scans every thread, so matches of an earlier pattern fill the slots first.
        // The inner break stops every later pass too once drawMax is reached, and skipping names
        // already present keeps duplicate names to one entry.
        for (Pattern p : DRAW_ORDER) for (Thread t : ths) {
            if (draw.size() >= drawMax) break;
            if (t == main || !p.matcher(t.name).find() || draw.containsKey(t.name)) continue;
            if (t.name.startsWith("hwuiTask") || t.name.startsWith("SurfaceSync")) continue;
            draw.put(t.name, line(t, oFrames));
        }
        if (!draw.isEmpty()) out.put("t", draw);
        out.put("n", ths.size());
        return out;
    }

    // Map values are either String frame lines or a nested Map<String,String> (thread group)
    static int size(Map<String, Object> s) {
        // Adds six per entry on top of the key and value lengths as an allowance for separators. A
        // nested map adds its own keys, values and allowance, and the count "n" adds only its
        // digits.
        int n = 0;
        for (Map.Entry<String, Object> e : s.entrySet()) {
            n += e.getKey().length() + 6;
            Object v = e.getValue();
            if (v instanceof Map) for (Map.Entry<?, ?> x : ((Map<?, ?>) v).entrySet()) n += x.getKey().toString().length() + x.getValue().toString().length() + 6;
            else n += String.valueOf(v).length();
        }
        return n;
    }
}
