/*
 * Lists the request types that Operation.newOperation maps to operation classes. Each constant
 * converts to its name and back through fromName, and any unrecognized name becomes UNKNOWN, so
 * renaming a constant makes its old name parse as UNKNOWN.
 */
package com.zalvono.dsnote.callables.operations;

public enum RequestEnum {
    UNKNOWN,
    NOTEBOOK_CREATE,
    NOTEBOOK_RENAME,
    NOTEBOOK_DELETE,
    NOTEBOOK_ADD_TO_STACK,
    NOTEBOOK_REMOVE_FROM_STACK,
    NOTE_CREATE,
    NOTE_EDIT,
    NOTE_COPY,
    NOTE_MOVE,
    NOTE_SAVE,
    NOTE_EDIT_TAG,
    NOTE_MOVE_TO_TRASH,
    NOTE_DELETE,
    NOTE_RESTORE,
    ATTACHMENT_CREATE,
    ATTACHMENT_MODIFY,
    ATTACHMENT_DELETE,

    // joined operation
    JOINED_EXIT,

    // shortcut operations
    SHORTCUT_CREATE,
    SHORTCUT_DELETE,

    // tag operations
    TAG_RENAME,
    TAG_DELETE,

    // Todo operations
    TODO_CREATE,
    TODO_SET,
    TODO_DELETE,

    // Smart operations
    SMART_CREATE,
    SMART_SET,
    SMART_DELETE;

    public static RequestEnum fromName(String name) {
        try {
            // valueOf throws for a null or unknown name; both cases are caught and mapped to
            // UNKNOWN instead of propagating.
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // Keeps toString equal to the constant's name, so fromName(x.toString()) returns x.
        return name();
    }
}
