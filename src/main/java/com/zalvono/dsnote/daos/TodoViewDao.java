package com.zalvono.dsnote.daos;

public abstract class TodoViewDao {
        public static final int TYPE_TITLE = 100;
        public static final int TYPE_DIVIDER = 101;
        public static final int TYPE_STAR = 102;
        public static final int TYPE_DUE_TIME = 103;
        public static final int TYPE_PRIORITY = 104;
        public static final int TYPE_REMINDER_OFFSET = 105;
        public static final int TYPE_NOTE = 106;
        public static final int TYPE_ADD_TASK = 107;
        public static final int TYPE_SUB_TASK = 108;
        public static final int TYPE_COMMENT = 109;
        public static final int TYPE_REMOVE = 110;



        public int getType() {
            if (this instanceof TitleDao) {
                return TYPE_TITLE;
            } else if (this instanceof DividerDao) {
                return TYPE_DIVIDER;
            } else if (this instanceof StarDao) {
                return TYPE_STAR;
            } else if (this instanceof DueTimeDao) {
                return TYPE_DUE_TIME;
            } else if (this instanceof PriorityDao) {
                return TYPE_PRIORITY;
            } else if (this instanceof  ReminderOffsetDao) {
                return TYPE_REMINDER_OFFSET;
            } else if (this instanceof NoteTitleDao) {
                return TYPE_NOTE;
            } else if (this instanceof AddTaskDao) {
                return TYPE_ADD_TASK;
            } else if (this instanceof SubTaskDao) {
                return TYPE_SUB_TASK;
            } else if (this instanceof CommentDao) {
                return TYPE_COMMENT;
            } else if (this instanceof RemoveDao) {
                return TYPE_REMOVE;
            } else {
                return TYPE_DIVIDER;
            }
        }

        /**
         * Heading row showing the task title together with its done state.
         */
        public static class TitleDao extends TodoViewDao {

            private boolean done;
            private String title;

            public void setDone(boolean done) {
                this.done = done;
            }

            public boolean isDone() {
                return done;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTitle() {
                return title;
            }

            public TitleDao(boolean done, String title) {
                this.done = done;
                this.title = title;
            }
        }

        /**
         * Has no fields: its class, read through getType, is its whole content.
         */
        public static class DividerDao extends TodoViewDao {
        }

        public static class StarDao extends TodoViewDao {
            private boolean star;

            public void setStar(boolean star) {
                this.star = star;
            }

            public boolean isStar() {
                return star;
            }

            public StarDao(boolean star) {
                this.star = star;
            }
        }

        public static class DueTimeDao extends TodoViewDao {
            private long dueTime;

            public void setDueTime(long dueTime) {
                this.dueTime = dueTime;
            }

            public long getDueTime() {
                return dueTime;
            }

            public DueTimeDao(long dueTime) {
                this.dueTime = dueTime;
            }
        }

        public static class PriorityDao extends TodoViewDao {
            private int priority;

            public void setPriority(int priority) {
                this.priority = priority;
            }

            public int getPriority() {
                return priority;
            }

            public PriorityDao(int priority) {
                this.priority = priority;
            }
        }

        public static class ReminderOffsetDao extends TodoViewDao {
            private long reminderOffset;

            public void setReminderOffset(long reminderOffset) {
                this.reminderOffset = reminderOffset;
            }

            public long getReminderOffset() {
                return reminderOffset;
            }

            public ReminderOffsetDao(long reminderOffset) {
                this.reminderOffset = reminderOffset;
            }
        }
        public static class NoteTitleDao extends TodoViewDao {
            /**
             * The id and title are final, so pointing the row at another note needs a new
             * NoteTitleDao.
             */
            private final String noteId;
            private final String noteTitle;

            public String getNoteId() {
                return noteId;
            }

            public String getTitle() {
                return noteTitle;
            }

            public NoteTitleDao(String id, String title) {
                this.noteId = id;
                this.noteTitle = title;
            }
        }

        /**
         * Carries no data; it exists only to produce TYPE_ADD_TASK.
         */
        public static class AddTaskDao extends TodoViewDao {
        }

        public static class SubTaskDao extends TodoViewDao {
            /**
             * The final id ties the row to one sub-task, while its done state and title can change
             * in place.
             */
            private final String todoId;
            private boolean done;
            private String title;

            public String getTodoId() {
                return todoId;
            }

            public void setDone(boolean done) {
                this.done = done;
            }

            public boolean isDone() {
                return done;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTitle() {
                return title;
            }

            public SubTaskDao(String todoId, boolean done, String title) {
                this.todoId = todoId;
                this.done = done;
                this.title = title;
            }
        }

        public static class CommentDao extends  TodoViewDao {
            private String comment;

            public void setComment(String comment) {
                this.comment = comment;
            }

            public String getComment() {
                return comment;
            }

            public CommentDao(String comment) {
                this.comment = comment;
            }

        }

        /**
         * Carries no data; it exists only to produce TYPE_REMOVE.
         */
        public static class RemoveDao extends TodoViewDao {
        }
    }
