/*
 * Backs a RecyclerView of to-do rows held in one flat list, where header rows and task rows sit
 * side by side and each row's getType() value is used directly as its view type. Callers fill the
 * list through setItems, createItem, updateItem and the remove methods. Bound rows then report
 * user actions (done, star, select, delete, open note) through the Callbacks interface. Drag moves
 * re-assign a task to the nearest header above it and save it with a loader. Swiping is tracked by
 * a single open position that every rebind either keeps open or closes, so at most one row shows
 * its action buttons.
 */
package com.zalvono.dsnote.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeActionLayout;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SynoSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.NoteActivity;
import com.zalvono.dsnote.adapters.choicemode.MultiSelector;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.UpdateTodoLoader;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.ViewUtils;
import com.zalvono.lib.widget.CheckableLinearLayout;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Also serves as the drag and swipe adapter for the advrecyclerview library, so that library calls
 * the onCheckCanStartDrag, onMoveItem, onGetSwipeReactionType and onSwipeItem methods below on
 * this same list.
 */
public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.ViewHolder>
        implements DraggableItemAdapter<TodoListAdapter.ViewHolder>, SwipeableItemAdapter<TodoListAdapter.ViewHolder> {
    private static final String TAG = TodoListAdapter.class.getSimpleName();

    private static final int TYPE_HEADER_NEW_TASK = 0;
    private static final int TYPE_HEADER_DUE_TIME = 1;
    private static final int TYPE_HEADER_NONE = 2;
    private static final int TYPE_HEADER_INDEPENDENT = 3;
    private static final int TYPE_HEADER_NOTE = 4;
    private static final int TYPE_ITEM = 5;

    /**
     * Headers and tasks in display order; a header is followed by the tasks of its group. Adapter
     * positions index this list directly. The wrapper synchronizes single calls such as get, add
     * and remove.
     */
    private final List<TodoDao> mTodoDaos = Collections.synchronizedList(new ArrayList<>());
    private final Context mContext;
    private final Callbacks mCallbacks;
    private MultiSelector mMultiSelector;
    private Resources mResources;
    private int mSortType;

    /**
     * Position of the one row whose swipe actions are open, or -1 when none is open.
     * closeOrKeepSwipe reads it on every bind.
     */
    private int mCurrentSwipePosition = -1;

    /**
     * The context comes from the callbacks object, so callbacks must be a Fragment (its
     * requireContext is used) or an Activity; any other type throws ClassCastException. onMoveItem
     * later casts this context to AppCompatActivity.
     */
    public TodoListAdapter(Callbacks callbacks) {
        if (callbacks instanceof Fragment) {
            mContext = ((Fragment) callbacks).requireContext();
        } else if (callbacks instanceof Activity) {
            mContext = (Activity) callbacks;
        } else {
            throw new ClassCastException(callbacks.toString() + " must be Fragment or Activity");
        }
        mCallbacks = callbacks;
        init();
    }

    /**
     * Implemented by the hosting Fragment or Activity. The adapter edits its own list and tells
     * the host through these methods, which decide whether the change is stored. isActionMode and
     * showNoteIcon are read on every bind, so their answers shape each row.
     */
    public interface Callbacks {
        void onItemClick(View v, int position);
        void onTodoChanged(TodoDao todoDao);
        void onTodosChanged(List<TodoDao> todoDaos);
        void onTodoRemoved(String todoId);
        void onTodoWithNoteRemoved(String noteId);
        boolean isActionMode();
        boolean showNoteIcon();
        void onEmpty();
    }

    private void init() {
        mResources = mContext.getResources();
        mMultiSelector = new MultiSelector();
        setHasStableIds(true);
    }

    /**
     * Brings the rows into line with the host's current action mode. When action mode is on, any
     * open swipe is closed first. The full rebind then swaps the done buttons for check buttons in
     * onBindViewHolder.
     */
    public void invalidate() {
        boolean started = mCallbacks.isActionMode();
        mMultiSelector.setSelectable(started);
        if (started) {
            closeAllSwipe();
        }
        notifyDataSetChanged();
    }

    /**
     * Flattens each pair into its header followed by its tasks. Every entry is rebuilt through
     * newBuilder().build(), so later edits made by the adapter (selection, done, note id) land on
     * these rebuilt objects. For example, two pairs with 2 and 0 tasks give a list of 4 rows: H1,
     * t, t, H2.
     */
    public void setItems(List<Pair<TodoDao, List<TodoDao>>> todos) {
        mTodoDaos.clear();
        for (Pair<TodoDao, List<TodoDao>> pair : todos) {
            TodoDao header = pair.first;
            List<TodoDao> items = pair.second;
            // add header item
            mTodoDaos.add(header.newBuilder().build());
            // add todo item
            for (TodoDao item : items) {
                mTodoDaos.add(item.newBuilder().build());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * When sorted by due time or by note, a matching header must sit at position 0 before the new
     * task is added. It is inserted if the list is empty or row 0 has a different type, and each
     * insert is announced separately.
     */
    public void createItem(TodoDao todoDao) {
        if (mSortType == Common.TODO_SORT_BY_DUE_TIME) {
            if (mTodoDaos.size() <= 0 || mTodoDaos.get(0).getType() != TYPE_HEADER_NEW_TASK) {
                String title = mContext.getString(R.string.new_todo);
                mTodoDaos.add(0, TodoDao.createSortByNewTaskTodoHd(title));
                notifyItemInserted(0);
            }
        } else if (mSortType == Common.TODO_SORT_BY_NOTE) {
            if (mTodoDaos.size() <= 0 || mTodoDaos.get(0).getType() != TYPE_HEADER_INDEPENDENT) {
                String title = mContext.getString(R.string.independent_tasks);
                mTodoDaos.add(0, TodoDao.createSortByNoteIndependentTodoHd(title));
                notifyItemInserted(0);
            }
        }
        // The new task always goes to position 1, directly under the header at 0, so it appears
        // first in the top group.
        mTodoDaos.add(1, todoDao);
        notifyItemInserted(1);
    }

    public void updateItem(TodoDao todoDao) {
        for (int i = 0; i < mTodoDaos.size(); ++i) {
            if (TextUtils.equals(mTodoDaos.get(i).getTodoId(), todoDao.getTodoId())) {
                mTodoDaos.set(i, todoDao);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes only the first match and sends a targeted removal notice. Unlike removeItem, it
     * leaves any header that is now empty.
     */
    public void deleteItem(String todoId) {
        for (int i = 0; i < mTodoDaos.size(); ++i) {
            if (TextUtils.equals(mTodoDaos.get(i).getTodoId(), todoId)) {
                mTodoDaos.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }


    /**
     * Returns the backing list itself, not a copy, so changes made through it bypass the adapter's
     * notify calls.
     */
    public List<TodoDao> getTodos() {
        return mTodoDaos;
    }

    public void removeItem(String todoId) {
        for (Iterator<TodoDao> iterator = mTodoDaos.iterator(); iterator.hasNext(); ) {
            TodoDao todoDao = iterator.next();
            if (TextUtils.equals(todoDao.getTodoId(), todoId)) {
                iterator.remove();
            }
        }
        removeHeaderItem();
        notifyDataSetChanged();
    }

    public void removeItems(List<TodoDao> todoDaos) {
        for (Iterator<TodoDao> iterator = mTodoDaos.iterator(); iterator.hasNext(); ) {
            TodoDao foo = iterator.next();
            for (TodoDao bar : todoDaos) {
                if (bar.theSame(foo)) {
                    iterator.remove();
                }
            }
        }
        removeHeaderItem();
        notifyDataSetChanged();
    }

    /**
     * Removes the first header that has no tasks under it: either a header in the last row, or a
     * header whose next row has the same type. For example, [NOTE A, NOTE B, item] loses NOTE A,
     * and [NOTE A, item, NOTE B] loses NOTE B. Because of the break, only one such header goes per
     * call.
     */
    private void removeHeaderItem() {
        for (int i = 0; i < mTodoDaos.size(); ++i) {
            int type = mTodoDaos.get(i).getType();
            if (type == TYPE_HEADER_INDEPENDENT ||
                    type == TYPE_HEADER_NOTE ||
                    type == TYPE_HEADER_DUE_TIME ||
                    type == TYPE_HEADER_NEW_TASK) {
                if (i == mTodoDaos.size() - 1) {
                    mTodoDaos.remove(i);
                    break;
                } else if (type == mTodoDaos.get(i + 1).getType()) {
                    mTodoDaos.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Drops every row whose note id matches, which includes that note's header because it carries
     * the same note id. No header cleanup runs afterwards.
     */
    public void removeItemsFromNoteId(String noteId) {
        for (Iterator<TodoDao> iterator = mTodoDaos.iterator(); iterator.hasNext(); ) {
            TodoDao todoDao = iterator.next();
            if (TextUtils.equals(todoDao.getNoteId(), noteId)) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        mTodoDaos.clear();
        notifyDataSetChanged();
    }

    /**
     * Only task rows are returned. selectAll also marks headers as selected, so this type filter
     * keeps headers out of the result.
     */
    public List<TodoDao> getSelectedTodoDaos() {
        List<TodoDao> todoDaos = new ArrayList<>();
        for (TodoDao todoDao: mTodoDaos) {
            if (todoDao.getType() != TYPE_ITEM) {
                continue;
            }
            if (todoDao.isSelected()) {
                todoDaos.add(todoDao);
            }
        }
        return todoDaos;
    }

    /**
     * Counts task rows only. getItemCount, by contrast, includes headers because it sizes the
     * RecyclerView.
     */
    public int getCount() {
        int count = 0;
        for (TodoDao todoDao: mTodoDaos) {
            if (todoDao.getType() != TYPE_ITEM) {
                continue;
            }
            count++;
        }
        return count;
    }

    public TodoDao getItem(int position) {
        return mTodoDaos.get(position);
    }

    public void setSortType(int sortType) {
        mSortType = sortType;
    }

    public boolean isHeader(int position) {
        return isHeader(getItem(position));
    }

    public boolean isHeader(TodoDao todoDao) {
        return todoDao.getType() != TYPE_ITEM;
    }

    /**
     * Outside action mode, this only logs and returns. Inside it, every row is marked, headers
     * included, and everything is rebound so the check state shows.
     */
    public void selectAll() {
        if (!mCallbacks.isActionMode()) {
            Log.i(TAG, "cannot select all without in actionmode");
            return;
        }
        for (TodoDao todoDao: mTodoDaos) {
            todoDao.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        if (!mCallbacks.isActionMode()) {
            Log.i(TAG, "cannot deselect all without in actionmode");
            return;
        }
        for (TodoDao todoDao: mTodoDaos) {
            todoDao.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return mTodoDaos.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return mTodoDaos.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Two header types share each header layout. TYPE_HEADER_NONE uses a zero-height layout.
        // Unknown types fall back to the task layout.
        switch (viewType) {
            case TYPE_HEADER_NEW_TASK:
            case TYPE_HEADER_DUE_TIME:
                return new ViewHolder(inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false));
            case TYPE_HEADER_NONE:
                return new ViewHolder(inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false));
            case TYPE_HEADER_NOTE:
            case TYPE_HEADER_INDEPENDENT:
                return new ViewHolder(inflater.inflate(R.layout.item_todo_by_note_hd, parent, false));
            case TYPE_ITEM:
            default:
                return new ViewHolder(inflater.inflate(R.layout.item_todo, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final TodoDao todoDao = getItem(position);
        switch (todoDao.getType()) {
            case TYPE_HEADER_NEW_TASK:
            case TYPE_HEADER_DUE_TIME:
                holder.headTitleView.setText(todoDao.getTitle());
                break;
            case TYPE_HEADER_NOTE:
            case TYPE_HEADER_INDEPENDENT:
                // The all-done toggle is hidden in action mode, so the whole group cannot be
                // toggled while rows are being selected.
                holder.headAllDoneButton.setVisibility(mCallbacks.isActionMode() ? View.GONE : View.VISIBLE);

                String headNoteId = todoDao.getNoteId();
                // Starts as true and ANDs in the done flag of every task sharing this header's
                // note id. For example, tasks done, done, not-done give false. A header with no
                // tasks stays true.
                boolean isAllDone = true;
                for (TodoDao item : mTodoDaos) {
                    if (item.getType() != TYPE_ITEM) {
                        continue;
                    }
                    String itemNoteId = item.getNoteId();
                    if (TextUtils.equals(headNoteId, itemNoteId)) {
                        isAllDone &= item.isDone();
                    }
                }
                holder.headAllDoneButton.setChecked(isAllDone);

                holder.headTitleView.setText(todoDao.getTitle());
                closeOrKeepSwipe(holder, position);
                break;
            case TYPE_ITEM:
                boolean started = mCallbacks.isActionMode();
                holder.doneButton.setChecked(todoDao.isDone());
                holder.titleView.setText(todoDao.getTitle());
                switch (todoDao.getPriority()) {
                    case Common.TODO_PRIORITY_LOW:
                        holder.priorityView.setImageResource(R.drawable.todo_priority_low_bg);
                        break;
                    case Common.TODO_PRIORITY_MEDIUM:
                        holder.priorityView.setImageResource(R.drawable.todo_priority_medium_bg);
                        break;
                    case Common.TODO_PRIORITY_HIGH:
                        holder.priorityView.setImageResource(R.drawable.todo_priority_high_bg);
                        break;
                    default:
                        holder.priorityView.setImageResource(R.drawable.todo_priority_none_bg);
                }
                long dueTime = todoDao.getDueTime();
                if (dueTime == Common.TODO_NO_DUE_TIME) {
                    holder.dueTimeView.setVisibility(View.GONE);
                    holder.reminderView.setVisibility(View.GONE);
                } else {
                    holder.dueTimeView.setVisibility(View.VISIBLE);
                    holder.reminderView.setVisibility(View.VISIBLE);
                    String readableDueTime = Utils.getReadableTime(mContext, dueTime);
                    holder.dueTimeView.setText(readableDueTime);
                    // A task is shown in red when its due time is earlier than
                    // Utils.getTodayTime() and its done button is not checked; otherwise it is
                    // blue.
                    if (dueTime < Utils.getTodayTime() && !holder.doneButton.isChecked()) {
                        holder.dueTimeView.setTextColor(mResources.getColor(R.color.sync_unsuccessful_red));
                    } else {
                        holder.dueTimeView.setTextColor(mResources.getColor(R.color.todo_due_date_blue));
                    }
                }
                // This step runs after the due-time block, so the reminder icon ends up visible
                // whenever a reminder offset is set, even if there is no due time.
                if (todoDao.getReminderOffset() == Common.TODO_NO_REMINDER_OFFSET) {
                    holder.reminderView.setVisibility(View.GONE);
                } else {
                    holder.reminderView.setVisibility(View.VISIBLE);
                }
                if (started) {
                    holder.doneButton.setVisibility(View.GONE);
                    holder.checkButton.setVisibility(View.VISIBLE);
                    // In action mode, the drag handle is made visible only when sorted by note,
                    // the grouping that onMoveItem re-assigns tasks into.
                    if (mSortType == Common.TODO_SORT_BY_NOTE) {
                        holder.dragHandleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.doneButton.setVisibility(View.VISIBLE);
                    holder.checkButton.setVisibility(View.GONE);
                    holder.dragHandleView.setVisibility(View.GONE);
                }
                if (mCallbacks.showNoteIcon()) {
                    holder.noteView.setVisibility(TextUtils.isEmpty(todoDao.getNoteId()) ? View.GONE : View.VISIBLE);
                } else {
                    holder.noteView.setVisibility(View.GONE);
                }
                // Comment, star and sub-task icons are shown only when the server reports version
                // 2 of this API; otherwise all three are hidden.
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2)) {
                    holder.commentView.setVisibility(TextUtils.isEmpty(todoDao.getComment()) ? View.GONE : View.VISIBLE);
                    holder.starView.setVisibility(started ? View.GONE : View.VISIBLE);
                    holder.starView.setChecked(todoDao.isStar());
                    List<TodoDao> steps = todoDao.getSubTasks();
                    holder.subTasksView.setVisibility((steps == null || steps.isEmpty()) ? View.GONE : View.VISIBLE);
                } else {
                    holder.commentView.setVisibility(View.GONE);
                    holder.starView.setVisibility(View.GONE);
                    holder.subTasksView.setVisibility(View.GONE);
                }
                // Keeps the selector and the checkable container in step with the row's own
                // selected flag on every bind, so recycled views do not keep an old check.
                mMultiSelector.setSelected(position, holder.getItemId(), todoDao.isSelected());
                if (holder.container instanceof CheckableLinearLayout) {
                    ((CheckableLinearLayout) holder.container).setChecked(todoDao.isSelected());
                }
                closeOrKeepSwipe(holder, position);
            default:
        }
    }

    @Override
    public int getItemCount() {
        return mTodoDaos.size();
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        final View container = holder.container;
        final ImageView dragHandleView = holder.dragHandleView;
        if (dragHandleView == null) {
            return false;
        }
        // Converts the touch point into the container's own coordinates before hit-testing the
        // handle. Translation is rounded by adding 0.5 and truncating; for example, left 0 and
        // translationX 12.6 give an offset of 13. Rows with no drag handle, such as headers,
        // cannot start a drag.
        final int offsetX = container.getLeft() + (int) (container.getTranslationX() + 0.5f);
        final int offsetY = container.getTop() + (int) (container.getTranslationY() + 0.5f);
        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Returning null adds no range limit of this adapter's own.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(from = " + fromPosition + ", to = " + toPosition + ")");
        final TodoDao todoDao = getItem(fromPosition);

        int to = toPosition;
        // Moving upward onto a header retargets to the row above it, so the task joins the group
        // that ends there. If the header is row 0, the move is ignored.
        if (fromPosition > toPosition && isHeader(toPosition)) {
            if (toPosition - 1 >= 0) {
                to = toPosition - 1;
            } else {
                return;
            }
        }

        int headerPosition = -1;
        // Walks upward from the target to the nearest header. The task takes that header's note
        // id, which is how a drag changes its group. Trace: rows [H0, a1, a2, H3, b4], move 4 to 3
        // gives to = 2, the scan finds H0, and b4 takes H0's note id.
        for (int i = to; i >= 0; --i) {
            if (isHeader(i)) {
                headerPosition = i;
                break;
            }
        }
        if (headerPosition != -1) {
            TodoDao headerDao = getItem(headerPosition);
            todoDao.setNoteId(headerDao.getNoteId());
            // The list is reordered using the original toPosition, while only the note id lookup
            // used the adjusted to.
            mTodoDaos.remove(fromPosition);
            mTodoDaos.add(toPosition, todoDao);
            // Saves the task, with its new note id, through UpdateTodoLoader under loader id 903.
            // The result is ignored, so the row stays moved even if saving fails.
            LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) mContext), 903, null,
                    new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                            UpdateTodoLoader loader = new UpdateTodoLoader(mContext);
                            loader.setTodo(todoDao);
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                        }

                        @Override
                        public void onLoaderReset(Loader<Result<Integer>> loader) {
                        }
                    });
            // The move is only applied and announced when a header was found above the target;
            // otherwise the list is left untouched.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
        // No row can be swiped in action mode. Task rows, and note headers that have a notebook
        // id, return 2. Every other header returns 0.
        if (mCallbacks.isActionMode()) {
            return 0;
        }
        int ret = 2;
        if (isHeader(position)) {
            TodoDao todoDao = mTodoDaos.get(position);
            String notebookId = todoDao.getNotebookId();
            if (todoDao.getType() != TYPE_HEADER_NOTE
                    || TextUtils.isEmpty(notebookId)) {
                ret = 0;
            }
        }
        return ret;
    }

    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {
        // no-op
    }

    @Override
    public int onSwipeItem(ViewHolder holder, int position, int result) {
        // A result of 2 makes this row the single open one and rebinds all rows so any other open
        // row closes. Any other result snaps this row back and closes all.
        switch (result) {
            case 2:
                closeAllSwipeExcept(position);
                return 2;
            default:
                holder.setSwipeItemSlideAmount(0);
                closeAllSwipe();
                return 0;
        }
    }

    @Override
    public void onPerformAfterSwipeReaction(ViewHolder holder, int position, int result, int reaction) {
        // Rebinds the swiped row only for reaction 2, so closeOrKeepSwipe can set its slide amount
        // from mCurrentSwipePosition.
        if (reaction == 2) {
            notifyItemChanged(position);
        }
    }

    private void closeAllSwipeExcept(int position) {
        mCurrentSwipePosition = position;
        notifyDataSetChanged();
    }

    private void closeAllSwipe() {
        mCurrentSwipePosition = -1;
        notifyDataSetChanged();
    }

    private void closeOrKeepSwipe (ViewHolder holder, int position) {
        // The open row is held at its minimum swipe ratio, which leaves the action buttons
        // showing; every other row is reset to 0. This runs on every bind, so a rebind enforces
        // the one-open-row rule.
        holder.setSwipeItemSlideAmount(position == mCurrentSwipePosition? holder.getMinSwipeRatio() : 0);
    }

    /**
     * Closes the row only if it is the open one, and rebinds just that position.
     */
    private void closeSwipeAt(int position) {
        if (position != mCurrentSwipePosition) {
            return;
        }
        mCurrentSwipePosition = -1;
        notifyItemChanged(position);
    }

    private void deleteTodo(String todoId) {
        if (mCallbacks != null) {
            mCallbacks.onTodoRemoved(todoId);
        }
    }

    private void deleteTodoByNoteId(String noteId) {
        if (mCallbacks != null) {
            mCallbacks.onTodoWithNoteRemoved(noteId);
        }
    }

    private void notifyEmpty() {
        if (mCallbacks != null) {
            mCallbacks.onEmpty();
        }
    }

    /**
     * Opens the note in NoteActivity under a notebook filter. The extras name the note and its
     * notebook and turn off the smart-notebook and recycle modes.
     */
    private void openNote(String noteId, String notebookId) {
        Intent intent = new Intent(mContext, NoteActivity.class);
        intent.putExtra("noteFilter", Common.Filter.NOTEBOOK);
        intent.putExtra("isSmartNotebook", false);
        intent.putExtra("notebookId", notebookId);
        intent.putExtra("noteId", noteId);
        intent.putExtra("recycle", false);
        mContext.startActivity(intent);
    }

    /**
     * One holder type serves every layout. findViewById returns null for views a layout lacks, so
     * each listener below is attached only when its view exists in the inflated layout.
     */
    public class ViewHolder extends AbstractDraggableSwipeableItemViewHolder implements SynoSwipeableItemViewHolder {
        public ViewGroup container;
        public ToggleImageButton headAllDoneButton;
        public TextView headTitleView;
        public SwipeActionLayout headActionLayout;
        public ToggleImageButton doneButton;
        public ToggleImageButton checkButton;
        public TextView titleView;
        public ImageView priorityView;
        public TextView dueTimeView;
        public ImageView reminderView;
        public ImageView commentView;
        public ImageView noteView;
        public ImageView subTasksView;
        public ImageView dragHandleView;
        public ToggleImageButton starView;
        public SwipeActionLayout actionLayout;
        public Space middle;

        public ViewHolder(View itemView) {
            super(itemView);
            // header item
            container = itemView.findViewById(R.id.container);
            headAllDoneButton = itemView.findViewById(R.id.head_all_done);
            headTitleView = itemView.findViewById(R.id.head_title);
            headActionLayout = itemView.findViewById(R.id.head_swipe_action_layout);

            // body item
            doneButton = itemView.findViewById(R.id.done);
            checkButton = itemView.findViewById(R.id.checked);
            titleView = itemView.findViewById(R.id.title);
            priorityView = itemView.findViewById(R.id.priority);
            dueTimeView = itemView.findViewById(R.id.due_time);
            reminderView = itemView.findViewById(R.id.reminder);
            commentView = itemView.findViewById(R.id.comment);
            noteView = itemView.findViewById(R.id.note);
            subTasksView = itemView.findViewById(R.id.sub_tasks);
            dragHandleView = itemView.findViewById(R.id.drag_handle);
            starView = itemView.findViewById(R.id.star);
            actionLayout = itemView.findViewById(R.id.swipe_action_layout);

            // listener
            if (container != null) {
                // Taps on headers are ignored. A tap on the open swiped row only closes it. In
                // action mode, a tap flips the row's selected flag; the selector is told only when
                // the container is a CheckableLinearLayout. onItemClick still fires for task taps
                // outside action mode.
                container.setOnClickListener((View v) -> {
                    int position = getLayoutPosition();
                    if (isHeader(position)) {
                        return;
                    }
                    if (mCurrentSwipePosition == position) {
                        closeSwipeAt(position);
                        return;
                    }
                    if (mCallbacks.isActionMode()) {
                        TodoDao todoDao = mTodoDaos.get(position);
                        todoDao.setSelected(!todoDao.isSelected());
                        if (container instanceof CheckableLinearLayout) {
                            mMultiSelector.setSelected(position, getItemId(), todoDao.isSelected());
                        }
                    }
                    mCallbacks.onItemClick(itemView, getLayoutPosition());
                });
            }
            if (doneButton != null) {
                doneButton.setOnCheckedChangeListener((button, isChecked) -> {
                    int position = getLayoutPosition();
                    TodoDao todoDao = mTodoDaos.get(position);
                    // The data is changed and the host told only when the new state differs from
                    // the stored one, so setting the same state again does not report a change.
                    if (todoDao.isDone() != isChecked) {
                        todoDao.setDone(isChecked);
                        // Marking a task done also marks all its sub-tasks done. Clearing it
                        // leaves the sub-tasks as they are.
                        if (isChecked) {
                            List<TodoDao> subTasks = todoDao.getSubTasks();
                            if (subTasks != null) {
                                for (TodoDao subTask : subTasks) {
                                    subTask.setDone(true);
                                }
                            }
                        }
                        mCallbacks.onTodoChanged(todoDao);
                    }

                    // Done rows get strike-through text and dim their title, due time and icons to
                    // 35% opacity. Clearing done removes the flag and restores full opacity.
                    int titleFlags = titleView.getPaintFlags();
                    int dueFlags = dueTimeView.getPaintFlags();
                    if (isChecked) { // checked
                        titleView.setPaintFlags(titleFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                        dueTimeView.setPaintFlags(dueFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                        titleView.setAlpha(0.35f);
                        dueTimeView.setAlpha(0.35f);
                        reminderView.setAlpha(0.35f);
                        commentView.setAlpha(0.35f);
                        noteView.setAlpha(0.35f);
                        subTasksView.setAlpha(0.35f);
                    } else { // unchecked
                        titleView.setPaintFlags(titleFlags & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        dueTimeView.setPaintFlags(dueFlags & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        titleView.setAlpha(1.0f);
                        dueTimeView.setAlpha(1.0f);
                        reminderView.setAlpha(1.0f);
                        commentView.setAlpha(1.0f);
                        noteView.setAlpha(1.0f);
                        subTasksView.setAlpha(1.0f);
                    }

                    // notify all done check transfer
                    for (int i = position; i >= 0; --i) {
                        if (isHeader(i)) {
                            int finalI = i;
                            // The notify is posted to a Handler rather than called here, so it
                            // runs after this listener returns instead of inside the current
                            // callback.
                            new Handler().post(() -> notifyItemChanged(finalI));
                            break;
                        }
                    }
                });
            }
            if (starView != null) {
                starView.setOnCheckedChangeListener((button, isChecked) -> {
                    int position = getLayoutPosition();
                    TodoDao todoDao = mTodoDaos.get(position);
                    if (todoDao.isStar() != isChecked) {
                        todoDao.setStar(isChecked);
                        mCallbacks.onTodoChanged(todoDao);
                    }
                });
            }
            if (headAllDoneButton != null) {
                headAllDoneButton.setOnClickListener((View v) -> {
                    // Applies the toggle's current checked state to the header and to every task
                    // sharing its note id, and sends those tasks to the host in one call.
                    boolean checked = headAllDoneButton.isChecked();
                    int position = getLayoutPosition();
                    TodoDao headDao = mTodoDaos.get(position);
                    headDao.setDone(checked);
                    String headNoteId = headDao.getNoteId();
                    List<TodoDao> items = new ArrayList<>();
                    for (TodoDao item : mTodoDaos) {
                        if (item.getType() != TYPE_ITEM) {
                            continue;
                        }
                        String itemNoteId = item.getNoteId();
                        if (TextUtils.equals(headNoteId, itemNoteId)) {
                            item.setDone(checked);
                            items.add(item);
                        }
                    }
                    mCallbacks.onTodosChanged(items);
                    // Rebinds the header plus as many rows as matched, assuming those tasks
                    // directly follow it. For example, a header at 4 with 3 tasks rebinds rows 4
                    // to 7.
                    notifyItemRangeChanged(getLayoutPosition(), items.size() + 1);
                });
            }
            // header swipe action
            if (headActionLayout != null) {
                // middle marks the gap between the swipe buttons; the swipe range methods measure
                // against it. Each layout fills in either this header layout or the task layout
                // below.
                middle = headActionLayout.getSpaceMiddle();
                headActionLayout.getButtonLeftFirst().setVisibility(View.GONE);
                headActionLayout.getButtonRightFirst().setVisibility(View.VISIBLE);
                headActionLayout.getButtonRightSecond().setVisibility(View.VISIBLE);
                headActionLayout.getButtonRightThird().setVisibility(View.GONE);
                headActionLayout.setOnClickListenerRightFirst(v -> {
                    final ErrMsg msg = new ErrMsg(mContext);
                    msg.setTitle(R.string.delete)
                            .setMessage(R.string.delete_todo_by_note_confirm)
                            .setPositiveButton(R.string.str_ok, (DialogInterface v1, int which) -> {
                        // The row is looked up again when OK is pressed, so it uses the header's
                        // position at that moment. The host deletes by note id, then the rows are
                        // dropped locally, and onEmpty fires if nothing is left.
                        String noteId = mTodoDaos.get(getLayoutPosition()).getNoteId();
                        deleteTodoByNoteId(noteId);
                        removeItemsFromNoteId(noteId);
                        if (mTodoDaos.isEmpty()) {
                            notifyEmpty();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                });
                headActionLayout.setOnClickListenerRightSecond((View v) -> {
                    TodoDao headDao = mTodoDaos.get(getLayoutPosition());
                    String noteId = headDao.getNoteId();
                    String notebookId = headDao.getNotebookId();
                    openNote(noteId, notebookId);
                });
            }
            // item swipe action
            if (actionLayout != null) {
                middle = actionLayout.getSpaceMiddle();
                actionLayout.getButtonLeftFirst().setVisibility(View.GONE);
                actionLayout.getButtonRightFirst().setVisibility(View.VISIBLE);
                actionLayout.getButtonRightSecond().setVisibility(View.GONE);
                actionLayout.getButtonRightThird().setVisibility(View.GONE);
                actionLayout.setOnClickListenerRightFirst(v -> {
                    final ErrMsg msg = new ErrMsg(mContext);
                    msg.setTitle(R.string.delete)
                            .setMessage(R.string.delete_selected_confirm)
                            .setPositiveButton(R.string.str_ok, (DialogInterface v1, int which) -> {
                        // The host is told to delete the task before the local row and any empty
                        // header are removed. Any open swipe is cleared last.
                        String todoId = mTodoDaos.get(getLayoutPosition()).getTodoId();
                        deleteTodo(todoId);
                        removeItem(todoId);
                        if (mTodoDaos.isEmpty()) {
                            notifyEmpty();
                        }
                        closeAllSwipe();
                    }).setNegativeButton(R.string.cancel, null).show();
                });
            }
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }

        @Override
        public int getMinSwipeRange() {
            if (middle != null) {
                int w = container.getWidth();
                // The result is negative when the gap ends inside the container. For example,
                // width 1080 and middle right 720 give -360.
                return middle.getRight() - w;
            }
            return 0;
        }

        @Override
        public int getMaxSwipeRange() {
            if (middle != null) {
                return middle.getLeft();
            }
            return 0;
        }

        /**
         * The minimum swipe range as a fraction of the container width, such as -360 / 1080 =
         * -0.333. A zero width, as before layout, or a missing container yields 0, so the row is
         * not slid open.
         */
        public float getMinSwipeRatio () {
            float ret = 0;
            if (container != null) {
                int w = container.getWidth();
                if (w != 0) {
                    ret = 1.0f * getMinSwipeRange() / w;
                }
            }
            return ret;
        }
    }
}
