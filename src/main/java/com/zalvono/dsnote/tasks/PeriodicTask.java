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
     * Does nothing without a task. Calling execute again starts a new Timer and cancels the
     * previous one once the task is scheduled; abort cancels the current one.
     */
    public void execute() {
        if (mTimerTask == null) {
            return;
        }

        Timer timer = new Timer();
        // A period of zero or less makes Timer.schedule throw IllegalArgumentException.
        try {
            timer.schedule(mTimerTask, mDelay, mPeriod);
        } catch (RuntimeException e) {
            timer.cancel();
            throw e;
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = timer;
    }

    public void abort() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

}
