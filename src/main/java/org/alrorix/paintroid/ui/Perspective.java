/*
 * Holds one process-wide view transform; setInstance swaps in another, such as a deserialized
 * copy, whose surface reference is transient and so not serialized.
 */
package org.alrorix.paintroid.ui;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.Serializable;

/**
 * Where the drawing sits on the screen: a scale and a translation, applied to the surface canvas
 * before drawing and undone when touch points are turned into drawing coordinates. Reset puts the
 * drawing's top-left corner at the surface's top-left at 1:1.
 */
public class Perspective implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Perspective sInstance;

	private float mScale = 1f;
	private float mTranslationX;
	private float mTranslationY;
	private transient DrawingSurface mDrawingSurface;

	public static synchronized Perspective getInstance() {
		if (sInstance == null) {
			sInstance = new Perspective();
		}
		return sInstance;
	}

	public static synchronized void setInstance(Perspective perspective) {
		sInstance = perspective;
	}

	public synchronized void setDrawingSurface(DrawingSurface drawingSurface) {
		mDrawingSurface = drawingSurface;
	}

	public synchronized void resetScaleAndTranslation(DrawingSurface drawingSurface) {
		mDrawingSurface = drawingSurface;
		// Back to identity, so screen and drawing coordinates coincide.
		mScale = 1f;
		mTranslationX = 0f;
		mTranslationY = 0f;
	}

	public synchronized void applyToCanvas(Canvas canvas) {
		// Scale first, then translate: a drawing point p appears at (p + t) · s on the surface.
		canvas.scale(mScale, mScale);
		canvas.translate(mTranslationX, mTranslationY);
	}

	public synchronized void convertFromScreenToCanvas(PointF point) {
		// Inverts applyToCanvas: with scale 2 and translation 10, screen x 40 gives 40 / 2 − 10 =
		// 10, and (10 + 10) · 2 = 40.
		point.x = point.x / mScale - mTranslationX;
		point.y = point.y / mScale - mTranslationY;
	}
}
