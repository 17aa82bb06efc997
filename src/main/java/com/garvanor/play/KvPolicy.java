/*
 * Scores how background absences end, with no Android calls. leave starts tracking, beat and lost
 * estimate from the last heartbeat how long the session stayed alive, and back, settle or lost
 * close it through finish. finish raises score for a BAD result and lowers it for a GOOD one. trip
 * switches the policy off once score reaches BAD, recording offAt, and expire switches it back on
 * after RETRY_MS. All times are millisecond timestamps from the caller, and a lastSeen of zero or
 * less counts as no heartbeat.
 */
package com.garvanor.play;

// KV 控制器的纯逻辑，零 Android 依赖：离开/回前台的时序、好坏判定与关闭门槛。
final class KvPolicy {
    static final long GAP_MS = 120_000L, STALE_MS = 35_000L, ALIVE_MS = 600_000L, GOOD_AWAY_MS = 180_000L,
            RETRY_MS = 604_800_000L;
    static final int GOOD = 1, BAD = 2, PENDING = 3, OFF_AT = 2;
    // score 下限
    static final int FLOOR = -4;

    long lastAliveMs = -1L, lastAwayMs = -1L; int score; long offAt;

    KvPolicy(int score, long offAt) {
        this.score = score;
        this.offAt = offAt;
    }

    boolean on() { return offAt == 0L; }

    // 关闭已满 RETRY_MS，或时钟倒退到 offAt 之前：重新开启，score 复位为 GOOD，返回 true。
    boolean expire(long now) {
        if (offAt == 0L) return false;
        if (now < offAt || now - offAt >= RETRY_MS) {
            offAt = 0L; score = GOOD;
            return true;
        }
        return false;
    }

    // 离开：记起点；上次心跳够新鲜时才开始跟踪。
    void leave(long now, long lastSeen) {
        pending = false; aliveMs = -1;
        tracking = lastSeen > 0 && now - lastSeen < STALE_MS;
        startAt = now;
    }

    // 放弃本次跟踪。
    void cancel() { tracking = false; pending = false; }

    // 心跳：有待定结果则作废；心跳已断 GAP_MS 以上时，以最后一次心跳估计存活时长。
    void beat(long now, long lastSeen) {
        if (pending) { cancel(); return; }
        // aliveMs below zero means not yet estimated, so the first stale gap sets it and later
        // beats leave it alone.
        if (tracking && aliveMs < 0 && lastSeen > 0 && now - lastSeen >= GAP_MS)
            aliveMs = Math.max(0, lastSeen - startAt);
    }

    // 掉线：最后一次心跳已过 STALE_MS 时以它估计存活时长并结算，否则作废。
    int lost(long now, long lastSeen) {
        if (!tracking) return NONE;
        if (aliveMs < 0 && lastSeen > 0 && now - lastSeen >= STALE_MS)
            aliveMs = Math.max(0, lastSeen - startAt);
        if (aliveMs >= 0) return finish(now);
        cancel();
        return NONE;
    }

    // 回前台：结算、作废，或在 connecting 时返回 PENDING，留待 settle() 结算。
    int back(long now, long lastSeen, boolean connecting) {
        if (!tracking) return NONE;
        lastAwayMs = now - startAt;
        if (aliveMs >= 0) return finish(now);
        if (lastSeen > 0 && now - lastSeen < STALE_MS) {
            // 心跳仍新鲜：离开够久才记为存活满额，否则不入账
            if (lastAwayMs >= GOOD_AWAY_MS) { aliveMs = ALIVE_MS; return finish(now); }
            cancel();
            return NONE;
        }
        // Stale heartbeat: alive time is last heartbeat minus start, for example start 0 and
        // lastSeen 400000 gives 400000. That is under ALIVE_MS, so it is dropped, or left PENDING
        // while connecting, and settle then scores it BAD.
        aliveMs = Math.max(0, lastSeen - startAt);
        if (aliveMs >= ALIVE_MS) return finish(now);
        if (!connecting) { cancel(); return NONE; }
        pending = true;
        return PENDING;
    }

    // 结算待定结果。
    int settle(long now) { return pending ? finish(now) : NONE; }

    // 开启中且 score 达到 BAD 时关闭；offAt 至少为 1，因为 0 表示开启。
    boolean trip(long now) {
        if (offAt == 0 && score >= BAD) {
            offAt = Math.max(1, now);
            return true;
        }
        return false;
    }

    private boolean tracking, pending;
    private long startAt, aliveMs = -1;

    static final int NONE = 0;

    // 存活不足 ALIVE_MS 记为 BAD：score 加一；否则记为 GOOD：score 减一，不低于 FLOOR。
    private int finish(long now) {
        boolean bad = aliveMs < ALIVE_MS;
        cancel();
        lastAliveMs = aliveMs; lastAwayMs = now - startAt;
        // Example: score 1 with a BAD result becomes 2, which trip treats as the threshold. A run
        // of GOOD results stops lowering it at -4.
        score = bad ? score + 1 : Math.max(FLOOR, score - 1);
        return bad ? BAD : GOOD;
    }
}
