/*
 * Binds each to-do row from a cursor to a recycled list item and wires that row's controls to
 * background loaders. newView inflates the row once and caches its child views in a ViewHolder
 * stored as the view's tag, and bindView reads them back for every cursor position. In bindView,
 * tapping the done toggle starts an update loader, and the toggle's checked state drives the
 * strike-through and fading of the row. Choosing delete in the options popup first asks for
 * confirmation, then runs a delete loader. Both loaders are started on the hosting activity's
 * LoaderManager, so the Context must be an AppCompatActivity.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.DeleteTodoLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.UpdateTodoLoader;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.lib.widget.ToggleImageButton;

public class TodoCursorAdapter extends CursorAdapter {

    /**
     * Declares no methods; mCallbacks is never assigned in this class.
     */
    public interface Callbacks {
    }

    private Resources mResources;
    private Callbacks mCallbacks;

    /**
     * Starts with a null cursor, so the list shows nothing until a cursor is supplied to the
     * adapter. The Resources are kept for the due-date colours picked in bindView.
     */
    public TodoCursorAdapter(Context context) {
        super(context, null, 0);

        mResources = context.getResources();
    }

    /**
     * Runs only when no recycled row is available. Looking up the children here and keeping them
     * in the tag saves repeated findViewById calls each time the row is bound again.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_todo, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.doneButton = (ToggleImageButton)v.findViewById(R.id.done);
        holder.titleView = (TextView)v.findViewById(R.id.title);
        holder.priorityView = (ImageView)v.findViewById(R.id.priority);
        holder.infoRow = (LinearLayout)v.findViewById(R.id.info);
        holder.dueTimeView = (TextView)v.findViewById(R.id.due_time);
        holder.reminderView = (ImageView)v.findViewById(R.id.reminder);
        holder.optionView = (ImageView)v.findViewById(R.id.options);

        v.setTag(holder);

        return v;
    }

    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder)view.getTag();
        // Looking columns up by name means a cursor without one of these columns fails here,
        // because getColumnIndex returns -1.
        final String todoId = cursor.getString(cursor.getColumnIndex("object_id"));
        int isDone = cursor.getInt(cursor.getColumnIndex("done"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        long dueTime = cursor.getLong(cursor.getColumnIndex("due_date"));
        long reminderOffset = cursor.getLong(cursor.getColumnIndex("reminder_offset"));

        holder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the toggle's state at click time and sends that value as the new done
                // flag.
                final boolean isChecked = holder.doneButton.isChecked();
                LoaderManager lm = ((AppCompatActivity)context).getSupportLoaderManager();
                // Every row uses loader id 502, so restarting it replaces any loader still
                // registered under that id. The callbacks ignore the result, and forceLoad starts
                // the work at once.
                lm.restartLoader(502, null, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        UpdateTodoLoader loader = new UpdateTodoLoader(context);
                        loader.setTodoId(todoId);
                        loader.setIsDone(isChecked);
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) {
                    }
                }).forceLoad();
            }
        });

        // Attached before setChecked below, so any change notification raised by that call reaches
        // this listener rather than one left over from the row's previous position.
        holder.doneButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton toggleImageButton, boolean isChecked) {
                int titlePaintFlags = holder.titleView.getPaintFlags();
                int dueTimePaintFlags = holder.dueTimeView.getPaintFlags();
                if (isChecked) {
                    // OR-ing and masking the strike-through bit leaves the other paint flags of
                    // each TextView as they are. A done row is also faded to 35% opacity, and an
                    // open row goes back to full opacity.
                    holder.titleView.setPaintFlags(titlePaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.dueTimeView.setPaintFlags(dueTimePaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.titleView.setAlpha(0.35f);
                    holder.dueTimeView.setAlpha(0.35f);
                    holder.reminderView.setAlpha(0.35f);

                } else {
                    holder.titleView.setPaintFlags(titlePaintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.dueTimeView.setPaintFlags(dueTimePaintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.titleView.setAlpha(1f);
                    holder.dueTimeView.setAlpha(1f);
                    holder.reminderView.setAlpha(1f);
                }

            }
        });

        // Only a stored value of exactly 1 counts as done. Any other value leaves the row
        // unchecked.
        holder.doneButton.setChecked(isDone == 1);
        holder.titleView.setText(title);

        // Any priority value that is not one of the three constants, including an unset one, gets
        // the "none" drawable.
        switch(priority) {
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

        // A negative due_date means the to-do has no due time, so the whole info row is hidden,
        // reminder icon included.
        if (dueTime < 0) {
            holder.infoRow.setVisibility(View.GONE);
        } else {
            holder.infoRow.setVisibility(View.VISIBLE);
            String date = Utils.getReadableTime(context, dueTime);
            holder.dueTimeView.setText(date);
            // This must run after setChecked above, because it reads the toggle state just bound.
            // An open to-do due before Utils.getTodayTime() turns red, and a done or later one
            // stays blue.
            if (dueTime < Utils.getTodayTime() && !holder.doneButton.isChecked()) {
                holder.dueTimeView.setTextColor(mResources.getColor(R.color.sync_unsuccessful_red));
            } else {
                holder.dueTimeView.setTextColor(mResources.getColor(R.color.todo_due_date_blue));
            }
        }

        // A positive offset is taken back from the due time, and the result replaces the due-date
        // text. For example, a due time of 10,000,000 ms with an offset of 3,600,000 ms shows
        // 6,400,000 ms.
        if (reminderOffset > 0) {
            holder.reminderView.setVisibility(View.VISIBLE);
            long reminderTime = dueTime - reminderOffset;
            String date = Utils.getReadableTime(context, reminderTime);
            holder.dueTimeView.setText(date);
        } else {
            holder.reminderView.setVisibility(View.GONE);
        }

        setPopupMenu(context, todoId, holder.optionView);
    }

    /**
     * A new PopupMenu is built on every click and filled from R.menu.option_todo. Only the delete
     * item is acted on, and any item closes the popup and counts as handled.
     */
    private void setPopupMenu(final Context context, final String todoId, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(context, v);
                Menu menu = popupMenu.getMenu();
                MenuInflater inflater = new MenuInflater(context);
                inflater.inflate(R.menu.option_todo, menu);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()) {
                            case R.id.delete:
                                // The delete runs only from the dialog's positive button. Cancel
                                // passes no listener and simply closes the dialog.
                                new ErrMsg(context)
                                        .setTitle(R.string.delete)
                                        .setMessage(R.string.delete_selected_confirm)
                                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteTodo(context, todoId);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                        }
                        popupMenu.dismiss();
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * The id travels in the loader args Bundle and is read back in onCreateLoader, so the loader
     * is built from the Bundle rather than from the outer parameter.
     */
    private void deleteTodo(final Context context, String todoId) {
        final Bundle args = new Bundle();
        args.putString("todoId", todoId);

        LoaderManager lm = ((AppCompatActivity)context).getSupportLoaderManager();
        // Fixed id 904 is shared by every delete, so a restart replaces any pending delete loader,
        // and its result is ignored.
        lm.restartLoader(904, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                String todoId = args.getString("todoId");
                DeleteTodoLoader loader = new DeleteTodoLoader(context);
                loader.setTodoId(todoId);

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {
            }
        }).forceLoad();
    }

    /**
     * Filled once in newView and reused for the row's whole lifetime through the view tag.
     */
    private class ViewHolder {
        ToggleImageButton doneButton;
        TextView titleView;
        ImageView priorityView;
        LinearLayout infoRow;
        TextView dueTimeView;
        ImageView reminderView;
        ImageView optionView;
    }
}
