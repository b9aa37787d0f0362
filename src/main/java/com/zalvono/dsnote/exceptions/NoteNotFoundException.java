/*
 * An unchecked exception whose message embeds the note id that was not found.
 */
package com.zalvono.dsnote.exceptions;

public class NoteNotFoundException extends RuntimeException {

    public NoteNotFoundException(String noteId) {
        super("Note id : " + noteId + " not found");
    }
}
