/*
 * A SurfaceView that keeps an off-screen working bitmap, replays queued drawing commands into it
 * and paints it to the screen from a background loop. surfaceCreated builds a DrawingSurfaceThread
 * around DrawLoop. surfaceChanged allocates a white bitmap, resets the shared Perspective and the
 * command manager, marks the surface usable and starts the loop, and surfaceDestroyed clears that
 * flag and stops the thread. Each loop pass locks the holder's canvas and calls doDraw. Commands
 * that are run grow mRectF, which getBitmapCopy later uses to crop its copy.
 */
package org.alrorix.paintroid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.alrorix.paintroid.commands.BitmapCommand;
import org.alrorix.paintroid.commands.Command;
import org.alrorix.paintroid.commands.CommandManager;
import org.alrorix.paintroid.commands.PathCommand;
import org.alrorix.paintroid.tools.DrawTool;

@SuppressWarnings("unused")
public class DrawingSurface extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "DrawingSurface";

	private static final String BUNDLE_INSTANCE_STATE = "instanceState";
	protected static final String BUNDLE_PERSPECTIVE = "perspective";

	private final Context mContext;

	/**
	 * Union of the bounds of every path and bitmap command run so far, in working-bitmap
	 * coordinates; it only grows.
	 */
	private RectF mRectF;
	/**
	 * Spans 0,0 to the working bitmap's width and height and is drawn as a white outline frame
	 * behind the bitmap.
	 */
	private Rect mWorkingBitmapRect;
	private Bitmap mWorkingBitmap;
	/**
	 * Bitmap of the most recent BitmapCommand; getBitmapCopy returns a copy of it when mRectF is
	 * empty.
	 */
	private Bitmap mReservedBitmap;
	/**
	 * Bound to the working bitmap by setBitmap, so commands draw into the bitmap rather than onto
	 * the screen.
	 */
	private Canvas mWorkingBitmapCanvas;
	private Paint mFramePaint;
	private DrawTool mTool;

	private DrawingSurfaceThread mDrawingThread;
	/**
	 * True only between surfaceChanged and surfaceDestroyed; it gates command replay and the final
	 * frame draw.
	 */
	private boolean mSurfaceCanBeUsed;


	public DrawingSurface(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public DrawingSurface(Context context, AttributeSet attris) {
		super(context, attris);
		mContext = context;
		init();
	}

	private void init() {
		getHolder().addCallback(this);
		mWorkingBitmapRect = new Rect();
		mRectF = new RectF();
		mWorkingBitmapCanvas = new Canvas();
		mFramePaint = new Paint();
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Style.STROKE);
		mTool = DrawTool.getInstance(mContext);
	}

	/**
	 * The field is not cleared, so later readers rely on isRecycled to skip this bitmap.
	 */
	public synchronized void recycleBitmap() {
		if (mWorkingBitmap != null) {
			mWorkingBitmap.recycle();
		}
	}

	/**
	 * Runs under the instance lock, so setBitmap, clearBitmap and getBitmapCopy cannot swap or
	 * read the bitmap mid-frame.
	 */
	private synchronized void doDraw(Canvas canvas) {
		try {
			if (mWorkingBitmapRect == null || canvas == null || mWorkingBitmap == null
					|| mWorkingBitmapCanvas == null || mWorkingBitmap.isRecycled()) {
				Log.i(TAG, "Drawing surface is not ready for doDraw... skipped");
				return;
			}

			// Applied first so the background, frame, bitmap and tool preview all share one scale
			// and translation.
			Perspective.getInstance().applyToCanvas(canvas);
			canvas.drawColor(Color.WHITE);
			canvas.drawRect(mWorkingBitmapRect, mFramePaint);

			//TODO it could be better to execute commands when adding to the commandmanager.
			for (; mSurfaceCanBeUsed; ) {
				// Drains the queue in this frame; the loop ends when no command is left or the
				// surface flag is cleared.
				Command command = CommandManager.getInstance(mContext).getNextCommand();
				if (command == null) {
					break;
				}

				command.run(mWorkingBitmapCanvas, this);
				canvas.drawBitmap(mWorkingBitmap, 0, 0, null);
				// Tool state is reset after each executed command.
				mTool.resetInternalState();

				if (command instanceof PathCommand) {
					Path drawPath = ((PathCommand) command).getPath();
					RectF pathRect = new RectF();
					drawPath.computeBounds(pathRect, false);
					// Path bounds join the dirty area used when cropping a copy.
					mRectF.union(pathRect);
				} else if (command instanceof BitmapCommand) {
					RectF putPictureRect = ((BitmapCommand) command).getRectF();
					mRectF.union(putPictureRect);
					mReservedBitmap = ((BitmapCommand) command).getBitmap();
				}
			}
			// The tool's preview is drawn onto the screen canvas only, so it is never baked into
			// the working bitmap.
			if ((mWorkingBitmap != null) && !mWorkingBitmap.isRecycled() && mSurfaceCanBeUsed) {
				canvas.drawBitmap(mWorkingBitmap, 0, 0, null);
				mTool.draw(canvas);
			}

		} catch (Exception e) {
			// Any failure is logged and the frame skipped, which keeps the loop thread alive.
			Log.e(TAG, "doDraw", e);
		}
	}

	/**
	 * Renders one frame per run; DrawingSurfaceThread calls it again and again.
	 */
	private class DrawLoop implements Runnable {
		@Override
		public void run() {
			Canvas canvas = null;
			SurfaceHolder surfaceHolder = getHolder();
			// A class-wide lock serialises frames from every DrawLoop instance.
			synchronized (SurfaceHolder.class) {
				try {
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null && mSurfaceCanBeUsed) {
						doDraw(canvas);
					}
				} finally {
					try {
						if (canvas != null) {
							// Posts only a canvas that was actually locked; errors while posting
							// are ignored.
							surfaceHolder.unlockCanvasAndPost(canvas);
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Wraps the view state and the Perspective in one Bundle, read back under the same keys by
		// onRestoreInstanceState.
		Bundle bundle = new Bundle();

		Parcelable parcelable = super.onSaveInstanceState();
		bundle.putParcelable(BUNDLE_INSTANCE_STATE, parcelable);

		Perspective perspective = Perspective.getInstance();
		bundle.putSerializable(BUNDLE_PERSPECTIVE, perspective);

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;

			Perspective perspective = (Perspective) bundle.getSerializable(BUNDLE_PERSPECTIVE);
			// The restored Perspective replaces the shared singleton before the view state is
			// restored.
			Perspective.setInstance(perspective);

			Parcelable superState = bundle.getParcelable(BUNDLE_INSTANCE_STATE);
			super.onRestoreInstanceState(superState);
		} else {
			// Non-Bundle state is passed to the superclass unchanged.
			super.onRestoreInstanceState(state);
		}
	}

	public synchronized void setBitmap(Bitmap bitmap) {
		// The old bitmap is recycled first; a null argument only recycles it and leaves the field
		// pointing at it.
		if (mWorkingBitmap != null && !mWorkingBitmap.isRecycled()) {
			mWorkingBitmap.recycle();
		}

		if (bitmap != null) {
			mWorkingBitmap = bitmap;
			mWorkingBitmapCanvas.setBitmap(bitmap);
			// Keeps the frame rectangle in step with the new bitmap size.
			mWorkingBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	public synchronized void clearBitmap(int color) {
		if (mWorkingBitmap != null) {
			mWorkingBitmap.eraseColor(color);
		}
	}

	/**
	 * Returns a cropped copy of the drawn area, else a copy of the last placed picture, else null.
	 */
	public Bitmap getBitmapCopy() {
		synchronized (this) {
			if (mWorkingBitmap != null && !mWorkingBitmap.isRecycled()) {
				// Crops around the drawn area with a 40 px margin. For example, with bounds 100,50
				// to 300,150, the crop starts at 60,10 and is min(280, width - 60) by min(180, height - 10).
				if (!mRectF.isEmpty()) {
					//custom function to get points of the dirty rectangle:
					float x = Math.max(mRectF.left - 40, 0); //avoid leaving the drawing surface
					float y = Math.max(mRectF.top - 40, 0);
					Log.e(TAG, "x: " + x + ", y: " + y);
					//need width and height for function createBitmap:
					float width = Math.min((mRectF.right - mRectF.left) + 80, mWorkingBitmap.getWidth() - x);
					float height = Math.min((mRectF.bottom - mRectF.top) + 80, mWorkingBitmap.getHeight() - y);
					Log.e(TAG, "width: " + width + ", height: " + height);
					try {
						// An invalid region, such as zero width, throws here and falls through to
						// the reserved bitmap.
						return Bitmap.createBitmap(mWorkingBitmap, (int) x, (int) y, (int) width, (int) height);
					} catch (IllegalArgumentException exception) {
						Log.e(TAG, "getBitmapCopy: ", exception);
					}
				}
				if (mReservedBitmap != null) {
					return Bitmap.createBitmap(mReservedBitmap);
				}
			}
			return null;
		}
	}

	public synchronized boolean isDrawingSurfaceBitmapValid() {
		return (mWorkingBitmap != null && !mWorkingBitmap.isRecycled() && mSurfaceCanBeUsed);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is created here but started only in surfaceChanged, once a bitmap exists.
		mDrawingThread = new DrawingSurfaceThread(new DrawLoop());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e(TAG, "init new bitmap with: w: " + width + " h:" + height);
		// The new bitmap never shrinks below the old one: an old 1080x1920 bitmap and a 1080x1200
		// surface give 1080x1920. The old pixels are not copied; setBitmap recycles them.
		if (mWorkingBitmap != null) {
			int tmpWidth = mWorkingBitmap.getWidth();
			int tmpHeight = mWorkingBitmap.getHeight();
			if (tmpWidth > width) {
				width = tmpWidth;
			}

			if (tmpHeight > height) {
				height = tmpHeight;
			}
		}
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		setBitmap(bitmap);

		Perspective perspective = Perspective.getInstance();
		// Scale and translation are reset to suit the new size.
		perspective.resetScaleAndTranslation(this);

		mSurfaceCanBeUsed = true;
		perspective.setDrawingSurface(this);
		// The command manager is reset so replay starts from the new blank bitmap.
		CommandManager.getInstance(mContext).reset();

		if (mWorkingBitmap != null && mDrawingThread != null) {
			// Runs on every surface change; a start while the loop is already running is ignored
			// by internalStart.
			mDrawingThread.start();
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so a doDraw in progress stops replaying commands.
		mSurfaceCanBeUsed = false;

		if (mDrawingThread != null) {
			mDrawingThread.stop();
		}
	}

	public int getPixel(PointF coordinate) {
		try {
			if (mWorkingBitmap != null && !mWorkingBitmap.isRecycled()) {
				// Coordinates are truncated toward zero; a point outside the bitmap, or a missing
				// bitmap, yields 0.
				return mWorkingBitmap.getPixel((int) coordinate.x, (int) coordinate.y);
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "getBitmapColor coordinate out of bounds");
			return 0;
		}
		return 0;
	}

	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		if (mWorkingBitmap != null && !mWorkingBitmap.isRecycled()) {
			// Does nothing without a usable bitmap; range errors from Bitmap.getPixels reach the
			// caller.
			mWorkingBitmap.getPixels(pixels, offset, stride, x, y, width, height);
		}
	}

	public int getBitmapWidth() {
		// -1 signals that no bitmap has been set yet.
		if (mWorkingBitmap == null) {
			return -1;
		}
		return mWorkingBitmap.getWidth();
	}

	public int getBitmapHeight() {
		if (mWorkingBitmap == null) {
			return -1;
		}
		return mWorkingBitmap.getHeight();
	}
}
