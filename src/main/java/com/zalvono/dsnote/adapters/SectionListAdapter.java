/*
 * Maps flat list positions onto titled sections for AmazingAdapter's pinned-header list. Every
 * lookup walks mAll from the start, adding section sizes until the position falls inside one, so
 * each call costs time in proportion to the number of sections. For sections of sizes 3 and 2,
 * positions 0 to 2 are section 0 and 3 to 4 are section 1; getPositionForSection(1) is 3 and
 * getCount is 5. Subclasses fill mAll and draw the rows.
 */
package com.zalvono.dsnote.adapters;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.zalvono.dsnote.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in titled sections with a pinned header. Each Pair holds a section title and the items
 * of that section, and adapter positions run through all sections in order. The section header
 * views carry the title in R.id.head_title.
 */
public abstract class SectionListAdapter<T> extends AmazingAdapter {
    /**
     * Subclasses replace this list; they keep it non-null, since every method here walks it.
     */
    protected List<Pair<String, List<T>>> mAll = new ArrayList<>();

    @Override
    public int getCount() {
        int res = 0;
        for (int i = 0; i < mAll.size(); i++) {
            res += mAll.get(i).second.size();
        }
        return res;
    }

    @Override
    public T getItem(int position) {
        // An out-of-range position returns null.
        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<T> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                return items.get(position - c);
            }
            c = c + items.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items move.
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        TextView head = view.findViewById(R.id.head_title);
        // displaySectionHeader decides for each row whether its header strip shows.
        if (displaySectionHeader) {
            head.setText(mAll.get(getSectionForPosition(position)).first);
            head.setVisibility(View.VISIBLE);
        } else {
            head.setVisibility(View.GONE);
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        int section = getSectionForPosition(position);
        // With an empty list or a position past the end, the section is -1 and the pinned header
        // keeps its old text.
        if (section < 0) {
            return;
        }
        ((TextView) header.findViewById(R.id.head_title)).setText(mAll.get(section).first);
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped to the first or last. With no sections at all, section
        // becomes -1, the loop finds nothing and 0 is returned.
        if (section < 0) {
            section = 0;
        }
        if (section >= mAll.size()) {
            section = mAll.size() - 1;
        }

        int c = 0;
        // An empty section starts at the same position as the section after it.
        for (int i = 0; i < mAll.size(); i++) {
            if (section == i) {
                return c;
            }
            c = c + mAll.get(i).second.size();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < mAll.size(); i++) {
            List<T> items = mAll.get(i).second;
            if (position >= c && position < c + items.size()) {
                return i;
            }
            c = c + items.size();
        }
        // -1 means the position lies outside every section.
        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[mAll.size()];
        for (int i = 0; i < mAll.size(); i++) {
            res[i] = mAll.get(i).first;
        }
        return res;
    }
}
