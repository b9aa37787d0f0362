/*
 * Runs a Runnable over and over on a dedicated HandlerThread, steered by START, LOOP and STOP
 * messages. start posts START; internalStart sets the running flag and posts the first LOOP, and
 * each LOOP runs the runnable and posts another, so runs follow back to back on the worker. STOP
 * clears the flag and quits the looper, ending the chain. Every internal method executes on the
 * worker thread in message order.
 */
package org.alrorix.paintroid.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawingSurfaceThread {
	private static final String TAG = "DrawingSurfaceThread";

	private Runnable mThreadRunnable;
	/**
	 * Stops a second START from opening a parallel LOOP chain.
	 */
	private final AtomicBoolean mRunning = new AtomicBoolean(false);

	private final HandlerThread mHandlerThread;
	private final MyHandler mHandler;

	public DrawingSurfaceThread(Runnable runnable) {
		mThreadRunnable = runnable;
		mHandlerThread = new HandlerThread(TAG + "-worker");
		// The thread must run before getLooper can return its looper.
		mHandlerThread.start();
		mHandler = new MyHandler(this, mHandlerThread.getLooper());
	}

	private void internalRun() {
		mThreadRunnable.run();

		// Re-posting keeps the loop going while the handler queue keeps runs from overlapping.
		Message msg = Message.obtain();
		msg.what = MyHandler.LOOP;
		mHandler.sendMessage(msg);
	}

	public synchronized void start() {
		Log.d(TAG, "DrawingSurfaceThread.start");

		Message msg = Message.obtain();
		msg.what = MyHandler.START;
		mHandler.sendMessage(msg);
	}

	private void internalStart() {
		// A repeated START is logged and dropped.
		if (mRunning.get()) {
			Log.d(TAG, "DrawingSurfaceThread is already started");
			return;
		}

		mRunning.set(true);

		Message msg = Message.obtain();
		msg.what = MyHandler.LOOP;
		mHandler.sendMessage(msg);
	}

	public void stop() {
		Message msg = Message.obtain();
		msg.what = MyHandler.STOP;
		mHandler.sendMessage(msg);
	}

	private void internalStop() {
		Log.d(TAG, "DrawingSurfaceThread.stop");
		mRunning.set(false);
		// Pending LOOP messages are dropped, and messages sent after quit are not delivered, so
		// this object cannot run again.
		mHandlerThread.quit();
	}

	/**
	 * The new runnable takes effect at the next LOOP.
	 */
	public synchronized void setRunnable(Runnable runnable) {
		mThreadRunnable = runnable;
	}

	public static class MyHandler extends Handler {
		public static final int START = 0;
		public static final int LOOP = 1;
		public static final int STOP = 2;

		/**
		 * Held weakly so the handler does not keep the thread object reachable.
		 */
		private final WeakReference<DrawingSurfaceThread> mDrawingSurfaceThread;

		public MyHandler(DrawingSurfaceThread drawingSurfaceThread, Looper looper) {
			super(looper);
			mDrawingSurfaceThread = new WeakReference<>(drawingSurfaceThread);
		}

		@Override
		public void handleMessage(Message msg) {
			DrawingSurfaceThread drawingSurfaceThread = mDrawingSurfaceThread.get();
			// Once the thread object is collected, incoming messages are ignored.
			if (drawingSurfaceThread == null) {
				return;
			}

			switch (msg.what) {
			case START:
				drawingSurfaceThread.internalStart();
				break;
			case LOOP:
				drawingSurfaceThread.internalRun();
				break;
			case STOP:
				drawingSurfaceThread.internalStop();
				break;
			}
		}
	}
}
