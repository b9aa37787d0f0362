/*
 * Contract for a replayable drawing step: it receives the target canvas and the surface running
 * it.
 */
package org.alrorix.paintroid.commands;

import android.graphics.Canvas;

import org.alrorix.paintroid.ui.DrawingSurface;

/**
 * One drawing step. DrawingSurface runs each queued command once onto its working bitmap; the
 * same command is run again whenever the CommandManager rewinds (new bitmap, undo).
 */
public interface Command {

	void run(Canvas canvas, DrawingSurface drawingSurface);
}
