package androidx.core.app;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.IBinder;

/**
 * The job engine of JobIntentService (API 26 and newer) that survives the platform's
 * SecurityException / IllegalArgumentException when a job's work is dequeued or completed after the
 * job was stopped: the work is then treated as gone instead of crashing the service. It sits in
 * androidx.core.app to reach JobIntentService's package-private members.
 */
class SynoSafeJobServiceEngineImpl extends JobServiceEngine
        implements JobIntentService.CompatJobEngine {
    final JobIntentService mService;
    final Object mLock = new Object();
    JobParameters mParams;

    final class WrapperWorkItem implements JobIntentService.GenericWorkItem {
        final JobWorkItem mJobWork;

        WrapperWorkItem(JobWorkItem jobWork) {
            mJobWork = jobWork;
        }

        @Override
        public Intent getIntent() {
            return mJobWork.getIntent();
        }

        @Override
        public void complete() {
            synchronized (mLock) {
                if (mParams != null) {
                    try {
                        mParams.completeWork(mJobWork);
                    } catch (SecurityException | IllegalArgumentException e) {
                        // The job is already gone; there is nothing left to complete.
                    }
                }
            }
        }
    }

    SynoSafeJobServiceEngineImpl(JobIntentService service) {
        super(service);
        mService = service;
    }

    @Override
    public IBinder compatGetBinder() {
        return getBinder();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        mParams = params;
        // Process the work on the service's own thread.
        mService.ensureProcessorRunningLocked(false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        boolean result = mService.doStopCurrentWork();
        synchronized (mLock) {
            // Once stopped, no more work is dequeued or completed through these params.
            mParams = null;
        }
        return result;
    }

    @Override
    public JobIntentService.GenericWorkItem dequeueWork() {
        JobWorkItem work;
        synchronized (mLock) {
            if (mParams == null) {
                return null;
            }
            try {
                work = mParams.dequeueWork();
            } catch (SecurityException e) {
                return null;
            }
        }
        if (work != null) {
            work.getIntent().setExtrasClassLoader(mService.getClassLoader());
            return new WrapperWorkItem(work);
        }
        return null;
    }
}
