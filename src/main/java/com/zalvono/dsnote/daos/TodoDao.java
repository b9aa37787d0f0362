/*
 * Models a to-do task, or a header row that groups tasks in a sorted list, and turns a task into
 * database column values. Headers come from the createTodoHd family and tasks from createTodo or
 * Builder. The private constructor sets the core fields and leaves comment, star, subTasks and
 * noteTitle at their defaults, while the Builder path leaves isNewAdd and isSelected false.
 * newBuilder copies an instance and rebuilds each sub-task. Equality and hashing depend on type:
 * TYPE_HEADER_NONE compares by identity, due-time and note headers compare by a few fields, and
 * every other type compares by nearly all task fields.
 */
package com.zalvono.dsnote.daos;

import android.content.ContentValues;
import android.text.TextUtils;

import com.zalvono.dsnote.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TodoDao implements Serializable {

    /**
     * Row kinds for the type field. The first five are headers and TYPE_ITEM is a real task; they
     * are plain ints, so callers must pass one of these values.
     */
    public static final int TYPE_HEADER_NEW_TASK = 0;
    public static final int TYPE_HEADER_DUE_TIME = 1;
    public static final int TYPE_HEADER_NONE = 2;
    public static final int TYPE_HEADER_INDEPENDENT =3;
    public static final int TYPE_HEADER_NOTE = 4;
    public static final int TYPE_ITEM = 5;
    private String todoId;
    private String title;
    private long dueTime;
    private boolean isDone;
    private int priority;
    private long reminderOffset;
    private String noteId;
    private String noteTitle;
    private String notebookId;
    private int type = TYPE_ITEM;
    /**
     * Builder and newBuilder do not carry this flag, and toContentValues always writes 0 for it,
     * but it still takes part in equals and hashCode in their last branch.
     */
    private boolean isNewAdd = false;
    private boolean isSelected = false;

    private String comment;
    private boolean star;
    /**
     * Builder and setSubTasks store this list by reference, so it is shared with the caller. Only
     * newBuilder makes a fresh list.
     */
    public List<TodoDao> subTasks;


    public String getTodoId() {
        return todoId;
    }

    public void setTodoId(String todoId) {
        this.todoId = todoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDueTime() {
        return dueTime;
    }

    public void setDueTime(long dueTime) {
        this.dueTime = dueTime;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getReminderOffset() {
        return reminderOffset;
    }

    public void setReminderOffset(long reminderOffset) {
        this.reminderOffset = reminderOffset;
    }

    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public String getNoteTitle() {
        return noteTitle;
    }

    public String getNotebookId() {
        return notebookId;
    }

    public void setNotebookId(String notebookId) {
        this.notebookId = notebookId;
    }

    /**
     * Copies every Builder field by reference. isNewAdd and isSelected are not in Builder, so they
     * keep their false defaults.
     */
    public TodoDao(Builder builder) {
        this.todoId = builder.todoId;
        this.title = builder.title;
        this.dueTime = builder.dueTime;
        this.isDone = builder.isDone;
        this.priority = builder.priority;
        this.reminderOffset = builder.reminderOffset;
        this.noteId = builder.noteId;
        this.noteTitle = builder.noteTitle;
        this.notebookId = builder.notebookId;
        this.type = builder.type;
        this.comment = builder.comment;
        this.star = builder.star;
        this.subTasks = builder.subTasks;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isNewAdd() {
        return isNewAdd;
    }

    public void setNewAdd(boolean newAdd) {
        isNewAdd = newAdd;
    }

    /**
     * Used by the static factories. comment, star, subTasks and noteTitle are left null or false
     * here.
     */
    private TodoDao(String todoId, String title, long dueTime, boolean isDone, int priority, long reminderOffset, String noteId, String notebookId, int type, boolean isNewAdd) {
        this.todoId = todoId;
        this.title = title;
        this.dueTime = dueTime;
        this.isDone = isDone;
        this.priority = priority;
        this.reminderOffset = reminderOffset;
        this.noteId = noteId;
        this.notebookId = notebookId;
        this.type = type;
        this.isNewAdd = isNewAdd;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    /**
     * Maps null to an empty string so callers need no null check. The field itself may still be
     * null, and toContentValues writes it as it is.
     */
    public String getComment() {
        return comment == null ? "" : comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

    public List<TodoDao> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(List<TodoDao> subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * A TYPE_HEADER_NONE header compares by identity in equals, so two headers made here are never
     * equal to each other.
     */
    public static TodoDao createSortByTitleTodoHd() {
        return createTodoHd(TYPE_HEADER_NONE, null);
    }

    public static TodoDao createSortByNewTaskTodoHd(String title) {
        return createTodoHd(TYPE_HEADER_NEW_TASK, title);
    }

    public static TodoDao createSortByDueTimeTodoHd(String title) {
        return createTodoHd(TYPE_HEADER_DUE_TIME, title);
    }

    /**
     * Uses the same TYPE_HEADER_NONE kind as the title and reminder headers. The title is kept but
     * plays no part in equality.
     */
    public static TodoDao createSortByPriorityTodoHd(String title) {
        return createTodoHd(TYPE_HEADER_NONE, title);
    }

    public static TodoDao createSortByReminderTodoHd() {
        return createTodoHd(TYPE_HEADER_NONE, null);
    }

    public static TodoDao createSortByNoteIndependentTodoHd(String title) {
        return createTodoHd(TYPE_HEADER_INDEPENDENT, title, null, null);
    }



    public static TodoDao createSortByNoteTodoHd(String title, String noteId, String notebookId) {
        return createTodoHd(TYPE_HEADER_NOTE, title, noteId, notebookId);
    }

    public static TodoDao createTodoHd(int type, String title) {
        return createTodoHd(type, title, null, null);
    }

    /**
     * Every header factory ends here: a null id, the no-due-time, no-priority and no-reminder
     * values from Common, and isNewAdd false.
     */
    public static TodoDao createTodoHd(int type, String title, String noteId, String notebookId) {
        return new TodoDao(null, title, Common.TODO_NO_DUE_TIME, false, Common.TODO_PRIORITY_NONE, Common.TODO_NO_REMINDER_OFFSET, noteId, notebookId, type, false);
    }

    public static TodoDao createTodo(String todoId, String title, long dueTime, boolean isDone, int priority, long reminderOffset) {
        return new TodoDao(todoId, title, dueTime, isDone, priority, reminderOffset, null, null, TYPE_ITEM, false);
    }

    public static TodoDao createTodo(String todoId, String title, long dueTime, boolean isDone, int priority, long reminderOffset, String noteId, String notebookId) {
        return new TodoDao(todoId, title, dueTime, isDone, priority, reminderOffset, noteId, notebookId, TYPE_ITEM, false);
    }

    /**
     * Rebuilds each sub-task through its own newBuilder, recursively, so changing the copy's list
     * or its sub-tasks leaves this instance's list alone; a null list stays null. The rebuilt
     * sub-tasks come back with isNewAdd and isSelected false, since Builder does not carry them.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.todoId = this.todoId;
        builder.title = this.title;
        builder.dueTime = this.dueTime;
        builder.isDone = this.isDone;
        builder.priority = this.priority;
        builder.reminderOffset = this.reminderOffset;
        builder.noteId = this.noteId;
        builder.noteTitle = this.noteTitle;
        builder.notebookId = this.notebookId;
        builder.type = this.type;
        builder.comment = this.comment;
        builder.star = this.star;
        if (this.subTasks != null) {
            builder.subTasks = new ArrayList<>();
            for (TodoDao todoDao : this.subTasks) {
                builder.subTasks.add(todoDao.newBuilder().build());
            }
        }
        return builder;
    }

    /**
     * An empty or null title is left out, so a row update built from these values leaves the title
     * column untouched. new_add is always 0, and noteTitle, notebookId and type are not written.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("object_id", todoId);
        if(!TextUtils.isEmpty(title)){
            contentValues.put("title", title);
        }
        contentValues.put("due_date", dueTime);
        contentValues.put("done", isDone);
        contentValues.put("priority", priority);
        contentValues.put("reminder_offset", reminderOffset);
        contentValues.put("note_id", noteId);
        contentValues.put("star", star);
        contentValues.put("comment", comment);
        contentValues.put("new_add", 0);
        return contentValues;
    }

    @Override
    public boolean equals(Object o) {
        // Passes this object's own isNewAdd, so for a task, equals only matches one whose
        // isNewAdd is the same.
        return equalsInternal(o, isNewAdd);
    }

    /**
     * Same as equals; it uses this object's own isNewAdd, so two newly added tasks with equal
     * fields count as the same.
     */
    public boolean theSame(TodoDao anotherTodo) {
        return equalsInternal(anotherTodo, isNewAdd);
    }

    /**
     * inNewAdd is compared with another.isNewAdd in place of this object's own flag. Both callers
     * here pass isNewAdd itself.
     */
    private boolean equalsInternal(Object o, boolean inNewAdd) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof TodoDao)) {
            return false;
        }
        TodoDao another = (TodoDao) o;
        // Only this object's type chooses the branch. TYPE_HEADER_NONE falls back to
        // Object.equals, which means identity.
        if (this.type == TYPE_HEADER_NONE) {
            return super.equals(another);
        } else if (this.type == TYPE_HEADER_DUE_TIME) {
            return new EqualsBuilder()
                    .append(this.type, another.type)
                    .append(this.title, another.title)
                    .isEquals();
        } else if (this.type == TYPE_HEADER_NOTE) {
            // Note headers must also share the note and notebook ids, so same-titled headers for
            // different notes stay apart.
            return new EqualsBuilder()
                    .append(this.type, another.type)
                    .append(this.title, another.title)
                    .append(this.noteId, another.noteId)
                    .append(this.notebookId, another.notebookId)
                    .isEquals();
        } else {
            // Used for TYPE_ITEM, TYPE_HEADER_NEW_TASK and TYPE_HEADER_INDEPENDENT. subTasks is
            // compared with List.equals, which calls each sub-task's equals in turn. noteTitle,
            // notebookId and isSelected are not compared.
            return new EqualsBuilder()
                    .append(this.type, another.type)
                    .append(inNewAdd, another.isNewAdd)
                    .append(this.noteId, another.noteId)
                    .append(this.todoId, another.todoId)
                    .append(this.title, another.title)
                    .append(this.dueTime, another.dueTime)
                    .append(this.isDone, another.isDone)
                    .append(this.priority, another.priority)
                    .append(this.reminderOffset, another.reminderOffset)
                    .append(this.star, another.star)
                    .append(this.subTasks, another.subTasks)
                    .append(this.comment, another.comment)
                    .isEquals();
        }

    }

    /**
     * Mirrors equalsInternal branch by branch so that equal objects get equal hashes;
     * TYPE_HEADER_NONE uses the identity hash. Because mutable fields feed the hash, changing them
     * while the object is a hash-set member or map key leaves it under its old hash.
     */
    @Override
    public int hashCode() {
        if (this.type == TYPE_HEADER_NONE) {
            return super.hashCode();
        } else if (this.type == TYPE_HEADER_DUE_TIME) {
            return new HashCodeBuilder()
                    .append(this.type)
                    .append(this.title)
                    .toHashCode();
        } else if (this.type == TYPE_HEADER_NOTE) {
            return new HashCodeBuilder()
                    .append(this.type)
                    .append(this.title)
                    .append(this.noteId)
                    .append(this.notebookId)
                    .toHashCode();
        } else {
            return new HashCodeBuilder()
                    .append(this.type)
                    .append(this.isNewAdd)
                    .append(this.noteId)
                    .append(this.todoId)
                    .append(this.title)
                    .append(this.dueTime)
                    .append(this.isDone)
                    .append(this.priority)
                    .append(this.reminderOffset)
                    .append(this.star)
                    .append(this.subTasks)
                    .append(this.comment)
                    .toHashCode();
        }
    }

    /**
     * Starts from the same no-due-time, no-priority and no-reminder defaults as the header
     * factories, with type TYPE_ITEM, so a task built with only an id and title is a plain item.
     */
    public static class Builder {
        private String todoId;
        private String title;
        private long dueTime = Common.TODO_NO_DUE_TIME;
        private boolean isDone;
        private int priority = Common.TODO_PRIORITY_NONE;
        private long reminderOffset = Common.TODO_NO_REMINDER_OFFSET;
        private String noteId;
        private String noteTitle;
        private String notebookId;
        private String comment;
        private boolean star;
        private List<TodoDao> subTasks;
        private int type = TYPE_ITEM;

        public Builder setTodoId(String todoId) {
            this.todoId = todoId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDueTime(long dueTime) {
            this.dueTime = dueTime;
            return this;
        }

        public Builder setDone(boolean done) {
            isDone = done;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setReminderOffset(long reminderOffset) {
            this.reminderOffset = reminderOffset;
            return this;
        }

        public Builder setNoteId(String noteId) {
            this.noteId = noteId;
            return this;
        }

        public Builder setNoteTitle(String noteTitle) {
            this.noteTitle = noteTitle;
            return this;
        }

        public Builder setNotebookId(String notebookId) {
            this.notebookId = notebookId;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setComment(String comment) {
            // Null and empty strings are kept as given and anything else is trimmed; for example "
            // call back " becomes "call back", and a comment of only spaces becomes "".
            this.comment = TextUtils.isEmpty(comment) ? comment : comment.trim();
            return this;
        }

        public Builder setStar(boolean star) {
            this.star = star;
            return this;
        }

        public Builder setSubTasks(List<TodoDao> subTasks) {
            this.subTasks = subTasks;
            return this;
        }

        public TodoDao build() {
            return new TodoDao(this);
        }
    }
}
