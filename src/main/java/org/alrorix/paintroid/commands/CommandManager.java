/*
 * Keeps an undo list, a redo list and a draw position in one process-wide instance; every instance
 * method is synchronized on it.
 */
package org.alrorix.paintroid.commands;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the drawing's commands in order, and the position of the next one the DrawingSurface has
 * not yet run. reset() rewinds that position, so all commands are drawn again onto a fresh bitmap;
 * undo() drops the last command and rewinds; clear() forgets everything (a new drawing).
 */
public class CommandManager {

	private static CommandManager sInstance;

	private final List<Command> mCommands = new ArrayList<>();
	private final List<Command> mRedoCommands = new ArrayList<>();
	private int mNextCommand;

	private CommandManager() {
	}

	public static synchronized CommandManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CommandManager();
		}
		return sInstance;
	}

	/**
	 * Appends without rewinding, since earlier commands are already drawn; a new command discards
	 * anything undone.
	 */
	public synchronized void commitCommand(Command command) {
		mCommands.add(command);
		mRedoCommands.clear();
	}

	/**
	 * @return the next command not yet drawn, or null when all are drawn.
	 */
	public synchronized Command getNextCommand() {
		if (mNextCommand < mCommands.size()) {
			// E.g. with three commands and position 1, this returns the second command and moves
			// to 2; at position 3 the result is null.
			return mCommands.get(mNextCommand++);
		}
		return null;
	}

	public synchronized void reset() {
		mNextCommand = 0;
	}

	public synchronized void clear() {
		mCommands.clear();
		mRedoCommands.clear();
		mNextCommand = 0;
	}

	public synchronized boolean undo() {
		if (mCommands.isEmpty()) {
			return false;
		}
		mRedoCommands.add(mCommands.remove(mCommands.size() - 1));
		// Rewinds because the removed command's marks are already on the bitmap, so the rest must
		// be replayed onto a fresh one.
		mNextCommand = 0;
		return true;
	}

	public synchronized boolean redo() {
		if (mRedoCommands.isEmpty()) {
			return false;
		}
		// No rewind: the command goes at the end, where getNextCommand reaches it after the ones
		// already drawn.
		mCommands.add(mRedoCommands.remove(mRedoCommands.size() - 1));
		return true;
	}

	public synchronized boolean hasCommands() {
		return !mCommands.isEmpty();
	}
}
