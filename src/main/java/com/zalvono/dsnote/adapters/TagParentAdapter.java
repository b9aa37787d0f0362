/*
 * Lists tags for choosing a parent tag. Tags marked as faked are drawn as header rows, and real
 * tags as indented rows with a check icon that marks the current choice. setHasParent and
 * setParent decide which row shows the check. They do not trigger a redraw, so set them before
 * setItems or before the list is otherwise refreshed.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.models.TreeTag;

import java.util.ArrayList;
import java.util.List;

public class TagParentAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context mContext;
    // true if the existing tag has parent
    private boolean mHasParent = false;
    /**
     * Title of the current parent. It is compared with each row's full title and read only when
     * mHasParent is true.
     */
    private String mParent;
    private List<TreeTag> mAll;

    public TagParentAdapter(Context context) {
        mContext = context;
        mAll = new ArrayList<>();
    }

    public void setItems(List<TreeTag> data) {
        mAll = data;
        notifyDataSetChanged();
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    public void setHasParent(boolean hasParent) {
        mHasParent = hasParent;
    }

    @Override
    public int getCount() {
        return mAll.size();
    }

    @Override
    public TreeTag getItem(int position) {
        return mAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A faked tag becomes a header row and every other tag becomes a selectable item row.
     */
    @Override
    public int getItemViewType(int position) {
        TreeTag tagLevel = getItem(position);
        boolean isFaked = tagLevel.getTag().isFaked();
        if (isFaked) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make ListView recycle headers and items separately, so a convertView
        // always matches the type of the row it is reused for.
        return 2;
    }

    public boolean isHeader(int position) {
        return TYPE_HEADER == getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder holder;
        int type = getItemViewType(position);

        View view = convertView;

        if (view == null) {
            holder = new ViewHolder();
            // Header rows keep no holder in their tag; that is harmless because only item rows
            // read the holder below.
            if (type == TYPE_HEADER) {
                view = layoutInflater.inflate(R.layout.item_tag_hd, parent, false);
            } else if (type == TYPE_ITEM) {
                view = layoutInflater.inflate(R.layout.item_tag_one_row, parent, false);
                holder.space1 = view.findViewById(R.id.space1);
                holder.space2 = view.findViewById(R.id.space2);
                holder.title = view.findViewById(R.id.title);
                holder.info = view.findViewById(R.id.info);
                holder.choose = view.findViewById(R.id.choose);
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (type == TYPE_ITEM) {
            // 依據 position 來設置 title, icon 顯示資料
            TreeTag tagLevel = getItem(position);
            holder.title.setText(tagLevel.getTag().getTitle());
            holder.info.setVisibility(View.GONE);
            holder.space1.setVisibility(View.GONE);
            holder.space2.setVisibility(View.GONE);
            if (tagLevel.getLevel() >= 2) {
                String childTitle = tagLevel.getTag().getTitle();
                String parentTitle = tagLevel.getParent().getTag().getTitle();
                // The parent's title and one separator character are stripped, as in the tag list.
                // For example, parent "work" and child "work/docs" leave "docs".
                int begin = parentTitle.length() + 1;
                childTitle = childTitle.substring(begin);
                holder.title.setText(childTitle);
                holder.space1.setVisibility(View.VISIBLE);
                if (tagLevel.getLevel() == 3) {
                    holder.space2.setVisibility(View.VISIBLE);
                } else if (tagLevel.getLevel() > 3) {
                    holder.info.setText(parentTitle);
                    holder.info.setVisibility(View.VISIBLE);
                    holder.space2.setVisibility(View.VISIBLE);
                }
            }
            // With no existing parent, only row 0 carries the check. With a parent, row 0 never
            // does, and the row whose full title equals mParent does. For example, with mParent
            // "work", the row titled "work" is checked.
            if (mHasParent == false) {
                if (position == 0) {
                    holder.choose.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned
                    // across rows.
                    holder.choose.setVisibility(View.INVISIBLE);
                }
            } else {
                if (position == 0) {
                    holder.choose.setVisibility(View.INVISIBLE);
                } else {
                    if (mParent.equals(tagLevel.getTag().getTitle())) {
                        holder.choose.setVisibility(View.VISIBLE);
                    } else {
                        holder.choose.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        return view;
    }

    private static class ViewHolder {
        TextView title;
        TextView info;
        Space space1;
        Space space2;
        ImageView choose;
    }
}
