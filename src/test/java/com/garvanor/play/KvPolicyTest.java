/*
 * Drives KvPolicy directly with elapsed times around T. leave marks the pause, and back, lost or
 * settle then give GOOD, BAD, NONE or PENDING. The score drops by one for GOOD and rises by one
 * for BAD, down to FLOOR. trip switches keep-visible off, and expire switches it on again after
 * RETRY_MS or when the clock goes back.
 */
package com.garvanor.play;

import static com.garvanor.play.KvPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The scoring rules that keep-visible rests on. */
public class KvPolicyTest {
    /**
     * A base time far enough from zero that T - 1000 is still a real beat.
     */
    private static final long T = 1_000_000L;

    @Test public void backScoresByHowLongTheGameLived() {
        KvPolicy p = new KvPolicy(0, 0);
        p.leave(T, T - 1000);
        // Away for GOOD_AWAY_MS with a beat 1000 ms old, so the page lived the whole time: score
        // goes from 0 to -1.
        assertEquals("fresh beat, long away: alive all along", GOOD, p.back(T + GOOD_AWAY_MS, T + GOOD_AWAY_MS - 1000, false));
        assertEquals(-1, p.score);
        p.leave(T, T - 1000);
        assertEquals("fresh beat, short away: not scored", NONE, p.back(T + 1000, T + 500, false));
        p.leave(T, T - 1000);
        assertEquals("beats stopped, page not reconnecting: dropped", NONE, p.back(T + ALIVE_MS, T + 5000, false));
        p.leave(T, T - 1000);
        // BAD raises the score from -1 back to 0.
        assertEquals("beats stopped, then lost", BAD, p.lost(T + ALIVE_MS, T + 5000));
        assertEquals(0, p.score);
        // A last beat of 0 at leave means the page never beat, so nothing can be scored.
        p.leave(T, 0);
        assertEquals("no beat before leaving: never scored", NONE, p.back(T + ALIVE_MS, T + 5000, false));
    }

    @Test public void connectingDefersTheResultToSettleUnlessABeatComes() {
        KvPolicy p = new KvPolicy(0, 0);
        p.leave(T, T - 1000);
        assertEquals(PENDING, p.back(T + 60_000, T + 5000, true));
        // No beat came between back and settle, so the deferred result is BAD.
        assertEquals(BAD, p.settle(T + 61_000));
        p.leave(T, T - 1000);
        assertEquals(PENDING, p.back(T + 60_000, T + 5000, true));
        p.beat(T + 60_500, T + 5000);
        // A beat after back turns the settled result into NONE.
        assertEquals(NONE, p.settle(T + 61_000));
    }

    @Test public void lostAndBeatGapEstimateTheAliveTime() {
        KvPolicy p = new KvPolicy(0, 0);
        p.leave(T, T - 1000);
        assertEquals("last beat still fresh", NONE, p.lost(T + 10_000, T + 9000));
        p.leave(T, T - 1000);
        p.beat(T + ALIVE_MS + GAP_MS, T + ALIVE_MS);
        // The previous beat was at T + ALIVE_MS after leaving at T, so lastAliveMs is ALIVE_MS and
        // the result is GOOD.
        assertEquals(GOOD, p.lost(T + ALIVE_MS + GAP_MS + 1, T + ALIVE_MS + GAP_MS));
        assertEquals(ALIVE_MS, p.lastAliveMs);
    }

    @Test public void scoreHasAFloorAndTripsOnceUntilItExpires() {
        KvPolicy p = new KvPolicy(FLOOR, 0);
        p.leave(T, T - 1000);
        p.back(T + GOOD_AWAY_MS, T + GOOD_AWAY_MS - 1, false);
        // A GOOD result does not push the score below FLOOR.
        assertEquals(FLOOR, p.score);

        p = new KvPolicy(BAD, 0);
        assertTrue(p.trip(0));
        assertEquals("0 means on, so offAt is at least 1", 1, p.offAt);
        assertFalse(p.on());
        assertFalse(p.trip(T));
        // expire is false one millisecond before offAt + RETRY_MS and true exactly at it, which
        // also resets the score to GOOD.
        assertFalse(p.expire(1 + RETRY_MS - 1));
        assertTrue(p.expire(1 + RETRY_MS));
        assertTrue(p.on());
        assertEquals(GOOD, p.score);
        p = new KvPolicy(BAD, T);
        // A now earlier than offAt counts as expired.
        assertTrue("clock went back", p.expire(T - 1));
    }
}
