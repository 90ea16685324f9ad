/*
 * Keeps one shared heartbeat interval in milliseconds and a three-state machine (NORMAL, DOWN,
 * IDLE) that changes it as Event codes arrive. Callers get the shared object from getInstance,
 * report each outcome through handleEvent, and read the wait period from getInterval. Within a
 * state, SECOND and THIRD events are counted in failCount. Every state change made through
 * setState clears that count, so two such events must arrive with no transition between them
 * before the interval steps down or the state moves. getInterval places a configured override and
 * a one-hour fallback on top of the adaptive value.
 */
package com.igexin.push.core;

import com.igexin.push.config.SdkConfig;

public final class HeartBeatGenerator {
    private static final String TAG = "HeartBeatGenerator";
    private static HeartBeatGenerator instance;
    /**
     * Adaptive period in milliseconds. It starts at the 240000 floor, and the transitions move it
     * in 60000 steps between 240000 and 420000.
     */
    public long interval = 240000;
    private int state = State.NORMAL;
    /**
     * Number of SECOND or THIRD events since the last setState call. Reaching 2 lowers the
     * interval or changes the state.
     */
    private long failCount = 0;

    private HeartBeatGenerator() {
    }

    /**
     * The object is created on the first call and reused afterwards, so the state and interval
     * carry over between callers.
     */
    public static HeartBeatGenerator getInstance() {
        if (instance == null) {
            instance = new HeartBeatGenerator();
        }
        return instance;
    }

    private void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Applies the same transitions as the NORMAL branch of handleEvent.
     */
    private void adjustInterval(int event) {
        switch (event) {
            case Event.FIRST:
                this.interval = Math.min(this.interval + 60000, 420000L);
                setState(State.NORMAL);
                return;
            case Event.SECOND:
            case Event.THIRD:
                this.failCount++;
                if (this.failCount >= 2) {
                    this.interval = Math.max(this.interval - 60000, 240000L);
                    setState(State.DOWN);
                    return;
                }
                return;
            case Event.FOURTH:
                this.interval = 240000L;
                setState(State.NORMAL);
                return;
            default:
                return;
        }
    }

    /**
     * Applies the same transitions as the DOWN branch of handleEvent.
     */
    private void adjustIntervalOnFailure(int event) {
        switch (event) {
            case Event.FIRST:
                setState(State.DOWN);
                return;
            case Event.SECOND:
            case Event.THIRD:
                this.interval = Math.max(this.interval - 60000, 240000L);
                this.failCount++;
                if (this.failCount >= 2) {
                    this.interval = 240000L;
                    setState(State.IDLE);
                    return;
                }
                return;
            case Event.FOURTH:
                this.interval = 240000L;
                setState(State.NORMAL);
                return;
            default:
                return;
        }
    }

    /**
     * Applies the same transitions as the IDLE branch of handleEvent.
     */
    private void resetState(int event) {
        switch (event) {
            case Event.FIRST:
            case Event.FOURTH:
                this.interval = 240000L;
                setState(State.NORMAL);
                return;
            case Event.SECOND:
            case Event.THIRD:
                setState(State.IDLE);
                return;
            default:
                return;
        }
    }

    /**
     * Because failCount is cleared here, even a move back into the same state restarts the count
     * of SECOND and THIRD events. NORMAL on FIRST is one such move.
     */
    private void setState(int state) {
        this.state = state;
        this.failCount = 0L;
    }

    // Moves between the states of State according to the given Event and adapts the interval
    public final void handleEvent(int event) {
        switch (this.state) {
            case State.NORMAL:
                switch (event) {
                    // FIRST adds a minute up to the ceiling, giving 240000, 300000, 360000, then
                    // 420000, where it stays.
                    case Event.FIRST:
                        this.interval = Math.min(this.interval + 60000, 420000L);
                        setState(State.NORMAL);
                        return;
                    case Event.SECOND:
                    case Event.THIRD:
                        // The first such event is only counted. The second, for example at 360000,
                        // lowers the interval to 300000 and moves to DOWN.
                        this.failCount++;
                        if (this.failCount >= 2) {
                            this.interval = Math.max(this.interval - 60000, 240000L);
                            setState(State.DOWN);
                            return;
                        }
                        return;
                    // FOURTH sets the interval back to the 240000 floor and the state to NORMAL,
                    // from both NORMAL and DOWN.
                    case Event.FOURTH:
                        this.interval = 240000L;
                        setState(State.NORMAL);
                        return;
                    default:
                        return;
                }
            case State.DOWN:
                switch (event) {
                    // FIRST keeps the state at DOWN but clears failCount, so a failure counted
                    // earlier no longer leads toward IDLE.
                    case Event.FIRST:
                        setState(State.DOWN);
                        return;
                    case Event.SECOND:
                    case Event.THIRD:
                        // Each event lowers the interval by a minute before it is counted. From
                        // 360000, the first event gives 300000, and the second gives 240000 and
                        // moves to IDLE.
                        this.interval = Math.max(this.interval - 60000, 240000L);
                        this.failCount++;
                        if (this.failCount >= 2) {
                            this.interval = 240000L;
                            setState(State.IDLE);
                            return;
                        }
                        return;
                    case Event.FOURTH:
                        this.interval = 240000L;
                        setState(State.NORMAL);
                        return;
                    default:
                        return;
                }
            // In IDLE, failures leave the interval unchanged. Only FIRST or FOURTH leave IDLE,
            // returning to NORMAL at the floor.
            case State.IDLE:
                switch (event) {
                    case Event.FIRST:
                    case Event.FOURTH:
                        this.interval = 240000L;
                        setState(State.NORMAL);
                        return;
                    case Event.SECOND:
                    case Event.THIRD:
                        setState(State.IDLE);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // A configured interval (in seconds) overrides the adaptive one; one hour while inactive
    public final long getInterval() {
        long interval = this.interval;
        // A positive configured value is in seconds: 300 becomes 300000 ms and replaces the
        // adaptive period.
        if (SdkConfig.heartbeatInterval > 0) {
            interval = SdkConfig.heartbeatInterval * 1000;
        }
        // Each of these three checks returns one hour, even over a configured value. The computed
        // interval is returned only when the core is active and online and the connection is
        // connected.
        if (!CoreState.active) {
            return 3600000L;
        }
        if (!CoreState.online) {
            return 3600000L;
        }
        if (!Connections.Manager.getInstance().connection.connected) {
            return 3600000L;
        }
        return interval;
    }

    /**
     * Integer codes stored in the state field and compared in handleEvent.
     */
    static final class State {
        public static final int DOWN = 2;
        public static final int IDLE = 3;
        public static final int NORMAL = 1;
        private static final int[] VALUES = {NORMAL, DOWN, IDLE};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Event codes passed to handleEvent. Their effect depends on the current state.
     */
    public static final class Event {
        public static final int FIRST = 1;
        public static final int FOURTH = 4;
        public static final int SECOND = 2;
        public static final int THIRD = 3;
        private static final int[] VALUES = {FIRST, SECOND, THIRD, FOURTH};

        public static int[] values() {
            return VALUES.clone();
        }
    }
}
