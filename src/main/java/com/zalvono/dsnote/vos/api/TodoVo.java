package com.zalvono.dsnote.vos.api;

public class TodoVo extends BasicVo{
    public static class TodoDataVo {
        private String object_id;
        private String title;
        /**
         * Primitive fields read as false or 0 when never assigned, so an absent value cannot be
         * told apart from a real zero.
         */
        private boolean done;
        private long due_date;
        private int priority;
        private long reminder_offset;
        private String note_id;
        private String comment;
        private String parent_id;
        private boolean star;

        public String getObjectId() { return object_id; }
        public String getTitle() { return title; }
        public boolean isDone() { return done; }
        public long getDueDate() { return due_date; }
        public int getPriority() { return priority; }
        public long getReminderOffset() { return reminder_offset; }
        public String getNoteId() { return note_id; }
        public String getComment() { return comment; }
        public String getParentId() { return parent_id; }
        public boolean isStar() { return star; }
    }

    private TodoDataVo data;

    public TodoDataVo getData() { return data; }
}
