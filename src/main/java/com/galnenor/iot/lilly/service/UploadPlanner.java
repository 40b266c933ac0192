/*
 * Maps a time window onto a range of log indexes by pinning one index to a known time and stepping
 * by the interval. The window start and limit are turned into indexes, clamped to the log, and
 * turned back into times. valid tells the caller whether the log still reaches back to the order's
 * start.
 */
package com.galnenor.iot.lilly.service;

/**
 * Works out which readings of a tag's log BleService asks the tag for (FFF4), and the time of
 * each. The tag logs one reading per interval under rising indexes; FFF1 gives the newest index
 * and the count, so the log holds firstIdx..lastIdx. The newest reading is taken as made in the
 * current minute (nowS cut to the minute, as BleService cuts its limit). When the order knows when
 * the tag really started (a first point), the first reading is taken at that real start instead.
 * Reading i is then at {@code startTime + (i - firstIndex) * interval}.
 *
 * <p>The readings asked for are those from the order's start (lastEndS) to the limit (the order's
 * end, or now), clamped to the log. All times are in seconds.
 */
public class UploadPlanner {

    public static class PlanResult {
        /** First index to ask for. */
        public int firstIndex;
        /** Last index to ask for; not above firstIndex when there is nothing to ask for. */
        public int lastIndex;
        /**
         * The log reaches back to the order's start and something is asked for. Then the readings
         * run from the start to periodEnd; otherwise from periodStart to the limit.
         */
        public boolean valid;
        /** Time of firstIndex. */
        public long periodStart;
        /** Time of lastIndex. */
        public long periodEnd;
        /** Time of firstIndex, the base of every reading's time. */
        public long startTime;
        /** Readings after this time are dropped. */
        public long limitTime;
    }

    /**
     * deviceName and the second argument do not change the plan. intervalS below 1 counts as 1.
     */
    public static PlanResult planParts(String deviceName, String unused, long realStartS, boolean hasFirstPoint,
                                       long lastEndS, long limitS, long nowS, int firstIdx, int lastIdx,
                                       int count, int intervalS) {
        // Keeps the divisions below from dividing by zero or by a negative interval.
        long interval = Math.max(intervalS, 1);
        long anchorIdx;
        long anchorTime;
        // A realStartS of 0 or less counts as unknown even when hasFirstPoint is true.
        if (hasFirstPoint && realStartS > 0) {
            anchorIdx = firstIdx;
            anchorTime = realStartS;
        } else {
            anchorIdx = lastIdx;
            anchorTime = Math.floorDiv(nowS, 60) * 60;
        }
        // First reading at or after the start, last reading at or before the limit.
        long from = anchorIdx - Math.floorDiv(anchorTime - lastEndS, interval);
        // floorDiv rounds toward earlier indexes, so a limit that falls between two readings keeps
        // only the earlier one.
        long to = anchorIdx + Math.floorDiv(limitS - anchorTime, interval);

        PlanResult plan = new PlanResult();
        // Judged before clamping: in the example from 50 is below firstIdx 51, so the log has lost
        // the first reading and valid is false.
        plan.valid = count > 0 && from >= firstIdx;
        from = Math.max(from, firstIdx);
        to = Math.min(to, lastIdx);
        // E.g. an empty log, or a window that ends before the oldest reading; lastIndex is then
        // set equal to firstIndex.
        if (count <= 0 || to < from) {
            to = from;
            plan.valid = false;
        }
        plan.firstIndex = (int) from;
        plan.lastIndex = (int) to;
        // Recomputed from the clamped from: in the example from becomes 51, so startTime is 10020
        // - 49 * 60 = 7080.
        plan.startTime = anchorTime + (from - anchorIdx) * interval;
        plan.periodStart = plan.startTime;
        plan.periodEnd = anchorTime + (to - anchorIdx) * interval;
        plan.limitTime = limitS;
        return plan;
    }
}
