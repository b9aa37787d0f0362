package com.zalvono.dsnote.tasks;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a TimerTask on a new Timer after a delay, then at a fixed period.
 */
public class PeriodicTask {
    private TimerTask mTimerTask;

    private long mDelay;

    private long mPeriod;

    private Timer mTimer;

    public PeriodicTask setTimerTask(TimerTask value) {
        mTimerTask = value;
        return this;
    }

    public PeriodicTask setDelay(long value) {
        mDelay = value;
        return this;
    }

    public PeriodicTask setPeriod(long value) {
        mPeriod = value;
        return this;
    }

    /**
     * Does nothing without a task. Calling execute again starts a new Timer, and abort only
     * cancels the latest one.
     */
    public void execute() {
        if (mTimerTask == null) {
            return;
        }

        mTimer = new Timer();
        // A period of zero or less makes Timer.schedule throw IllegalArgumentException.
        mTimer.schedule(mTimerTask, mDelay, mPeriod);
    }

    public void abort() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

}
