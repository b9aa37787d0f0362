/*
 * Shows tags from a cursor as rows, each with a toggle button, and tracks which tag titles are
 * selected. The list passed to the constructor is stored as the same object, not a copy, so
 * adding, removing and sorting change the caller's list too. A title-to-Boolean map mirrors the
 * selection so bindView can set each toggle without searching the list. Toggling a row calls
 * setSelectedItem or unsetSelectedItem, and these keep the list and the map in step.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagSelectCursorAdapter extends CursorAdapter {

    /**
     * The caller's own list, so it must not be null. The constructor iterates it right away.
     */
    private List<String> mSelects;

    /**
     * Unselecting stores false instead of removing the key. A title never seen gives null, which
     * bindView treats as unchecked.
     */
    private Map<String, Boolean> map;

    public TagSelectCursorAdapter(Context context, Cursor c, int flags, List<String> selects) {
        super(context, c, flags);
        mSelects = selects;
        map = new HashMap<String, Boolean>();
        for (String tag : selects) {
            map.put(tag, true);
        }
    }

    /**
     * Sorts the shared list in place, ignoring case. For example, "beta", "Alpha" becomes "Alpha",
     * "beta", and the caller's list ends up in that order too.
     */
    public List<String> getSelectedItems() {
        Collections.sort(mSelects, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        return mSelects;
    }

    /**
     * Matching is exact and case-sensitive, so "Work" and "work" are stored as two entries. A
     * title already present changes nothing.
     */
    public void setSelectedItem(String title) {
        boolean stored = false;

        for (String select : mSelects) {
            if (select.equals(title)) {
                stored = true;
                break;
            }
        }

        if (!stored) {
            mSelects.add(title);
            map.put(title, true);
        }
    }

    public void unsetSelectedItem(String target) {
        String tag = null;

        // Removes only the first match and stops, which is enough because setSelectedItem never
        // adds duplicates.
        for (int i = 0; i < mSelects.size(); i++) {
            String select = mSelects.get(i);
            if (select.equals(target)) {
                tag = target;
                mSelects.remove(i);
                map.put(tag, false);
                break;
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.item_tag_select, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.selected = (ToggleImageButton) view.findViewById(R.id.checked);
        holder.title = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String title = cursor.getString(cursor.getColumnIndex("title"));

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(title);
        // The listener is attached before setChecked. Setting and unsetting are both no-ops when
        // the state already matches, so a notification caused by setChecked leaves the selection
        // as it was.
        holder.selected.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setSelectedItem(title);
                } else {
                    unsetSelectedItem(title);
                }
            }
        });
        // Boolean.TRUE.equals turns a null map entry into unchecked without unboxing a null.
        holder.selected.setChecked(Boolean.TRUE.equals(map.get(title)));
    }

    private class ViewHolder {
        ToggleImageButton selected;
        TextView title;
    }
}
