/*
 * Pairs a local note id with a remote one and keeps noteId null whenever it equals the remote id.
 * getNoteId then falls back to the remote id, and both getters return an empty string instead of
 * null.
 */
package com.zalvono.dsnote.models;

public class NoteIdInfo {

    private String noteId;
    private String remoteNoteId;

    public NoteIdInfo(String noteId, String remoteNoteId) {
        this.noteId = noteId;
        this.remoteNoteId = remoteNoteId;
        reduceUsage();
    }

    public String getNoteId() {
        String result = noteId;
        if (result == null && remoteNoteId != null)
            result = remoteNoteId;

        if (result == null)
            return "";
        return result;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
        reduceUsage();
    }

    public String getRemoteNoteId() {
        if (remoteNoteId == null)
            return "";
        return remoteNoteId;
    }

    public void setRemoteNoteId(String remoteNoteId) {
        this.remoteNoteId = remoteNoteId;
        reduceUsage();
    }

    private void reduceUsage() {
        // Runs after the constructor and after each setter. Example: ids "abc" and "abc" leave
        // noteId null, and getNoteId still returns "abc".
        if (remoteNoteId != null && remoteNoteId.equals(noteId)) {
            noteId = null;
        }
    }
}
