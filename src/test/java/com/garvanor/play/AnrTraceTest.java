/*
 * Checks AnrTrace, which parses a thread dump and shortens its frames into a small summary map for
 * the exit report. Java frames, native frames and C++ symbols each shorten to a short form. parse
 * yields one Thread per header, and summarize keeps fewer keys as the size budget shrinks.
 */
package com.garvanor.play;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The ANR summary rules that the exit report rests on. */
public class AnrTraceTest {
    @Test public void framesAreShortened() {
        assertEquals("Looper.loop:288", AnrTrace.javaFrame("android.os.Looper.loop(Looper.java:288)"));
        assertEquals("MessageQueue.nativePollOnce", AnrTrace.javaFrame("android.os.MessageQueue.nativePollOnce(Native method)"));
        assertEquals("libc.so@4e0b0", AnrTrace.nativeFrame("native: #00 pc 000000000004e0b0  /system/lib64/libc.so"));
        assertEquals("Looper::pollOnce+164", AnrTrace.shortSym("android::Looper::pollOnce(int, int*, void**)+164"));
    }

    @Test public void summaryTakesDrawThreadsInOrderAndShrinksToBudget() throws Exception {
        // Five thread blocks separated by blank lines; hwuiTask1 has no frames and Signal Catcher
        // has no state word.
        String trace = "\"main\" prio=5 tid=1 Native\n  at a.B.c(B.java:1)\n\n"
                + "\"CrGpuMain\" prio=5 tid=20 Native\n  at g.P.u(P.java:2)\n\n"
                + "\"hwuiTask1\" prio=5 tid=21 Native\n\n"
                + "\"RenderThread\" prio=5 tid=22 Native\n  at r.T.d(T.java:3)\n\n"
                + "\"Signal Catcher\" daemon\n";
        List<AnrTrace.Thread> ths = AnrTrace.parse(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)));
        assertEquals(5, ths.size());
        // A header with no state word parses to state "n".
        assertEquals("n", ths.get(4).state);
        @SuppressWarnings("unchecked")
        Map<String, String> draw = (Map<String, String>) AnrTrace.summarize(ths, 2400).get("t");
        // With budget 2400, draw threads come under "t" with RenderThread before CrGpuMain, which
        // is not dump order, and hwuiTask1 is left out.
        assertEquals(List.of("RenderThread", "CrGpuMain"), List.copyOf(draw.keySet()));
        Map<String, Object> lean = AnrTrace.summarize(ths, 30);
        // With budget 30 only "m" and "n" remain; "m" is the main thread as state|Class.method.
        assertEquals(List.of("m", "n"), List.copyOf(lean.keySet()));
        assertEquals("Native|B.c", lean.get("m"));
    }
}
