/*
 * Replays one stroke by drawing its stored path with its stored paint; getPath returns that stored
 * copy.
 */
package org.alrorix.paintroid.commands;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.alrorix.paintroid.ui.DrawingSurface;

/**
 * A finished stroke: its own copies of the path and the paint, so later tool changes do not alter
 * it.
 */
public class PathCommand implements Command {

	private final Paint mPaint;
	private final Path mPath;

	public PathCommand(Paint paint, Path path) {
		mPaint = new Paint(paint);
		mPath = new Path(path);
	}

	@Override
	public void run(Canvas canvas, DrawingSurface drawingSurface) {
		// Draws the same stroke on every replay, so undo and redraw reproduce it exactly.
		canvas.drawPath(mPath, mPaint);
	}

	public Path getPath() {
		return mPath;
	}
}
