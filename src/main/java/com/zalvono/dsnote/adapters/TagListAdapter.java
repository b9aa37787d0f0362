/*
 * Binds a list of TreeTag entries to rows that show the tag title with a grey note count and, when
 * nesting is supported, indentation by level. Each row also gets an options menu. setItems swaps
 * in the whole list. Rename is handed to the host through Callbacks. Add-to-shortcut and delete
 * run through loaders on the activity's LoaderManager, which is why the Context passed in must be
 * an AppCompatActivity.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteTagLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends BaseAdapter {
    private final Context mContext;
    private final Gson mGson;
    private Callbacks mCallbacks;
    /**
     * Holds the caller's list by reference, not a copy. It must be non-null because getCount reads
     * its size.
     */
    private List<TreeTag> mAll;

    public TagListAdapter(Context context) {
        mContext = context;
        mGson = new Gson();
        mAll = new ArrayList<>();
    }

    /**
     * Replaces the whole data set and asks the attached list to redraw every row.
     */
    public void setItems(List<TreeTag> data) {
        mAll = data;
        notifyDataSetChanged();
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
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
        // The id is simply the position, so ids shift when the list is reordered or items are
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        ViewHolder holder;

        View view = convertView;

        // A new row is inflated only when there is no recycled view; its child views are cached in
        // a ViewHolder kept in the view's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_tag, parent, false);
            holder.space1 = view.findViewById(R.id.space1);
            holder.space2 = view.findViewById(R.id.space2);
            holder.title = view.findViewById(R.id.title);
            holder.info = view.findViewById(R.id.info);
            holder.icon = view.findViewById(R.id.icon);
            holder.option = view.findViewById(R.id.options);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // 依據 position 來設置 title, icon 顯示資料
        TreeTag tagLevel = getItem(position);
        // An anonymous TypeToken subclass keeps the generic element type that Gson needs, which a
        // plain class literal would lose to erasure.
        Type itemListType = new TypeToken<ArrayList<String>>() {
        }.getType();
        // The tag's items field is parsed as a JSON array of note ids. For example, two ids give a
        // count of 2 and a suffix of " (2)". A null result leaves the count at 0.
        List<String> noteIds = mGson.fromJson(tagLevel.getTag().getItems(), itemListType);
        int noteCount = 0;
        if (noteIds != null) {
            noteCount = noteIds.size();
        }
        String count = " (" + noteCount + ")";
        // The title is built as HTML so that the count suffix can be rendered in grey by the font
        // tag.
        String titleString = tagLevel.getTag().getTitle() + "<font color=#9c9d9e>"
                + count + "</font>";
        holder.icon.setImageResource(R.drawable.icon_tags);
        holder.title.setText(Html.fromHtml(titleString));
        // Indentation and info visibility are reset on every bind, because a recycled row may
        // still show a deeper tag's layout.
        holder.info.setVisibility(View.GONE);
        holder.space1.setVisibility(View.GONE);
        holder.space2.setVisibility(View.GONE);
        // Without nested-tag support, every tag is shown flat with its full title.
        if (NetUtils.isSupportNestedTag(mContext)) {
            if (tagLevel.getLevel() >= 2) {
                String childTitle = tagLevel.getTag().getTitle();
                String parentTitle = tagLevel.getParent().getTag().getTitle();
                // A child's title starts with its parent's title plus one separator character, and
                // only the rest is shown. For example, parent "work" (length 4) and child
                // "work/docs" give begin 5 and display "docs".
                int begin = parentTitle.length() + 1;
                childTitle = childTitle.substring(begin) + "<font color=#9c9d9e>" + count
                        + "</font>";
                holder.title.setText(Html.fromHtml(childTitle));
                holder.space1.setVisibility(View.VISIBLE);
                // Level 2 shows one spacer and level 3 shows two. Deeper levels show two spacers
                // plus the parent's title in the info line, since indentation stops growing past
                // that point.
                if (tagLevel.getLevel() == 3) {
                    holder.space2.setVisibility(View.VISIBLE);
                } else if (tagLevel.getLevel() > 3) {
                    holder.info.setText(parentTitle);
                    holder.info.setVisibility(View.VISIBLE);
                    holder.space2.setVisibility(View.VISIBLE);
                }
            }
        }

        // The click listener is rebound on every bind so that a recycled row acts on the tag it
        // currently shows.
        setPopupMenu(tagLevel, holder);

        return view;
    }

    private void setPopupMenu(final TreeTag tagLevel, ViewHolder holder) {
        final String tagId = tagLevel.getTag().getTagId();
        final String tagTitle = tagLevel.getTag().getTitle();

        // A fresh PopupMenu is built on each click and anchored to the options view that was
        // tapped.
        holder.option.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(mContext, v);
            MenuInflater menuInflater = new MenuInflater(mContext);
            menuInflater.inflate(R.menu.option_tag, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.rename) {
                    rename(tagLevel);
                } else if (item.getItemId() == R.id.add_to_shortcut) {
                    addShortcut(tagId);
                } else if (item.getItemId() == R.id.remove) {
                    delete(tagId, tagTitle);
                }
                // Any menu choice closes the popup, and returning true marks the click as handled.
                popupMenu.dismiss();
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * Does nothing when no Callbacks have been set.
     */
    private void rename(TreeTag tagLevel) {
        if (mCallbacks != null) {
            mCallbacks.openRenameDialog(tagLevel);
        }
    }

    private void addShortcut(final String tagId) {
        Bundle bundle = new Bundle();
        bundle.putString("tagId", tagId);
        // This cast throws ClassCastException if the adapter was created with a Context that is
        // not an AppCompatActivity.
        LoaderManager manager = LoaderManager.getInstance((AppCompatActivity) mContext);
        // Loader id 101 identifies this loader within the activity's manager; the tag id travels
        // to onCreateLoader in the bundle.
        LoaderUtil.runLoader(manager, 101, bundle,
                new LoaderManager.LoaderCallbacks<Result<Uri>>() {
                    @NonNull
                    @Override
                    public Loader<Result<Uri>> onCreateLoader(int id, @Nullable Bundle args) {
                        String tagId = args.getString("tagId");
                        return new CreateShortcutLoader(mContext, tagId,
                                ShortcutDao.Category.TAG);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<Result<Uri>> loader, Result<Uri> loaderResult) {
                        // Only AlreadyInShortcutException gets a dialog. A success or any other
                        // failure finishes silently.
                        if (loaderResult.hasException() && loaderResult.getException() instanceof AlreadyInShortcutException) {
                            new AlertDialog.Builder(mContext).setTitle(R.string.shortcut).setMessage(
                                    R.string.error_already_in_shortcut).setPositiveButton(R.string.str_ok, null).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<Result<Uri>> loader) {
                    }
                }
        );
    }

    /**
     * A confirmation dialog is shown first, and the delete loader starts only when the user
     * presses OK. Cancel does nothing.
     */
    private void delete(final String tagId, final String tagTitle) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_tag_confirm)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("tagId", tagId);
                    bundle.putString("tagTitle", tagTitle);
                    LoaderManager manager = LoaderManager.getInstance((AppCompatActivity) mContext);
                    // Loader id 503 carries the tag id and title. The Integer result that comes
                    // back is not used here.
                    LoaderUtil.runLoader(manager, 503, bundle,
                            new LoaderManager.LoaderCallbacks<Integer>() {
                                @NonNull
                                @Override
                                public Loader<Integer> onCreateLoader(int id, @Nullable Bundle args) {
                                    String tagId = args.getString("tagId");
                                    String tagTitle = args.getString("tagTitle");
                                    return new DeleteTagLoader(mContext, tagId, tagTitle);
                                }

                                @Override
                                public void onLoadFinished(@NonNull Loader<Integer> loader, Integer eventCode) {
                                }

                                @Override
                                public void onLoaderReset(@NonNull Loader<Integer> loader) {
                                }
                            }
                    );
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Implemented by the host to show a rename dialog for the chosen tag.
     */
    public interface Callbacks {
        void openRenameDialog(TreeTag tagLevel);
    }

    /**
     * Cached row views, stored in each row's tag so findViewById runs only once per inflated row.
     */
    public static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView info;
        Space space1;
        Space space2;
        ImageView option;
    }
}
