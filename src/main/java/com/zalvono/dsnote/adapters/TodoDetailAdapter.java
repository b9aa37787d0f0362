package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeActionLayout;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SynoSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.daos.TodoViewDao;
import com.zalvono.dsnote.daos.TodoViewDao.AddTaskDao;
import com.zalvono.dsnote.daos.TodoViewDao.CommentDao;
import com.zalvono.dsnote.daos.TodoViewDao.DividerDao;
import com.zalvono.dsnote.daos.TodoViewDao.DueTimeDao;
import com.zalvono.dsnote.daos.TodoViewDao.NoteTitleDao;
import com.zalvono.dsnote.daos.TodoViewDao.PriorityDao;
import com.zalvono.dsnote.daos.TodoViewDao.ReminderOffsetDao;
import com.zalvono.dsnote.daos.TodoViewDao.RemoveDao;
import com.zalvono.dsnote.daos.TodoViewDao.StarDao;
import com.zalvono.dsnote.daos.TodoViewDao.SubTaskDao;
import com.zalvono.dsnote.daos.TodoViewDao.TitleDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.fragments.TodoReminderDialogFragment;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.views.TwoRowItem;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SwipeableItemAdapter so the swipe library asks this adapter which rows react to a
 * swipe and what to do when a swipe ends.
 */
