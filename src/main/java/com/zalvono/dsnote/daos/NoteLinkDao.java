package com.zalvono.dsnote.daos;

import android.content.Context;
import android.net.Uri;

import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;

import java.util.List;

public class NoteLinkDao {
	public final static String SCHEME = "notestation";
	public final static String LOCAL = "local";
	public final static String REMOTE = "remote";
	public final static String SELF = "self";
	public final static String SMART = "smart";

	private final Uri uri;
	private final boolean isLocal;
	private final String permFrom;
	private final String notebookId;
	private final String noteId;
	private boolean isSmartNotebook;

	public Uri getUri() {
		return uri;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public boolean isRemote() {
		return !isLocal;
	}

	public String getPermFrom() {
		return permFrom;
	}

	public String getNotebookId() {
		return notebookId;
	}

	/**
	 * The result is worked out from permFrom with a case-insensitive check and does not read the
	 * isSmartNotebook field.
	 */
	public boolean isSmartNotebook() {
		return permFrom.equalsIgnoreCase(SMART);
	}

	public String getNoteId() {
		return noteId;
	}

	/**
	 * Throws IllegalArgumentException when the scheme is not notestation; the check ignores case.
	 */
	public static NoteLinkDao createNoteLinkDao(Context context, Uri uri) {
		String scheme = uri.getScheme();
		if (!scheme.equalsIgnoreCase(SCHEME)) {
			throw new IllegalArgumentException("invalid internal note link, scheme = " + scheme);
		}

		// Any host other than local, compared without case, is treated as remote.
		boolean isLocal = uri.getHost().equalsIgnoreCase(LOCAL);
		List<String> pathSegments = uri.getPathSegments();
		String permFrom = pathSegments.get(0);
		boolean isSmartNotebook = permFrom.equalsIgnoreCase(SMART);
		if (isLocal) {
			String notebookId;
			String noteId;
			if (isSmartNotebook) {
				notebookId = pathSegments.get(1);
				noteId = pathSegments.get(2);
			} else {
				noteId = pathSegments.get(1);
				notebookId = NoteUtils.getNoteParentId(context, noteId);
			}
			// Links with the local host report isLocal().
			return new NoteLinkDao(uri, true, permFrom, notebookId, noteId);
		} else {
			String notebookId;
			String noteId;
			if (isSmartNotebook) {
				String remoteNotebookId = pathSegments.get(1);
				String remoteNoteId = pathSegments.get(2);
				// Remote smart links hold server IDs, so both IDs are mapped to local ones before
				// they are stored.
				notebookId = Utils.getSmartNotebookId(context, remoteNotebookId);
				noteId = Utils.getNoteId(context, remoteNoteId);
			} else {
				String remoteNoteId = pathSegments.get(1);
				noteId = Utils.getNoteId(context, remoteNoteId);
				notebookId = NoteUtils.getNoteParentId(context, noteId);
			}

			return new NoteLinkDao(uri, false, permFrom, notebookId, noteId);
		}
	}

	public static NoteLinkDao createNoteLinkDao(boolean isSmartNotebook, String notebookId, String noteId) {
		String urlString;
		String permFrom;
		if (isSmartNotebook) {
			urlString = SCHEME + "://" + LOCAL + "/" + SMART + "/" + notebookId + "/" + noteId;
			permFrom = SMART;
		} else {
			urlString = SCHEME + "://" + LOCAL + "/" + SELF + "/" + noteId;
			permFrom = SELF;
		}

		return new NoteLinkDao(Uri.parse(urlString), true, permFrom, notebookId, noteId);
	}

	private NoteLinkDao(Uri uri, boolean isLocal, String permFrom, String notebookId, String noteId) {
		this.uri = uri;
		this.isLocal = isLocal;
		this.permFrom = permFrom;
		this.notebookId = notebookId;
		this.noteId = noteId;
	}
}
