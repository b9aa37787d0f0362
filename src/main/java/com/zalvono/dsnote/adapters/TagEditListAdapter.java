/*
 * Keeps the tag list of a note being edited and reports each change. Each row is a TreeTag whose
 * Tag carries an added flag. moveTo keeps that flag and the row's section in step: it pulls the
 * row from whatever section holds it, sets the flag, inserts the row in title order, then calls
 * back and refreshes. getAddedItems reads the final set back. Each added row shows a remove button
 * bound to its position.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.models.Tag;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags of a note being edited, in two sections as the tag loader builds them: section 0 holds the
 * tags the note has, section 1 the tags it does not have. Adding a tag moves it into section 0 and
 * removing one moves it back; each move is reported through Callbacks. A faked tag (empty title)
 * is an empty row that only takes up room at the end of the list.
 */
public class TagEditListAdapter extends SectionListAdapter<TreeTag> {
    /**
     * Indexes into mAll, so the loader must supply the sections in this order.
     */
    private static final int SECTION_ADDED = 0;
    private static final int SECTION_NOT_ADDED = 1;

    private final Context mContext;
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onTagAdded(String tag);

        void onTagRemoved(String tag);
    }

    public TagEditListAdapter(Context context) {
        mContext = context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The loader's lists are kept and edited in place; they must hold the two sections, added
     * first.
     */
    public void setItems(List<Pair<String, List<TreeTag>>> items) {
        mAll = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Titles of the tags in the added section, in list order.
     */
    public ArrayList<String> getAddedItems() {
        ArrayList<String> res = new ArrayList<>();
        if (mAll.size() > SECTION_ADDED) {
            for (TreeTag treeTag : mAll.get(SECTION_ADDED).second) {
                Tag tag = treeTag.getTag();
                if (!tag.isFaked() && !TextUtils.isEmpty(tag.getTitle())) {
                    res.add(tag.getTitle());
                }
            }
        }
        return res;
    }

    /**
     * Adds the tag shown at position to the note.
     */
    public void add(int position) {
        TreeTag treeTag = getItem(position);
        if (treeTag == null || treeTag.getTag().isAdded()) {
            return;
        }
        moveTo(treeTag, SECTION_ADDED, true);
    }

    /**
     * Adds the tag with this title to the note: a listed tag moves to the added section, an
     * unknown title becomes a new tag there. A tag the note already has is left as it is.
     */
    public void add(String title) {
        // Needs at least the added section; with an empty mAll nothing is added.
        if (TextUtils.isEmpty(title) || mAll.size() <= SECTION_ADDED) {
            return;
        }
        // The title match is exact and case-sensitive, unlike the sort order, so "Work" and "work"
        // count as different tags.
        TreeTag found = findByTitle(title);
        if (found != null) {
            if (!found.getTag().isAdded()) {
                moveTo(found, SECTION_ADDED, true);
            }
            return;
        }
        // An unknown title becomes a new top-level tag that is already added. No move is needed,
        // so the callback is called here.
        Tag tag = Tag.createTag(Utils.createTagId(title, mContext), title, true);
        TreeTag treeTag = new TreeTag(tag);
        treeTag.setLevel(1);
        insertSorted(mAll.get(SECTION_ADDED).second, treeTag);
        if (mCallbacks != null) {
            mCallbacks.onTagAdded(title);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the tag shown at position from the note.
     */
    public void remove(int position) {
        TreeTag treeTag = getItem(position);
        // The not-added section must exist to take the row.
        if (treeTag == null || !treeTag.getTag().isAdded() || mAll.size() <= SECTION_NOT_ADDED) {
            return;
        }
        moveTo(treeTag, SECTION_NOT_ADDED, false);
    }

    private void moveTo(TreeTag treeTag, int section, boolean added) {
        for (Pair<String, List<TreeTag>> pair : mAll) {
            // List.remove drops the first equal entry; the loop stops at the first section that
            // held the row.
            if (pair.second.remove(treeTag)) {
                break;
            }
        }
        treeTag.getTag().setAdded(added);
        // The target section must exist; the callers check this first.
        insertSorted(mAll.get(section).second, treeTag);

        String title = treeTag.getTag().getTitle();
        if (mCallbacks != null) {
            if (added) {
                mCallbacks.onTagAdded(title);
            } else {
                mCallbacks.onTagRemoved(title);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts by title, ignoring case, in front of any faked tag, so the section stays in the
     * loader's order and the placeholder stays last.
     */
    private static void insertSorted(List<TreeTag> list, TreeTag treeTag) {
        String title = treeTag.getTag().getTitle();
        int index = list.size();
        // Inserting "beta" into [Alpha, Gamma, faked] stops at Gamma, giving [Alpha, beta, Gamma,
        // faked]. In a list without a later title or a faked tag, it goes at the end.
        for (int i = 0; i < list.size(); i++) {
            Tag other = list.get(i).getTag();
            if (other.isFaked() || title.compareToIgnoreCase(other.getTitle()) < 0) {
                index = i;
                break;
            }
        }
        list.add(index, treeTag);
    }

    private TreeTag findByTitle(String title) {
        for (Pair<String, List<TreeTag>> pair : mAll) {
            for (TreeTag treeTag : pair.second) {
                if (title.equals(treeTag.getTag().getTitle())) {
                    return treeTag;
                }
            }
        }
        return null;
    }

    private static class ViewHolder {
        View row;
        TextView title;
        ImageView remove;
    }

    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_tag_edit, parent, false);
            holder = new ViewHolder();
            holder.row = convertView.findViewById(R.id.container);
            holder.title = convertView.findViewById(R.id.title);
            holder.remove = convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position comes from the list, so getItem finds a row here.
        TreeTag treeTag = getItem(position);
        Tag tag = treeTag.getTag();

        if (tag.isFaked()) {
            // The placeholder keeps its row height but shows nothing.
            holder.title.setText(null);
            holder.remove.setVisibility(View.INVISIBLE);
            holder.remove.setOnClickListener(null);
            return convertView;
        }

        // Nested tags are indented by level; level 1 is a top-level tag.
        int indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16 * Math.max(treeTag.getLevel() - 1, 0), mContext.getResources().getDisplayMetrics());
        // Padding is set on every bind, so a recycled row never keeps another tag's indent.
        holder.row.setPadding(indent, holder.row.getPaddingTop(), holder.row.getPaddingRight(),
                holder.row.getPaddingBottom());

        holder.title.setText(tag.getTitle());
        if (tag.isAdded()) {
            holder.remove.setVisibility(View.VISIBLE);
            // The position is captured at bind time. moveTo calls notifyDataSetChanged, so rows
            // are bound again after every move and the captured position stays current.
            holder.remove.setOnClickListener(v -> remove(position));
        } else {
            // INVISIBLE keeps the button's space, so titles line up across rows.
            holder.remove.setVisibility(View.INVISIBLE);
            holder.remove.setOnClickListener(null);
        }

        return convertView;
    }

}
