/*
 * Turns down, move and up touch events into a smoothed path, previews it until it is committed,
 * and hands a PathCommand to the CommandManager on up. One process-wide instance holds the brush
 * paint, colour and eraser state.
 */
package org.alrorix.paintroid.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import org.alrorix.paintroid.commands.CommandManager;
import org.alrorix.paintroid.commands.PathCommand;

/**
 * The brush: builds the stroke under the finger (drawn on top of the bitmap by draw()), and on
 * lifting the finger commits it to the CommandManager as a PathCommand. The DrawingSurface calls
 * resetInternalState() after it has run a command, which drops the committed stroke's preview.
 */
public class DrawTool {

	private static DrawTool sInstance;

	private final Context mContext;
	private final Paint mPaint;
	private final Path mPath = new Path();
	private final PointF mPrevious = new PointF();
	/**
	 * True from handleUp until resetInternalState or the next handleDown; meanwhile moves and ups
	 * are ignored and draw() skips the preview, so the stroke is not shown twice.
	 */
	private boolean mCommitted;
	private boolean mMoved;
	/**
	 * The brush colour, kept while the eraser paints white, so turning the eraser off restores it.
	 */
	private int mColor = Color.BLACK;
	private boolean mEraser;

	private DrawTool(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(mColor);
		mPaint.setStrokeWidth(10f);
	}

	public static synchronized DrawTool getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DrawTool(context);
		}
		return sInstance;
	}

	public synchronized void setColor(int color) {
		mColor = color;
		// While erasing, a new colour is only stored.
		if (!mEraser) {
			mPaint.setColor(color);
		}
	}

	public synchronized int getColor() {
		return mColor;
	}

	/**
	 * The eraser paints the surface's background colour, white.
	 */
	public synchronized void setEraser(boolean eraser) {
		mEraser = eraser;
		mPaint.setColor(eraser ? Color.WHITE : mColor);
	}

	public synchronized boolean isEraser() {
		return mEraser;
	}

	public synchronized void setStrokeWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	public synchronized float getStrokeWidth() {
		return mPaint.getStrokeWidth();
	}

	public synchronized void handleDown(PointF coordinate) {
		mPath.reset();
		mCommitted = false;
		mMoved = false;
		mPath.moveTo(coordinate.x, coordinate.y);
		mPrevious.set(coordinate);
	}

	public synchronized void handleMove(PointF coordinate) {
		if (mCommitted) {
			return;
		}
		float midX = (mPrevious.x + coordinate.x) / 2;
		float midY = (mPrevious.y + coordinate.y) / 2;
		// Curves through the midpoints, with each touch point as control point: previous (0,0) and
		// new (10,4) add a curve ending at (5,2); handleUp draws the last half to the finger.
		mPath.quadTo(mPrevious.x, mPrevious.y, midX, midY);
		mPrevious.set(coordinate);
		mMoved = true;
	}

	public synchronized void handleUp(PointF coordinate) {
		if (mCommitted) {
			return;
		}
		if (mMoved) {
			mPath.lineTo(coordinate.x, coordinate.y);
		} else {
			// a tap leaves a dot
			mPath.lineTo(coordinate.x + 0.1f, coordinate.y + 0.1f);
		}
		mCommitted = true;
		// PathCommand copies paint and path, so the reset after the command has run does not
		// change the committed stroke.
		CommandManager.getInstance(mContext).commitCommand(new PathCommand(mPaint, mPath));
	}

	public synchronized void draw(Canvas canvas) {
		if (!mCommitted && !mPath.isEmpty()) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	public synchronized void resetInternalState() {
		// A stroke still being drawn survives; only a committed one is dropped.
		if (mCommitted) {
			mPath.reset();
			mCommitted = false;
		}
	}
}
