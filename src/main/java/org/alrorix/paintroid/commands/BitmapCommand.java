/*
 * Draws a stored bitmap, scaled into a stored rectangle, each time the command runs.
 */
package org.alrorix.paintroid.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.alrorix.paintroid.ui.DrawingSurface;

/**
 * Places a bitmap (e.g. the painting being edited) into the given rectangle of the drawing.
 */
public class BitmapCommand implements Command {

	private final Bitmap mBitmap;
	private final RectF mRectF;

	public BitmapCommand(Bitmap bitmap, RectF rectF) {
		mBitmap = bitmap;
		// The rectangle is copied, so later changes to the caller's RectF do not move the image;
		// the bitmap itself is shared.
		mRectF = new RectF(rectF);
	}

	@Override
	public void run(Canvas canvas, DrawingSurface drawingSurface) {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, null, mRectF, null);
		}
	}

	public RectF getRectF() {
		return mRectF;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