public class TodoDetailAdapter extends RecyclerView.Adapter<TodoDetailAdapter.ViewHolder>
                               implements SwipeableItemAdapter<TodoDetailAdapter.ViewHolder> {

    /**
     * Used only to name the Callbacks interface in the constructor's exception message.
     */
    private static final String TAG = TodoDetailAdapter.class.getSimpleName();

    /**
     * The fragment passed to the constructor, which receives every user edit made in the rows.
     */
    private final @NonNull Callbacks mCallbacks;
    /**
     * The fragment's activity; the dialog code casts it to AppCompatActivity to reach its fragment
     * manager.
     */
    private final @NonNull Context mContext;
    /**
     * Checked once in the constructor; when false, setTodoViews adds no star, add-subtask, subtask
     * or comment rows.
     */
    private final boolean mSupportTodoVersion2;

    /**
     * Row models in display order; an adapter position is an index into this list.
     */
    private List<TodoViewDao> mTodoViews;

    /**
     * Cached row models, filled in onBindViewHolder (mCommentDao also in setTodoViews); until a
     * row of that type has been bound, the matching setter or dialog does nothing.
     */
    private TitleDao mTitleDao = null;
    private StarDao mStartDao = null;
    private DueTimeDao mDueTimeDao = null;
    private PriorityDao mPriorityDao = null;
    private ReminderOffsetDao mReminderOffsetDao = null;
    private CommentDao mCommentDao = null;

    /**
     * Becomes true once a note row has been added and is never cleared here; ReminderOffsetHolder
     * uses it to pick its background.
     */
    private boolean hasNoteId;
    /**
     * Half-open range of subtask rows. With version 2 and no note row, the rows are title 0,
     * divider 1, star 2, due 3, priority 4, reminder 5, divider 6 and add-task 7, so three
     * subtasks give from=8 and to=11. No subtasks give from=to=8, and without version 2 both stay
     * -1.
     */
    private int mSubTaskFromIndex = -1, mSubTaskToIndex = -1;
    /**
     * Adapter position of the one subtask row kept swiped open, or -1 when none is open.
     */
    private int mCurrentSwipePosition = -1;

    /**
     * Throws ClassCastException unless the fragment implements Callbacks; requireActivity also
     * throws if the fragment is not attached yet.
     */
    public TodoDetailAdapter(Fragment fragment) {
        if (fragment instanceof Callbacks) {
            mCallbacks = (Callbacks) fragment;
        } else {
            throw new ClassCastException(fragment.toString() + " must implement " + TAG + ".Callbacks");
        }
        mContext = fragment.requireActivity();
        // Asks NetUtils whether version 2 of the to-do API is supported.
        mSupportTodoVersion2 = NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2);
        mTodoViews = new ArrayList<>();
        // Stable ids come from getItemId, so RecyclerView can match rows across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    public void setTodoViews(TodoDao todo) {
        setTodoViews(todo, true);
    }

    /**
     * Rebuilds the whole row list from the to-do. The order of the appends matters, because the
     * subtask range is recorded as list indices while rows are being added. A null to-do leaves
     * the current rows as they are.
     */
    public void setTodoViews(TodoDao todo, boolean needShowNote) {
        if (todo == null) {
            return;
        }
        if (mTodoViews == null) {
            mTodoViews = new ArrayList<>();
        }
        // Rows are rebuilt from scratch, so any old subtask range or swipe position no longer
        // matches the list.
        mTodoViews.clear();

        boolean isDone = todo.isDone();
        String title = todo.getTitle();
        TitleDao titleDao = new TitleDao(isDone, title);
        mTodoViews.add(titleDao);
        mTodoViews.add(new DividerDao());

        if (mSupportTodoVersion2) {
            boolean isStar = todo.isStar();
            StarDao starDao = new StarDao(isStar);
            mTodoViews.add(starDao);
        }

        long dueTime = todo.getDueTime();
        DueTimeDao dueTimeDao = new DueTimeDao(dueTime);
        mTodoViews.add(dueTimeDao);

        int priority = todo.getPriority();
        PriorityDao priorityDao = new PriorityDao(priority);
        mTodoViews.add(priorityDao);

        long reminderOffset = todo.getReminderOffset();
        ReminderOffsetDao reminderOffsetDao = new ReminderOffsetDao(reminderOffset);
        mTodoViews.add(reminderOffsetDao);

        // The note row is added only when it is requested and the to-do has a non-empty note id.
        if (needShowNote) {
            String noteId = todo.getNoteId();
            String noteTitle = todo.getNoteTitle();
            if (!TextUtils.isEmpty(noteId)) {
                NoteTitleDao noteTitleDao = new NoteTitleDao(noteId, noteTitle);
                mTodoViews.add(noteTitleDao);
                hasNoteId = true;
            }
        }

        mTodoViews.add(new DividerDao());

        if (mSupportTodoVersion2) {
            // add new subtask
            mTodoViews.add(new AddTaskDao());

            // subtask
            List<TodoDao> subTasks = todo.getSubTasks();
            // Both ends start at the index the first subtask would take, so with no subtasks the
            // range is empty.
            mSubTaskToIndex = mSubTaskFromIndex = mTodoViews.size();
            if (subTasks != null && !subTasks.isEmpty()) {
                for (TodoDao subTask : subTasks) {
                    SubTaskDao subTaskDao = new SubTaskDao(subTask.getTodoId(), subTask.isDone(), subTask.getTitle());
                    mTodoViews.add(subTaskDao);
                }
                // One past the last subtask, matching the half-open range that the loops over
                // [from, to) expect.
                mSubTaskToIndex = mTodoViews.size();
            }

            mTodoViews.add(new DividerDao());

            // comment
            String comment = todo.getComment().trim();
            // Unlike the other cached models, this one is set here and not only when its row is
            // bound, so comment edits are stored even before the first bind.
            mCommentDao = new CommentDao(comment);
            mTodoViews.add(mCommentDao);

            mTodoViews.add(new DividerDao());
        }

        // delete
        mTodoViews.add(new RemoveDao());

        // The whole list changed, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Finds the first subtask row whose id equals the given to-do's id and copies its done state
     * and title into that model. Nothing is notified, so the view shows the change at its next
     * bind. If no id matches, nothing happens.
     */
    public void updateSubTaskTodo(TodoDao todoDao) {
        for (TodoViewDao todoView: mTodoViews) {
            if (!(todoView instanceof SubTaskDao)) {
                continue;
            }
            SubTaskDao subTaskDao = (SubTaskDao) todoView;
            if (subTaskDao.getTodoId().equals(todoDao.getTodoId())) {
                subTaskDao.setDone(todoDao.isDone());
                subTaskDao.setTitle(todoDao.getTitle());
                break;
            }
        }
    }

    /**
     * Changes the cached title model only when it exists and the value differs; its position is
     * found with indexOf so only that row is rebound.
     */
    public void setDone(boolean isDone) {
        if (mTitleDao != null && mTitleDao.isDone() != isDone) {
            mTitleDao.setDone(isDone);

            int position = mTodoViews.indexOf(mTitleDao);
            notifyItemChanged(position);
        }
    }

    /**
     * Same pattern as setDone, applied to the star row.
     */
    public void setStar(boolean isStar) {
        if (mStartDao != null && mStartDao.isStar() != isStar) {
            mStartDao.setStar(isStar);

            int position = mTodoViews.indexOf(mStartDao);
            notifyItemChanged(position);
        }
    }

    /**
     * Same pattern as setDone, applied to the priority row.
     */
    public void setPriority(int priority) {
        if (mPriorityDao != null && mPriorityDao.getPriority() != priority) {
            mPriorityDao.setPriority(priority);

            int position = mTodoViews.indexOf(mPriorityDao);
            notifyItemChanged(position);
        }
    }

    /**
     * Same pattern as setDone, applied to the due-time row; only the displayed value changes.
     */
    public void setDueTime(long dueTime) {
        if (mDueTimeDao != null && mDueTimeDao.getDueTime() != dueTime) {
            mDueTimeDao.setDueTime(dueTime);

            int position = mTodoViews.indexOf(mDueTimeDao);
            notifyItemChanged(position);
        }
    }

    /**
     * Common base for every row holder. The swipe library asks each one through
     * getSwipeableContainerView which view moves, and every holder except SubTaskHolder returns
     * null.
     */
    public static abstract class ViewHolder extends AbstractSwipeableItemViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A subtask row with a done toggle, an editable title and a delete button shown by swiping.
     * bindSubTaskHolder stores the subtask id as the tag of container, and each listener reads the
     * id back from there.
     */
    public class SubTaskHolder extends ViewHolder implements SynoSwipeableItemViewHolder {

        public RelativeLayout container;
        public ToggleImageButton doneButton;
        public EditText titleText;
        public SwipeActionLayout actionLayout;
        public Button deleteButton;
        public Space middle;

        public SubTaskHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            doneButton = itemView.findViewById(R.id.done);
            titleText = itemView.findViewById(R.id.title);
            actionLayout = itemView.findViewById(R.id.swipe_action_layout);
            // The delete button and the middle spacer come from SwipeActionLayout; the swipe range
            // methods below measure against the spacer.
            deleteButton = actionLayout.getButtonRightFirst();
            middle = actionLayout.getSpaceMiddle();

            deleteButton.setOnClickListener(v->{
                popupDeleteDialog();
            });

            // A tap reports the new done state together with the current title, so the fragment
            // receives the whole subtask state each time.
            doneButton.setOnClickListener(v -> {
                boolean isDone = doneButton.isChecked();
                String todoId = (String) container.getTag();
                String title = titleText.getText().toString();
                mCallbacks.onSubTaskChanged(todoId, isDone, title);
            });
            // Only restyles the title: the strike-through flag is set when checked and cleared
            // when unchecked.
            doneButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int flag = titleText.getPaintFlags();
                // OR adds STRIKE_THRU_TEXT_FLAG and AND with its complement removes it, leaving
                // every other paint flag unchanged.
                flag = isChecked ? flag | Paint.STRIKE_THRU_TEXT_FLAG : flag & ~Paint.STRIKE_THRU_TEXT_FLAG;
                titleText.setPaintFlags(flag);
            });
            titleText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // setText during binding also fires this watcher, so changes are acted on only
                    // while the user is editing the field, which then has focus.
                    if (!titleText.isFocused()) {
                        return;
                    }

                    String todoId2 = (String) container.getTag();

                    // Looks for this row's model by id within the subtask range; the cast relies
                    // on the range holding only SubTaskDao rows.
                    for (int i = mSubTaskFromIndex; i < mSubTaskToIndex; i ++) {
                        SubTaskDao subTaskDao = (SubTaskDao) mTodoViews.get(i);
                        if (!TextUtils.equals(todoId2, subTaskDao.getTodoId())) {
                            continue;
                        }

                        boolean isDone = doneButton.isChecked();
                        String title = s.toString();
                        // Reports only a real change, so typing the same text again sends no
                        // callback.
                        if (isDone != subTaskDao.isDone() || !TextUtils.equals(title, subTaskDao.getTitle())) {
                            subTaskDao.setDone(isDone);
                            subTaskDao.setTitle(title);
                            mCallbacks.onSubTaskChanged(todoId2, isDone, title);
                        }
                        break;
                    }
                }
            });
        }

        /**
         * The container is the view the swipe library moves for this row.
         */
        public View getSwipeableContainerView() {
            return container;
        }

        /**
         * Asks for confirmation; on OK the fragment is told, the row is removed at this holder's
         * position, the end of the range shrinks by one and the open-swipe position is cleared.
         */
        private void popupDeleteDialog() {
            new ErrMsg(mContext)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_selected_confirm)
                    .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                        String todoId = (String) container.getTag();
                        mCallbacks.onSubTaskDeleted(todoId);
                        // Both getLayoutPosition calls run before the next layout pass, so they
                        // give the same position.
                        mTodoViews.remove(getLayoutPosition());
                        notifyItemRemoved(getLayoutPosition());
                        mSubTaskToIndex --;
                        closeAllSwipe();
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }

        /**
         * Returns a negative distance: the spacer's right edge minus the container width. With a
         * 1080 px container and the spacer ending at 800 px, the result is -280, the width of the
         * action area to the right of the spacer. It is 0 when there is no spacer.
         */
        @Override
        public int getMinSwipeRange() {
            int reactionRange = 0;
            if (middle != null) {
                int itemContainerWidth = container.getWidth();
                int deleteButtonPosition = middle.getRight();
                reactionRange = deleteButtonPosition - itemContainerWidth;
            }
            return reactionRange;
        }

        /**
         * The spacer's left edge, or 0 when there is no spacer.
         */
        @Override
        public int getMaxSwipeRange() {
            int reactionRange = 0;
            if (middle != null) {
                reactionRange = middle.getLeft();
            }
            return reactionRange;
        }

        /**
         * The min range as a fraction of the container width, for example -280 / 1080 ≈ -0.26.
         * closeOrKeepSwipe uses it to keep a row open. Before layout the width is 0, so the ratio
         * stays 0 and no division by zero happens.
         */
        public float getMinSwipeRatio() {
            float ratio = 0f;
            if (container != null) {
                int itemContainerWidth = container.getWidth();
                if (itemContainerWidth != 0) {
                    ratio = getMinSwipeRange() * 1.0f / itemContainerWidth;
                }
            }
            return ratio;
        }

    }

    /**
     * The first row: a done toggle and an editable title for the to-do itself.
     */
    public class TitleHolder extends ViewHolder {

        public ToggleImageButton doneButton;
        public EditText titleText;

        public TitleHolder(View itemView) {
            super(itemView);
            doneButton = itemView.findViewById(R.id.done);
            titleText = itemView.findViewById(R.id.title);

            // Reports the tap and also updates the cached model, so a later bind shows the same
            // state without waiting for the fragment.
            doneButton.setOnClickListener(v -> {
                boolean isDone = doneButton.isChecked();
                mCallbacks.onDone(isDone);
                // update dao
                if (mTitleDao != null) {
                    mTitleDao.setDone(isDone);
                }
            });
            // When subtask indices have been set, checking marks every subtask model as done,
            // while unchecking leaves the subtasks as they are.
            doneButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (mSubTaskFromIndex > 0 && mSubTaskToIndex > 0) {
                    if (isChecked) {
                        for (int i = mSubTaskFromIndex; i < mSubTaskToIndex; i++) {
                            SubTaskDao subTaskDao = (SubTaskDao) mTodoViews.get(i);
                            subTaskDao.setDone(true);
                        }
                    }

                    // Posted to the main thread's queue, so the notify runs after the current
                    // listener returns instead of inside a bind or layout pass.
                    new Handler().post(() -> {
                        notifyItemRangeChanged(mSubTaskFromIndex - 1, mSubTaskToIndex);
                    });
                }

                int flag = titleText.getPaintFlags();
                flag = isChecked ? flag | Paint.STRIKE_THRU_TEXT_FLAG : flag & ~Paint.STRIKE_THRU_TEXT_FLAG;
                titleText.setPaintFlags(flag);
            });
            titleText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // No focus check is made here, so filling the title during binding is also
                    // reported as a title change.
                    mCallbacks.onTitleChanged(s.toString());
                }
            });
        }

        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * The row with the new-subtask field; its create button shows only while there is text.
     */
    public class AddTaskHolder extends ViewHolder {

        public RelativeLayout container;
        public EditText titleText;
        public ImageButton createButton;

        public AddTaskHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            titleText = itemView.findViewById(R.id.title);
            createButton = itemView.findViewById(R.id.create);

            titleText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The text is trimmed before checking, so text made only of spaces keeps the
                    // button hidden.
                    if (!TextUtils.isEmpty(s.toString().trim())) {
                        createButton.setVisibility(View.VISIBLE);
                    } else {
                        createButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            createButton.setOnClickListener(v -> {
                String todoId = "todo_" + System.currentTimeMillis();
                String title = titleText.getText().toString();
                mCallbacks.onSubTaskCreated(todoId, title);

                SubTaskDao subTaskDao = new SubTaskDao(todoId, false, title);
                // Inserts at the end of the range, after the existing subtasks. For example, with
                // range [8,11) the new row goes to index 11 and the range becomes [8,12).
                mTodoViews.add(mSubTaskToIndex, subTaskDao);
                notifyItemInserted(mSubTaskToIndex);

                mSubTaskToIndex ++;

                // Clearing the field makes the watcher above hide the create button again.
                titleText.setText("");
            });
        }

        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Due-date row; its background depends on the API version, and its edit button opens a
     * calendar.
     */
    public class DueTimeHolder extends ViewHolder {

        public TwoRowItem item;

        public DueTimeHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            item.setBackgroundResource(mSupportTodoVersion2 ? android.R.color.white : R.drawable.todo_edit_bg);
            item.setOnEditButtonClickListener(v -> popupDueTimeDialog());
        }

        /**
         * Opens the calendar on the current due time. Nothing opens if the due-time row has not
         * been bound yet.
         */
        private void popupDueTimeDialog() {
            if (mDueTimeDao == null) {
                return;
            }
            long dueTime = mDueTimeDao.getDueTime();
            CaldroidFragment caldroidFragment = CaldroidFragment.newInstance(dueTime);
            caldroidFragment.setCaldroidListener(new CaldroidListener() {

                @Override
                public void onDateSelected(long due_time) {
                    // The fragment, the model and this holder are updated directly; the adapter is
                    // not notified.
                    mCallbacks.onDueTimeSelected(due_time);

                    mDueTimeDao.setDueTime(due_time);
                    bindDueTimeHolder(DueTimeHolder.this, due_time);
                }

                @Override
                public void onDateCleared() {
                    // The reminder dialog will not open without a due date, so clearing the date
                    // also sets the reminder back to none and rebinds that row.
                    mCallbacks.onDueTimeRemoved();

                    mDueTimeDao.setDueTime(Common.TODO_NO_DUE_TIME);
                    bindDueTimeHolder(DueTimeHolder.this, Common.TODO_NO_DUE_TIME);

                    // remove reminder offset
                    if (mReminderOffsetDao != null) {
                        mReminderOffsetDao.setReminderOffset(Common.TODO_NO_REMINDER_OFFSET);
                        int position = mTodoViews.indexOf(mReminderOffsetDao);
                        notifyItemChanged(position);
                    }
                }
            });
            // Requires the adapter's context to be an AppCompatActivity; any other activity type
            // makes this cast fail.
            caldroidFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), CaldroidFragment.TAG);
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Comment row. Every change, including the text set during binding, is trimmed, stored in
     * mCommentDao and reported, but only once mCommentDao exists.
     */
    public class CommentHolder extends ViewHolder {

        public EditText commentText;

        public CommentHolder(View itemView) {
            super(itemView);
            commentText = itemView.findViewById(R.id.comment);
            commentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String comment = s.toString().trim();
                    if (mCommentDao != null) {
                        mCommentDao.setComment(comment);
                        mCallbacks.onCommentChanged(comment);
                    }
                }
            });
        }

        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Priority row; its edit button opens a list dialog of priorities.
     */
    public class PriorityHolder extends ViewHolder {

        public TwoRowItem item;

        public PriorityHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            item.setOnEditButtonClickListener(v -> popupPriorityDialog());
        }

        private void popupPriorityDialog() {
            if (mPriorityDao == null) {
                return;
            }
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.priority)
                    .setItems(R.array.todo_priority, (dialog, which) -> {
                        int priority = Common.TODO_PRIORITY_NONE;
                        switch (which) {
                            case 0: // High
                                priority = Common.TODO_PRIORITY_HIGH;
                                break;
                            case 1: // Medium
                                priority = Common.TODO_PRIORITY_MEDIUM;
                                break;
                            case 2: // Low
                                priority = Common.TODO_PRIORITY_LOW;
                                break;
                        }
                        mCallbacks.onPriorityChanged(priority);

                        mPriorityDao.setPriority(priority);
                        bindPriorityHolder(PriorityHolder.this, priority);
                    }).show();
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Reminder row. When a note row follows it, it uses a plain white background; otherwise it
     * uses the bottom-rounded one, closing the group.
     */
    public class ReminderOffsetHolder extends ViewHolder {

        public TwoRowItem item;

        public ReminderOffsetHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            item.setBackgroundResource(hasNoteId ? android.R.color.white : R.drawable.todo_edit_bg_bottom);
            item.setOnEditButtonClickListener(v -> popupReminderDialog());
        }

        /**
         * Needs both the reminder and due-time models. Without a due date it shows an error
         * instead of the picker, and if the due-time model is null nothing happens at all.
         */
        private void popupReminderDialog() {
            if (mReminderOffsetDao == null) {
                return;
            }
            if (mDueTimeDao != null) {
                long dueTime = mDueTimeDao.getDueTime();
                if (dueTime == Common.TODO_NO_DUE_TIME) {
                    new ErrMsg(mContext)
                            .setTitle(R.string.reminder_date)
                            .setMessage(R.string.error_set_due_date_first)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                    return;
                }
                long reminderOffset = mReminderOffsetDao.getReminderOffset();
                TodoReminderDialogFragment fragment = TodoReminderDialogFragment.newInstance(reminderOffset);
                // On a choice, the fragment, the model and this holder are updated, as in the
                // due-time dialog.
                fragment.setCallbacks(offset -> {
                    mCallbacks.onReminderOffsetChanged(offset);

                    mReminderOffsetDao.setReminderOffset(offset);

                    bindReminderOffsetHolder(ReminderOffsetHolder.this, offset);
                });
                fragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), TodoReminderDialogFragment.TAG);
            }
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Star row; every checked change of the toggle is sent to the fragment.
     */
    public class StarHolder extends ViewHolder {

        ToggleImageButton starButton;

        public StarHolder(View itemView) {
            super(itemView);
            starButton = itemView.findViewById(R.id.star);
            starButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mCallbacks.onStarChanged(isChecked);
            });
        }

        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Row that deletes the whole to-do after confirmation; the adapter leaves the row list
     * unchanged and the fragment acts on it.
     */
    public class RemoveHolder extends ViewHolder {

        public TextView removeView;

        public RemoveHolder(View itemView) {
            super(itemView);
            removeView = itemView.findViewById(R.id.remove);
            removeView.setOnClickListener(v -> popupRemoveDialog());
        }

        private void popupRemoveDialog() {
            new ErrMsg(mContext)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_this_todo_confirm)
                    .setPositiveButton(R.string.str_ok, ((dialog, which) -> {
                        mCallbacks.onTodoRemove();
                    }))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Static because it reads no adapter state; it is also the fallback holder for unknown view
     * types.
     */
    public static class DividerHolder extends ViewHolder {

        public DividerHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }

    /**
     * Read-only row showing the linked note's title; tapping it calls onNoteClick.
     */
    public class NoteTitleHolder extends ViewHolder {

        public TwoRowItem item;

        public NoteTitleHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            itemView.setBackgroundResource(R.drawable.todo_edit_bg);
            item.setEditable(false);

            // Resolves the theme's selectableItemBackground so the item shows the platform touch
            // feedback, while the outer view keeps the to-do card background.
            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true);
            item.setBackgroundResource(outValue.resourceId);
            item.setInfoTextColor(mContext.getResources().getColor(R.color.toast_painter_blue));
            item.setOnClickListener(v -> {
                mCallbacks.onNoteClick();
            });
        }

        @Override
        public View getSwipeableContainerView() {
            return null;
        }
    }


    /**
     * The id is the row model's hashCode, so it stays the same for as long as the same model sits
     * in the list.
     */
    @Override
    public long getItemId(int position) {
        return mTodoViews.get(position).hashCode();
    }

    /**
     * The row model decides its own type, and onCreateViewHolder maps that type to a layout and
     * holder.
     */
    @Override
    public int getItemViewType(int position) {
        return mTodoViews.get(position).getType();
    }

    /**
     * Due time, priority, reminder and note share the two-row layout; any unlisted type, dividers
     * included, gets a divider holder.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case TodoViewDao.TYPE_TITLE: {
                View mContainer = inflater.inflate(R.layout.item_todo_title, parent, false);
                return new TitleHolder(mContainer);
            }
            case TodoViewDao.TYPE_DUE_TIME: {
                View mContainer = inflater.inflate(R.layout.item_todo_tworow, parent, false);
                return new DueTimeHolder(mContainer);
            }
            case TodoViewDao.TYPE_PRIORITY: {
                View mContainer = inflater.inflate(R.layout.item_todo_tworow, parent, false);
                return new PriorityHolder(mContainer);
            }
            case TodoViewDao.TYPE_REMINDER_OFFSET: {
                View mContainer = inflater.inflate(R.layout.item_todo_tworow, parent, false);
                return new ReminderOffsetHolder(mContainer);
            }
            case TodoViewDao.TYPE_NOTE: {
                View mContainer = inflater.inflate(R.layout.item_todo_tworow, parent, false);
                return new NoteTitleHolder(mContainer);
            }
            case TodoViewDao.TYPE_COMMENT: {
                View mContainer = inflater.inflate(R.layout.item_todo_comment, parent, false);
                return new CommentHolder(mContainer);
            }
            case TodoViewDao.TYPE_REMOVE: {
                View mContainer = inflater.inflate(R.layout.item_todo_remove, parent, false);
                return new RemoveHolder(mContainer);
            }
            case TodoViewDao.TYPE_STAR: {
                View mContainer = inflater.inflate(R.layout.item_todo_star, parent, false);
                return new StarHolder(mContainer);
            }
            case TodoViewDao.TYPE_ADD_TASK: {
                View mContainer = inflater.inflate(R.layout.item_todo_add_subtask, parent, false);
                return new AddTaskHolder(mContainer);
            }
            case TodoViewDao.TYPE_SUB_TASK: {
                View mContainer = inflater.inflate(R.layout.item_todo_subtask, parent, false);
                return new SubTaskHolder(mContainer);
            }
            default: {
                View mContainer = inflater.inflate(R.layout.item_todo_divider, parent, false);
                return new DividerHolder(mContainer);
            }
        }
    }

    /**
     * Besides filling the views, this caches each bound model in its field, so the setters and
     * dialogs work on the model most recently bound for each type.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TodoViewDao item = getItem(position);
        if (holder instanceof TitleHolder) {
            mTitleDao = (TitleDao) item;
            boolean isDone = mTitleDao.isDone();
            String title = mTitleDao.getTitle();
            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.doneButton.setChecked(isDone);
            titleHolder.titleText.setText(title);
        } else if (holder instanceof StarHolder) {
            mStartDao = (StarDao) item;
            boolean isStar = mStartDao.isStar();
            StarHolder starHolder = (StarHolder) holder;
            starHolder.starButton.setChecked(isStar);
        } else if (holder instanceof DueTimeHolder) {
            mDueTimeDao = (DueTimeDao) item;
            DueTimeHolder dueTimeHolder = (DueTimeHolder) holder;
            bindDueTimeHolder(dueTimeHolder, mDueTimeDao.getDueTime());
        } else if (holder instanceof PriorityHolder) {
            mPriorityDao = (PriorityDao) item;
            PriorityHolder priorityHolder = (PriorityHolder) holder;
            bindPriorityHolder(priorityHolder, mPriorityDao.getPriority());
        } else if (holder instanceof ReminderOffsetHolder) {
            mReminderOffsetDao = (ReminderOffsetDao) item;
            ReminderOffsetHolder reminderOffsetHolder = (ReminderOffsetHolder) holder;
            bindReminderOffsetHolder(reminderOffsetHolder, mReminderOffsetDao.getReminderOffset());
        } else if (holder instanceof NoteTitleHolder) {
            NoteTitleDao noteTitleDao = (NoteTitleDao) item;
            String title = noteTitleDao.getTitle();
            NoteTitleHolder noteTitleHolder = (NoteTitleHolder) holder;
            noteTitleHolder.item.setHead(R.string.note_title);
            noteTitleHolder.item.setInfo(title);
        } else if (holder instanceof AddTaskHolder) {
            bindAddSubTaskHolder((AddTaskHolder) holder);
        } else if (holder instanceof SubTaskHolder) {
            SubTaskDao subTaskDao = (SubTaskDao) item;
            SubTaskHolder subTaskHolder = (SubTaskHolder) holder;
            bindSubTaskHolder(subTaskHolder, subTaskDao);
            // Picks the bottom-rounded background only for the row just before the subtask range;
            // every other subtask row is plain white, with a matching delete-button background.
            subTaskHolder.container.setBackgroundResource(position == mSubTaskFromIndex - 1 ?
                    R.drawable.todo_edit_bg_bottom : android.R.color.white);
            subTaskHolder.deleteButton.setBackgroundResource(position == mSubTaskFromIndex - 1 ?
                    R.drawable.todo_subtask_bg_bottom_right : R.color.list_swipe_right_action_first);
            // Holders are reused, so each bind restores the swipe offset that fits this position.
            closeOrKeepSwipe(subTaskHolder, position);
        } else if (holder instanceof CommentHolder) {
            mCommentDao = (CommentDao) item;
            String comment = mCommentDao.getComment();
            CommentHolder commentHolder = (CommentHolder) holder;
            commentHolder.commentText.setText(comment);
        }
    }

    private void bindDueTimeHolder(DueTimeHolder dueTimeHolder, long dueTime) {
        dueTimeHolder.item.setHead(R.string.due_by);
        if (dueTime == Common.TODO_NO_DUE_TIME) {
            dueTimeHolder.item.setInfo(R.string.none);
        } else {
            dueTimeHolder.item.setInfo(Utils.getReadableTime(mContext, dueTime));
        }
    }

    /**
     * Values outside the three known levels also show "none".
     */
    private void bindPriorityHolder(PriorityHolder priorityHolder, int priority) {
        priorityHolder.item.setHead(R.string.priority);
        int resId = R.string.none;
        switch (priority) {
            case Common.TODO_PRIORITY_LOW:
                resId = R.string.priority_low;
                break;
            case Common.TODO_PRIORITY_MEDIUM:
                resId = R.string.priority_medium;
                break;
            case Common.TODO_PRIORITY_HIGH:
                resId = R.string.priority_high;
                break;
            default:
                // PRIORITY_NONE
                resId = R.string.none;
                break;
        }
        priorityHolder.item.setInfo(resId);
    }

    /**
     * Preset offsets are matched exactly first. Otherwise the largest unit that divides the offset
     * evenly is used: 3 × Common.WEEK shows "3 week", 2 × Common.DAY shows "2 day", and 90 ×
     * Common.MINUTE fails the hour test and shows "90 minute". An offset below one minute matches
     * no branch, and the text already on the item stays.
     */
    private void bindReminderOffsetHolder(ReminderOffsetHolder reminderOffsetHolder, long reminderOffset) {
        reminderOffsetHolder.item.setHead(R.string.reminder_date);
        if (reminderOffset == Common.TODO_NO_REMINDER_OFFSET) {
            reminderOffsetHolder.item.setInfo(R.string.none);
        }
        else if (reminderOffset == Common.REMINDER_OFFSET_ON_TIME) {
            reminderOffsetHolder.item.setInfo(R.string.on_time);
        }
        else if (reminderOffset == Common.REMINDER_OFFSET_BEFORE_30_MINS) {
            reminderOffsetHolder.item.setInfo(String.format("30 %s", mContext.getString(R.string.minute)));
        }
        else if (reminderOffset == Common.REMINDER_OFFSET_BEFORE_1_HOUR) {
            reminderOffsetHolder.item.setInfo(String.format("1 %s", mContext.getString(R.string.hour)));
        }
        else if (reminderOffset == Common.REMINDER_OFFSET_BEFORE_12_HOURS) {
            reminderOffsetHolder.item.setInfo(String.format("12 %s", mContext.getString(R.string.hour)));
        }
        else if (reminderOffset == Common.REMINDER_OFFSET_BEFORE_1_DAY) {
            reminderOffsetHolder.item.setInfo(String.format("1 %s", mContext.getString(R.string.day)));
        }
        else {
            long minutes = reminderOffset / Common.MINUTE;
            long hours = reminderOffset  / Common.HOUR;
            long days = reminderOffset / Common.DAY;
            long weeks = reminderOffset / Common.WEEK;

            if (weeks > 0 && (reminderOffset % Common.WEEK == 0)) {
                reminderOffsetHolder.item.setInfo(String.format("%d %s", weeks, mContext.getString(R.string.week)));
            }
            else if (days > 0 && (reminderOffset % Common.DAY == 0)) {
                reminderOffsetHolder.item.setInfo(String.format("%d %s", days, mContext.getString(R.string.day)));
            }
            else if (hours > 0 && (reminderOffset % Common.HOUR == 0)) {
                reminderOffsetHolder.item.setInfo(String.format("%d %s", hours, mContext.getString(R.string.hour)));
            }
            else if (minutes > 0) {
                reminderOffsetHolder.item.setInfo(String.format("%d %s", minutes, mContext.getString(R.string.minute)));
            }
        }
    }

    /**
     * The add-subtask field is disabled while the to-do is done. It gets the top-rounded
     * background only when subtasks follow, for example range [8,11); with an empty range [8,8) it
     * gets the full card background.
     */
    private void bindAddSubTaskHolder(AddTaskHolder holder) {
        if (mTitleDao != null) {
            boolean isDone = mTitleDao.isDone();
            holder.titleText.setEnabled(!isDone);
        }
        holder.container.setBackgroundResource(mSubTaskToIndex - mSubTaskFromIndex > 0 ?
                R.drawable.todo_edit_bg_top : R.drawable.todo_edit_bg);
    }

    /**
     * Also stores the subtask id as the container tag, which the holder's listeners read back.
     */
    private void bindSubTaskHolder(SubTaskHolder holder, SubTaskDao dao) {
        boolean isDone = dao.isDone();
        String title = dao.getTitle();
        String todoId = dao.getTodoId();
        holder.doneButton.setChecked(isDone);
        holder.titleText.setText(title);
        holder.container.setTag(todoId);

        // While the parent to-do is done, every subtask shows as checked and cannot be edited,
        // whatever its own stored state is.
        if (mTitleDao != null) {
            if (mTitleDao.isDone()) {
                holder.doneButton.setChecked(true);
            }
            boolean enabled = !mTitleDao.isDone();
            holder.doneButton.setEnabled(enabled);
            holder.titleText.setEnabled(enabled);
        }
    }

    @Override
    public int getItemCount() {
        return mTodoViews.size();
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return mTodoViews.size();
    }

    public TodoViewDao getItem(int position) {
        return mTodoViews.get(position);
    }

    /**
     * Only subtask rows react, and only while the cached title model says the to-do is not done;
     * that case returns 2, a left swipe, and every other case returns 0.
     */
    @Override
    public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
        boolean isSwipable = holder instanceof SubTaskHolder;
        if (isSwipable && mTitleDao != null) {
            if (!mTitleDao.isDone()) {
                // can swipe left
                return 2;
            }
        } else {
            return 0;
        }
        return 0;
    }

    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {

    }

    @Override
    public void onPerformAfterSwipeReaction(ViewHolder holder, int position, int result, int reaction) {

    }

    /**
     * A result of 2 keeps this row open and records its position; any other result slides the row
     * back and clears the open position.
     */
    @Override
    public int onSwipeItem(ViewHolder holder, int position, int result) {
        // 2: swiped left, keep the item open
        if (result == 2) {
            closeAllSwipeExcept(position);
            return 2;
        } else {
            holder.setSwipeItemSlideAmount(0);
            closeAllSwipe();
            return 0;
        }
    }

    /**
     * Only records the position; other rows are closed when they are next bound, through
     * closeOrKeepSwipe.
     */
    private void closeAllSwipeExcept(int position) {
        mCurrentSwipePosition = position;
    }

    private void closeAllSwipe() {
        mCurrentSwipePosition = -1;
    }

    /**
     * The row at the recorded position slides by getMinSwipeRatio and stays open; every other row
     * slides back to 0.
     */
    private void closeOrKeepSwipe(SubTaskHolder subTaskHolder, int position) {
        if (position == mCurrentSwipePosition) {
            subTaskHolder.setSwipeItemSlideAmount(subTaskHolder.getMinSwipeRatio());
        } else {
            subTaskHolder.setSwipeItemSlideAmount(0);
        }
    }

    /**
     * Implemented by the fragment given to the constructor; each method reports one kind of user
     * edit made in the rows.
     */
    public interface Callbacks {
        void onTodoRemove();
        void onDueTimeSelected(long dueTime);
        void onDueTimeRemoved();
        void onCommentChanged(String comment);
        void onPriorityChanged(int priority);
        void onReminderOffsetChanged(long offset);
        void onTitleChanged(String title);
        void onDone(boolean isDone);
        void onStarChanged(boolean isStar);
        void onSubTaskChanged(String todoId, boolean isDone, String title);
        void onSubTaskDeleted(String todoId);
        void onSubTaskCreated(String todoId, String title);
        void onNoteClick();
    }
}
