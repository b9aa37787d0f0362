package com.zalvono.dsnote.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TodoListAdapter;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.handlers.TodoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selection mode of the to-do list. While it runs the adapter shows check boxes; the mode's title
 * counts the selected to-dos, and its menu selects or clears all of them or deletes the selected
 * ones through the TodoHandler.
 */
public class TodoActionModeCallback implements ActionMode.Callback {
    private final Fragment mFragment;
    private final TodoListAdapter mAdapter;
    private final TodoHandler mTodoHandler;

    /** The running mode, or null outside selection mode. */
    private ActionMode mActionMode;
    private int mSelectCount;

    public TodoActionModeCallback(Fragment fragment, TodoListAdapter adapter, TodoHandler todoHandler) {
        mFragment = fragment;
        mAdapter = adapter;
        mTodoHandler = todoHandler;
    }

    public boolean isActionMode() {
        return mActionMode != null;
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Adds delta, +1 for a row just checked or -1 for one just unchecked, to the selected count;
     * the count never goes below zero.
     */
    public void incSelectCount(int delta) {
        mSelectCount = Math.max(mSelectCount + delta, 0);
        updateTitle();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionmode_todos, menu);
        // Set before the adapter is refreshed, which asks isActionMode to show the check boxes.
        mActionMode = mode;
        mAdapter.deselectAll();
        mAdapter.invalidate();
        mSelectCount = 0;
        updateTitle();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu does not change while the mode runs.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.select_all) {
            mAdapter.selectAll();
            mSelectCount = mAdapter.getSelectedTodoDaos().size();
            updateTitle();
            return true;
        } else if (id == R.id.deselect_all) {
            mAdapter.deselectAll();
            mSelectCount = 0;
            updateTitle();
            return true;
        } else if (id == R.id.delete) {
            delete(mode);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Selections are cleared while the mode still counts as running, since the adapter
        // refuses to change them outside it.
        mAdapter.deselectAll();
        mActionMode = null;
        mSelectCount = 0;
        mAdapter.invalidate();
    }

    private void delete(ActionMode mode) {
        final List<TodoDao> selected = mAdapter.getSelectedTodoDaos();
        if (selected.isEmpty()) {
            return;
        }
        Context context = mFragment.requireContext();
        new ErrMsg(context)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_selected_confirm)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    ArrayList<String> todoIds = new ArrayList<>();
                    for (TodoDao todoDao : selected) {
                        todoIds.add(todoDao.getTodoId());
                    }
                    mTodoHandler.deleteDelayed(todoIds, 0);
                    mAdapter.removeItems(selected);
                    // The list may now be empty; the list screen shows its empty view then.
                    if (mAdapter.getCount() == 0 && mFragment instanceof TodoListAdapter.Callbacks) {
                        ((TodoListAdapter.Callbacks) mFragment).onEmpty();
                    }
                    mode.finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateTitle() {
        if (mActionMode == null) {
            return;
        }
        if (mSelectCount == 0) {
            mActionMode.setTitle(R.string.no_item_selected);
        } else {
            String format = mFragment.getString(R.string.num_of_item_selected);
            mActionMode.setTitle(String.format(Locale.getDefault(), format, mSelectCount));
        }
    }
}
