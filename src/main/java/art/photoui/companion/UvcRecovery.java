/*
 * Limits stream restarts: restart allows two consecutive attempts and refuses the third, unless
 * the last stream ran long enough to reset stalls.
 */
package art.photoui.companion;

public final class UvcRecovery {
    private int stalls;

    /** Returns whether another stream restart attempt is allowed. */
    public boolean restart(long acceptedFrames, long streamMillis) {
        // A stream that delivered frames for long enough earns a fresh error budget.
        if (acceptedFrames >= 3 && streamMillis >= 2_000) stalls = 0;
        return ++stalls <= 2;
    }
    public int stalls() { return stalls; }
}
