/*
 * Shows a grouped shortcut list and lets the user delete shortcuts from it. setItems flattens each
 * group into a header record followed by its members. getView picks a layout from each record's
 * type, then fills item rows according to the record's category: notebook or stack, smart
 * notebook, tag or note. Each item row gets an options button whose popup menu starts a
 * DeleteShortcutLoader for that shortcut and removes the row at once. Every mutator calls
 * notifyDataSetChanged, and each rebind reattaches the click listener so it holds the row's
 * current position.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.DeleteShortcutLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ShortcutListAdapter extends ArrayAdapter<ShortcutDao> {

    /**
     * Type codes come from ShortcutDao.getType() and serve as view types, so each must lie in
     * 0..TYPE_ITEM; TYPE_MAX_COUNT is 3.
     */
    public static final int TYPE_HEADER_NO_TITLE = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ITEM = 2;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
    /**
     * Flat row list where headers and shortcuts share one index space, so positions passed to
     * removeItem and getItem count header rows too.
     */
    private final List<ShortcutDao> mShortcutDaos;

    public ShortcutListAdapter(Context context) {
        super(context, R.layout.item_todo);
        mShortcutDaos = new ArrayList<>();
    }

    /**
     * Replaces all rows: groups (H1,[a,b]) and (H2,[c]) give rows H1, a, b, H2, c.
     */
    public void setItems(List<Pair<ShortcutDao, List<ShortcutDao>>> groups) {
        mShortcutDaos.clear();
        ShortcutDao headTagDao;
        List<ShortcutDao> tagDaos;
        for (Pair<ShortcutDao, List<ShortcutDao>> pair : groups) {
            headTagDao = pair.first;
            tagDaos = pair.second;
            mShortcutDaos.add(headTagDao);
            mShortcutDaos.addAll(tagDaos);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<ShortcutDao> getShortcuts() {
        return mShortcutDaos;
    }

    /**
     * Removes only the row at position; a header left with no members stays in place.
     */
    public void removeItem(int position) {
        mShortcutDaos.remove(position);
        notifyDataSetChanged();
    }

    public void clearItems() {
        mShortcutDaos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShortcutDaos.size();
    }

    /**
     * Counts shortcut rows only, unlike getCount: rows H1, a, b, H2, c give 3 here and 5 from
     * getCount.
     */
    public int getItemCount() {
        int count = 0;
        for (ShortcutDao dao : mShortcutDaos) {
            if (dao.getType() == TYPE_ITEM) {
                count++;
            }
        }
        return count;
    }

    @Override
    public ShortcutDao getItem(int position) {
        return mShortcutDaos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after removeItem.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mShortcutDaos.get(position).getType();
    }

    /**
     * Every type other than TYPE_ITEM counts as a header, including TYPE_HEADER_NO_TITLE.
     */
    public boolean isHeader(int position) {
        final int type = getItem(position).getType();
        return type != ShortcutListAdapter.TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ShortcutDao item = getItem(position);

        // The holder is filled only for the layout inflated for this type, so a reused view must
        // come from a row of the same view type.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            int type = item.getType();
            switch (type) {
                case TYPE_HEADER:
                    view = inflater.inflate(R.layout.item_shortcut_hd, parent, false);
                    viewHolder.headTitleView = view.findViewById(R.id.head_title);
                    break;
                // A header without a title uses a zero-height layout and needs no views from it.
                case TYPE_HEADER_NO_TITLE:
                    view = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
                    break;
                default:
                    view = inflater.inflate(R.layout.item_shortcut, parent, false);
                    viewHolder.iconView = view.findViewById(R.id.icon);
                    viewHolder.lockView = view.findViewById(R.id.lock);
                    viewHolder.titleView = view.findViewById(R.id.title);
                    viewHolder.infoLayout = view.findViewById(R.id.info_layout);
                    viewHolder.infoView = view.findViewById(R.id.info);
                    viewHolder.ownerView = view.findViewById(R.id.owner);
                    viewHolder.optionView = view.findViewById(R.id.options);
                    break;
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        if (item.getType() == TYPE_HEADER) {
            viewHolder.headTitleView.setText(item.getTitle());
        }

        if (item.getType() == TYPE_ITEM) {
            // Looked up once per bind and compared with each record's uid to decide the owner text
            // and icons.
            long linkedUID = NetUtils.getLinkedUID(getContext());
            Resources res = getContext().getResources();
            ShortcutDao.Category category = item.getCategory();
            // Each category sets its own row fields. Owner text and the info layout are reset
            // first, so a recycled row keeps neither from an earlier category.
            viewHolder.ownerView.setText(null);
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            switch (category) {
                // Notebooks and stacks share this branch; a stack row looks like a notebook row
                // but has no options button.
                case NOTEBOOK:
                case STACK:
                    boolean isDefault = item.isDefaultNotebook();
                    AclVo aclVo = item.getAclVo();
                    // Icon rule: the default notebook comes first. With an enabled ACL, a public
                    // entry or any DSM user or group gives the share icon, otherwise the plain
                    // icon. Without an enabled ACL, the icon is plain if the linked account owns
                    // the notebook and joined if not.
                    if (isDefault) {
                        viewHolder.iconView.setImageResource(R.drawable.icon_notebook_default);
                    } else {
                        if (aclVo != null && aclVo.isEnabled()) {
                            HashMap<Long, AclVo.DSMUserVo> dsmUservos = aclVo.getDSMUser();
                            HashMap<Long, AclVo.DSMGroupVo> dsmGroupvos = aclVo.getDSMGroup();
                            if (aclVo.getPublic() != null) {
                                viewHolder.iconView.setImageResource(R.drawable.icon_notebook_share);
                            } else if (CollectionUtils.isNullOrEmpty(dsmUservos) && CollectionUtils.isNullOrEmpty(dsmGroupvos)) {
                                viewHolder.iconView.setImageResource(R.drawable.icon_notebook);
                            } else {
                                viewHolder.iconView.setImageResource(R.drawable.icon_notebook_share);
                            }
                        } else {
                            viewHolder.iconView.setImageResource(item.getUid() == linkedUID ? R.drawable.icon_notebook : R.drawable.icon_notebook_joined);
                        }
                    }

                    // The count comes from the record's own getItemCount(), formatted with the
                    // default locale.
                    String infoString = String.format(Locale.getDefault(), res.getString(R.string.note_count), item.getItemCount());

                    if (linkedUID != item.getUid()) {
                        String ownerString = String.format(Locale.getDefault(), res.getString(R.string.note_owner), NetUtils.getOwnerName(getContext(), item.getUid()));
                        viewHolder.ownerView.setText(ownerString);
                    } else {
                        viewHolder.ownerView.setText(null);
                    }
                    viewHolder.lockView.setVisibility(View.GONE);
                    viewHolder.infoView.setText(infoString);

                    // An empty or null title shows the default-notebook string.
                    String title = item.getTitle();

                    if (TextUtils.isEmpty(title)) {
                        viewHolder.titleView.setText(R.string.default_notebook);
                    } else {
                        viewHolder.titleView.setText(title);
                    }
                    // Only notebook shortcuts keep the options button; for stacks it is hidden, so
                    // stack rows cannot be deleted from here.
                    boolean canDelete = category == ShortcutDao.Category.NOTEBOOK;
                    viewHolder.optionView.setVisibility(canDelete ? View.VISIBLE : View.GONE);
                    break;
                // A smart notebook shows its info layout only when another account owns it, so
                // that the layout carries the owner text; the user's own smart notebooks hide it.
                case SMART:
                    viewHolder.iconView.setImageResource(R.drawable.icon_notebook_smart);
                    if (linkedUID != item.getUid()) {
                        String ownerString = String.format(Locale.getDefault(), res.getString(R.string.note_owner), NetUtils.getOwnerName(getContext(), item.getUid()));
                        viewHolder.ownerView.setText(ownerString);
                        viewHolder.infoLayout.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.infoLayout.setVisibility(View.GONE);
                    }
                    viewHolder.lockView.setVisibility(View.GONE);
                    viewHolder.titleView.setText(item.getTitle());
                    viewHolder.optionView.setVisibility(View.VISIBLE);
                    break;
                // Tags leave the owner text alone, so it stays cleared from the reset above.
                case TAG:
                    viewHolder.iconView.setImageResource(R.drawable.icon_tags);

                    String tagNoteCount = String.format(Locale.getDefault(), res.getString(R.string.note_count), item.getItemCount());

                    viewHolder.lockView.setVisibility(View.GONE);
                    viewHolder.titleView.setText(item.getTitle());
                    viewHolder.infoView.setText(tagNoteCount);
                    viewHolder.optionView.setVisibility(View.VISIBLE);
                    break;
                // ctime is in seconds and becomes milliseconds for DateUtils, so 90 gives 90000.
                // The long literal keeps the product in long arithmetic.
                case NOTE:
                    long ctime = item.getCtime() * 1000L;
                    boolean isLock = item.isEncrypt();
                    AclVo noteAcl = item.getAclVo();
                    String noteTimeText = DateUtils.getDateTimeString(getContext(), ctime);

                    // A note from another account gets the joined icon and owner text regardless
                    // of its ACL. Owned notes follow the same ACL rule as notebooks, but with the
                    // note icons.
                    if (linkedUID != item.getUid()) {
                        viewHolder.iconView.setImageResource(R.drawable.icon_note_joined);
                        String ownerString = String.format(Locale.getDefault(), res.getString(R.string.note_owner), NetUtils.getOwnerName(getContext(), item.getUid()));
                        viewHolder.ownerView.setText(ownerString);
                    } else {
                        if (noteAcl != null && noteAcl.isEnabled()) {
                            HashMap<Long, AclVo.DSMUserVo> dsmUservos = noteAcl.getDSMUser();
                            HashMap<Long, AclVo.DSMGroupVo> dsmGroupvos = noteAcl.getDSMGroup();
                            if (noteAcl.getPublic() != null) {
                                viewHolder.iconView.setImageResource(R.drawable.icon_note_share);
                            } else if (CollectionUtils.isNullOrEmpty(dsmUservos) && CollectionUtils.isNullOrEmpty(dsmGroupvos)) {
                                viewHolder.iconView.setImageResource(R.drawable.icon_note);
                            } else {
                                viewHolder.iconView.setImageResource(R.drawable.icon_note_share);
                            }
                        } else {
                            viewHolder.iconView.setImageResource(R.drawable.icon_note);
                        }
                    }

                    // The lock badge follows the encrypt flag; both states are set because rows
                    // are reused.
                    viewHolder.lockView.setVisibility(isLock ? View.VISIBLE : View.GONE);
                    viewHolder.infoView.setText(noteTimeText);
                    viewHolder.optionView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(item.getTitle());
            }

            // Reattached on every bind so the listener's captured position matches the row now
            // shown. After removeItem, the notify triggers rebinds with the shifted positions.
            setPopupMenu(position, viewHolder.optionView);

        }
        return view;
    }

    /**
     * Caches row views; the item fields stay null in header holders and headTitleView stays null
     * in item holders.
     */
    private static class ViewHolder {
        ImageView iconView;
        ImageView lockView;
        TextView titleView;
        LinearLayout infoLayout;
        TextView infoView;
        TextView ownerView;
        ImageView optionView;
        TextView headTitleView;
    }

    /**
     * Installs a click listener on the options button that opens the option_shortcut popup;
     * choosing its delete entry deletes the shortcut at position.
     */
    private void setPopupMenu(final int position, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                MenuInflater inflater = new MenuInflater(getContext());
                Menu menu = popupMenu.getMenu();
                inflater.inflate(R.menu.option_shortcut, menu);
                // Any menu choice dismisses the popup and is reported as handled; only R.id.delete
                // acts.
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int id = menuItem.getItemId();

                    if (id == R.id.delete) {
                        delete(position);
                    }
                    popupMenu.dismiss();
                    return true;
                });
                popupMenu.show();
            }

            // Reads the row's reference id and category and passes them in a Bundle to a loader
            // with id 102. It then removes the row right away, without waiting for the loader;
            // onLoadFinished and onLoaderReset do nothing.
            private void delete(final int position) {
                ShortcutDao dao = getItem(position);
                String refObjectId = dao.getRefObjectId();
                ShortcutDao.Category category = dao.getCategory();
                Bundle args = new Bundle();
                args.putString("refObjId", refObjectId);
                args.putSerializable("category", category);
                // getContext() must be an AppCompatActivity here, since it is cast to obtain the
                // LoaderManager.
                LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 102, args, new LoaderManager.LoaderCallbacks<Result<Void>>() {
                    @NonNull
                    @Override
                    public Loader<Result<Void>> onCreateLoader(int id, @Nullable Bundle args) {
                        // The loader is built from the Bundle it was started with rather than from
                        // the outer variables.
                        String refObjId = args.getString("refObjId");
                        ShortcutDao.Category category = (ShortcutDao.Category) args.getSerializable("category");
                        return new DeleteShortcutLoader(getContext(), refObjId, category);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<Result<Void>> loader, Result<Void> data) {

                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<Result<Void>> loader) {

                    }
                });
                // Called after the dao was read, so position still points at the same row. The
                // list then shifts, and notifyDataSetChanged redraws it.
                removeItem(position);

            }
        });
    }

}
