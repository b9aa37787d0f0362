/*
 * Backs a notebook list view with one flat list in which each group header is followed by its
 * notebooks, and draws each row with one of four layouts chosen by the row's type. Item rows get
 * an icon, title, note count, owner line and an options button. The button's popup menu depends on
 * whether the row is the shared entry, the trash, a smart notebook, the default notebook or an
 * ordinary one. Each menu action opens a dialog or confirmation where needed, then starts a loader
 * through LoaderUtil on the hosting activity's LoaderManager, so the adapter's context must be an
 * AppCompatActivity. Deletions also drop the row locally and report the id to an optional
 * listener.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.SearchQueryDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.fragments.DateDialogFragment;
import com.zalvono.dsnote.fragments.RenameDialogFragment;
import com.zalvono.dsnote.fragments.ShareDialogFragment;
import com.zalvono.dsnote.fragments.SmartNotebookDialogFragment;
import com.zalvono.dsnote.fragments.StackListDialogFragment;
import com.zalvono.dsnote.loaders.AddToStackLoader;
import com.zalvono.dsnote.loaders.ClearTrashLoader;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteNotebookLoader;
import com.zalvono.dsnote.loaders.DeleteShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteSmartNotebookLoader;
import com.zalvono.dsnote.loaders.RemoveFromStackLoader;
import com.zalvono.dsnote.loaders.RenameNotebookLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.SetSmartNotebookLoader;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.SmartVo;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Rows are served from mNotebookDaos rather than from ArrayAdapter's internal list, because
 * getCount, getItem and getItemViewType are all overridden to read it; adding through the base
 * class's own list methods does not change what these overrides return.
 */
public class NotebookListAdapter extends ArrayAdapter<NotebookDao> {
    /**
     * Must cover every row type below (0 to 3), because getItemViewType returns the row's type
     * directly and ListView expects each returned view type to be less than this count.
     */
    private static final int TYPE_MAX_COUNT = 4;

    /**
     * Row types as returned by NotebookDao.getType. The no-stack and trash headers get a
     * zero-height layout, so they take a position but show nothing; only stack headers show a
     * title.
     */
    public static final int TYPE_HEADER_NO_STACK = 0;
    public static final int TYPE_HEADER_TRASH    = 1;
    public static final int TYPE_HEADER_STACK    = 2;
    public static final int TYPE_ITEM            = 3;

    /**
     * Flattened rows: each header followed by its notebooks, in the order setItems received the
     * groups.
     */
    private final List<NotebookDao> mNotebookDaos = new ArrayList<>();
    /**
     * When true, the options button is hidden on every item row, so no popup menu can be opened.
     */
    private final boolean mPhotoShare;
    /**
     * Optional; while null, a deletion is reflected only by removing the row.
     */
    private OnDeleteListener mOnDeleteListener;

    /**
     * Told of a notebook id once its delete loader finishes, which is after the row was already
     * removed locally.
     */
    public interface OnDeleteListener {
        void onNotebookDeleted(String notebookId);
    }

    /**
     * Every menu action casts the context to AppCompatActivity, so the adapter must be built with
     * one.
     */
    public NotebookListAdapter(Context context, boolean shared) {
        super(context, R.layout.item_notebook);
        mPhotoShare = shared;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        mOnDeleteListener = onDeleteListener;
    }

    /**
     * Replaces all rows: groups [(A,[a1,a2]),(B,[])] become A, a1, a2, B, so an empty group still
     * shows its header. Unlike removeItem and clearItems, this does not call notifyDataSetChanged,
     * so the view redraws only when something else notifies.
     */
    public void setItems (List<Pair<NotebookDao, List<NotebookDao>>> data) {
        mNotebookDaos.clear();
        for (Pair<NotebookDao, List<NotebookDao>> pair: data) {
            NotebookDao header = pair.first;
            List<NotebookDao> notebooks = pair.second;
            mNotebookDaos.add(header);
            mNotebookDaos.addAll(notebooks);
        }
    }

    /**
     * Returns the live backing list, not a copy; changes made through it alter the rows directly
     * and need a notifyDataSetChanged before they show.
     */
    public List<NotebookDao> getItems () {
        return mNotebookDaos;
    }

    /**
     * Removes the first row equal to the given dao by equals and redraws; if no row matches, the
     * list is left as it was.
     */
    public void removeItem (NotebookDao notebookDao) {
        mNotebookDaos.remove(notebookDao);
        notifyDataSetChanged();
    }

    /**
     * Empties the rows and redraws, leaving the list view blank until setItems is called again.
     */
    public void clearItems () {
        mNotebookDaos.clear();
        notifyDataSetChanged();
    }


    /**
     * Headers and notebooks are counted together, so positions index both kinds of row.
     */
    @Override
    public int getCount () {
        return mNotebookDaos.size();
    }

    @Override
    public NotebookDao getItem (final int position) {
        return mNotebookDaos.get(position);
    }

    /**
     * Ids are just positions, so they shift whenever a row before them is removed.
     */
    @Override
    public long getItemId (final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * The row's type doubles as its view type, so it has to stay within 0 to TYPE_MAX_COUNT - 1.
     */
    @Override
    public int getItemViewType(int position) {
        return mNotebookDaos.get(position).getType();
    }

    /**
     * Any type other than TYPE_ITEM counts as a header, including values outside the four
     * constants.
     */
    public boolean isHeader(int position) {
        return getItem(position).getType() != TYPE_ITEM;
    }

    /**
     * Builds or reuses the row view and fills it by row type: header rows set at most a title,
     * while item rows set the icon, title, note count, owner line and options menu.
     */
    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        final NotebookDao notebookDao = getItem(position);

        // A fresh view only looks up the children its layout has, so a holder made for a header
        // row has null item fields; reuse relies on ListView passing back a convertView of the
        // same view type.
        if (convertView == null) {
            holder = new ViewHolder();
            int type = notebookDao.getType();

            // Types outside the four constants fall through to the item layout.
            switch (type) {
                case TYPE_HEADER_TRASH:
                case TYPE_HEADER_NO_STACK:
                    convertView = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
                    break;
                case TYPE_HEADER_STACK:
                    convertView = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
                    holder.headTitleView = convertView.findViewById(R.id.head_title);
                    break;
                case TYPE_ITEM:
                default:
                    convertView = inflater.inflate(R.layout.item_notebook, parent, false);
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.titleView = convertView.findViewById(R.id.title);
                    holder.infoLayout = convertView.findViewById(R.id.info_layout);
                    holder.infoView = convertView.findViewById(R.id.info);
                    holder.ownerView = convertView.findViewById(R.id.owner);
                    holder.optionView = convertView.findViewById(R.id.options);
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stack headers only need their title rewritten on reuse.
        if (notebookDao.getType() == TYPE_HEADER_STACK) {
            holder.headTitleView.setText(notebookDao.getTitle());
        }

        // All item values are read once up front; the notebook id must be non-null because equals
        // is called on it.
        if (notebookDao.getType() == TYPE_ITEM) {
            String notebookId = notebookDao.getNotebookId();
            final String title = notebookDao.getTitle();
            boolean isDefault = notebookDao.isDefault();
            AclVo aclVo = notebookDao.getAcl();
            final long noteOwner = notebookDao.getUid();
            int noteCount = notebookDao.getNoteCount();

            // The shared and trash entries are matched by their fixed ids and get fixed icons and
            // text, ignoring the stored title. The shared entry has no menu, while the trash gets
            // the trash menu with its clear action.
            if (notebookId.equals("shared")) {
                holder.iconView.setImageResource(R.drawable.icon_allshare);
                holder.titleView.setText(R.string.all_shared_notes);
                holder.optionView.setVisibility(View.GONE);
                holder.infoLayout.setVisibility(View.VISIBLE);
            } else if (notebookId.equals("trash")) {
                holder.iconView.setImageResource(R.drawable.icon_trach);
                holder.titleView.setText(R.string.trashcan);
                holder.optionView.setVisibility(View.VISIBLE);
                holder.infoLayout.setVisibility(View.VISIBLE);
                setPopupMenu(R.menu.option_trash, notebookDao, holder.optionView);
            } else if (notebookDao.isSmartNotebook()) {
                holder.iconView.setImageResource(R.drawable.icon_notebook_smart);
                holder.titleView.setText(title);
                holder.optionView.setVisibility(View.VISIBLE);
                holder.infoLayout.setVisibility(View.GONE);
                setPopupMenu(R.menu.option_smart_notebook, notebookDao, holder.optionView);
            } else {
                // The default notebook is checked before ACL state, so it keeps the default icon
                // and menu whatever its sharing settings.
                if (isDefault) {
                    holder.iconView.setImageResource(R.drawable.icon_notebook_default);
                    setPopupMenu(R.menu.option_default_notebook, notebookDao, holder.optionView);
                } else if (aclVo != null && aclVo.isEnabled()) {
                    HashMap<Long, AclVo.DSMUserVo> dsmUser = aclVo.getDSMUser();
                    HashMap<Long, AclVo.DSMGroupVo> dsmGroup = aclVo.getDSMGroup();
                    if (aclVo.getPublic() != null) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                    } else if (CollectionUtils.isNullOrEmpty(dsmUser) && CollectionUtils.isNullOrEmpty(dsmGroup)) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook);
                    } else {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                    }

                    setPopupMenu(R.menu.option_notebook, notebookDao, holder.optionView);
                } else {
                    // Without an enabled ACL the icon shows ownership: the plain icon when the
                    // owner uid equals NetUtils.getLinkedUID, otherwise the joined icon.
                    holder.iconView.setImageResource(
                            noteOwner == NetUtils.getLinkedUID(getContext())
                                    ? R.drawable.icon_notebook
                                    : R.drawable.icon_notebook_joined
                    );
                    setPopupMenu(R.menu.option_notebook, notebookDao, holder.optionView);
                }

                // An empty or null title is shown as the default notebook name.
                if (TextUtils.isEmpty(title)) {
                    holder.titleView.setText(R.string.default_notebook);
                } else {
                    holder.titleView.setText(title);
                }
                holder.optionView.setVisibility(View.VISIBLE);
                holder.infoLayout.setVisibility(View.VISIBLE);
            }

            // The count fills the note_count format string with the default locale, so a notebook
            // holding 5 notes shows that string with 5 in its placeholder.
            Resources resources = getContext().getResources();
            String infoText = String.format(
                    Locale.getDefault(),
                    resources.getString(R.string.note_count),
                    noteCount
            );
            holder.infoView.setText(infoText);
            // The owner line is written only for other users' notebooks and is cleared for every
            // other row, including the shared and trash rows.
            if (!notebookId.equals("shared")
                    && !notebookId.equals("trash")
                    && noteOwner != NetUtils.getLinkedUID(getContext())) {
                String ownerText = String.format(
                        Locale.getDefault(),
                        resources.getString(R.string.note_owner),
                        NetUtils.getOwnerName(getContext(), noteOwner)
                );
                holder.ownerView.setText(ownerText);
            } else {
                holder.ownerView.setText("");
            }

            // Applied last so photo-share mode overrides the visibility chosen above; otherwise
            // the earlier setting is kept.
            holder.optionView.setVisibility(mPhotoShare ? View.GONE : holder.optionView.getVisibility());
        }


        return convertView;
    }

    /**
     * Sets a new click listener on each bind, so a recycled options button opens the menu for the
     * row it currently shows. The menu is rebuilt on every click, so item visibility reflects the
     * dao's state at click time, not at bind time.
     */
    private void setPopupMenu (int resId, NotebookDao notebookDao, View anchorView) {
        anchorView.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getContext(), v);
            Menu menu = popup.getMenu();
            MenuInflater menuInflater = new MenuInflater(getContext());
            menuInflater.inflate(resId, menu);

            // Not every menu resource declares these items, and findItem returns null for ids a
            // menu lacks, hence the null checks here and below.
            MenuItem stackItemAdd = menu.findItem(R.id.add_to_stack);
            MenuItem stackItemRemove = menu.findItem(R.id.remove_from_stack);

            // Stack actions appear only when NetUtils.supportApi accepts this API name at version
            // 2. When it does, exactly one of add or remove shows, chosen by whether the notebook
            // already has a stack name; otherwise both are hidden.
            if (NetUtils.supportApi(getContext(), "SYNO.NoteStation.Notebook", 2)) {
                if (TextUtils.isEmpty(notebookDao.getStack())) {
                    if (stackItemAdd != null) stackItemAdd.setVisible(true);
                    if (stackItemRemove != null) stackItemRemove.setVisible(false);
                } else {
                    if (stackItemAdd != null) stackItemAdd.setVisible(false);
                    if (stackItemRemove != null) stackItemRemove.setVisible(true);
                }
            } else {
                if (stackItemAdd != null) stackItemAdd.setVisible(false);
                if (stackItemRemove != null) stackItemRemove.setVisible(false);
            }

            MenuItem menuItemShortcut    = menu.findItem(R.id.add_to_shortcut);
            MenuItem menuItemRemoveShort = menu.findItem(R.id.remove_shortcut);

            // Adding and removing a shortcut are likewise mutually exclusive, decided by
            // isShortcut.
            if (notebookDao.isShortcut()) {
                if (menuItemShortcut != null) menuItemShortcut.setVisible(false);
                if (menuItemRemoveShort != null) menuItemRemoveShort.setVisible(true);
            } else {
                if (menuItemShortcut != null) menuItemShortcut.setVisible(true);
                if (menuItemRemoveShort != null) menuItemRemoveShort.setVisible(false);
            }

            // Each item id dispatches to its action; ids not listed here only close the popup.
            // Returning true marks the click as handled.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.rename) {
                    rename(notebookDao);
                } else if (item.getItemId() == R.id.add_to_shortcut) {
                    addShortcut(notebookDao);
                } else if (item.getItemId() == R.id.remove_shortcut) {
                    removeShortcut(notebookDao);
                } else if (item.getItemId() == R.id.edit) {
                    editSmartNotebook(notebookDao);
                } else if (item.getItemId() == R.id.delete) {
                    delete(notebookDao);
                } else if (item.getItemId() == R.id.clear_trash) {
                    clearTrash();
                } else if (item.getItemId() == R.id.share) {
                    // The share dialog is told whether the id belongs to a smart notebook or a
                    // regular one, so it can pick the matching share kind.
                    final boolean isSmartNotebook = notebookDao.isSmartNotebook();
                    ShareDialogFragment fragment = ShareDialogFragment.newInstance(
                            isSmartNotebook? Common.SHARE_SMART_NOTEBOOK : Common.SHARE_NOTEBOOK,
                            notebookDao.getNotebookId()
                    );
                    fragment.show(
                            ((AppCompatActivity)getContext()).getSupportFragmentManager(),
                            ShareDialogFragment.TAG);
                } else if (item.getItemId() == R.id.add_to_stack) {
                    addToStack(notebookDao.getNotebookId());
                } else if (item.getItemId() == R.id.remove_from_stack) {
                    removeFromStack(notebookDao.getNotebookId());
                }
                popup.dismiss();

                return true;
            });
            popup.show();
        });
    }

    /**
     * Opens the rename dialog prefilled with the current title and, on confirm, trims the entry; a
     * title that is empty after trimming, such as three spaces, shows an error instead of starting
     * the loader.
     */
    private void rename (final NotebookDao notebookDao) {
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        RenameDialogFragment renameDialogFragment = RenameDialogFragment.newInstance(notebookDao.getTitle());
        renameDialogFragment.setCallbacks(title -> {
            title = title.trim();
            final String newTitle = title;
            if (TextUtils.isEmpty(newTitle)) {
                new ErrMsg(getContext()).setTitle(R.string.rename)
                        .setMessage(R.string.error_empty_notebook_title)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
            } else {
                // The trimmed title travels in the args bundle under noteTitle and is read back in
                // onCreateLoader, while the id and smart flag come from the captured dao.
                Bundle bundle = new Bundle();
                bundle.putString("noteTitle", title);
                LoaderManager loaderManager = LoaderManager.getInstance(activity);
                LoaderUtil.runLoader(
                        loaderManager,
                        308,
                        bundle,
                        new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                            @Override
                            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                                String title = args.getString("noteTitle");
                                String id_ = notebookDao.getNotebookId();
                                boolean isSmartNotebook = notebookDao.isSmartNotebook();

                                return new RenameNotebookLoader(getContext(), id_, title, isSmartNotebook);
                            }

                            @Override
                            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {}

                            @Override
                            public void onLoaderReset(Loader<Result<Integer>> loader) {}
                        }
                );
            }
        });
        renameDialogFragment.show(activity.getSupportFragmentManager(), RenameDialogFragment.TAG);
    }

    /**
     * Creates a shortcut in the SMART or NOTEBOOK category depending on the row. Only
     * AlreadyInShortcutException gets a message; success and any other failure pass without
     * feedback here.
     */
    private void addShortcut (final NotebookDao notebookDao) {
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        LoaderUtil.runLoader(
                loaderManager,
                101,
                null,
                new LoaderManager.LoaderCallbacks<Result<Uri>>() {
                    @Override
                    public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                        String id_ = notebookDao.getNotebookId();
                        if (notebookDao.isSmartNotebook()) {
                            return new CreateShortcutLoader(activity, id_, ShortcutDao.Category.SMART);
                        } else {
                            return new CreateShortcutLoader(activity, id_, ShortcutDao.Category.NOTEBOOK);
                        }
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> data) {
                        if (data.hasException()) {
                            if (data.getException() instanceof AlreadyInShortcutException) {
                                new ErrMsg(getContext())
                                        .setTitle(R.string.shortcut)
                                        .setMessage(R.string.error_already_in_shortcut)
                                        .setPositiveButton(R.string.str_ok, null)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Uri>> loader) {}
                }
        );
    }

    /**
     * Deletes the shortcut, choosing the category by the same rule as addShortcut; the loader's
     * result is not inspected.
     */
    private void removeShortcut (final NotebookDao notebookDao) {
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        LoaderUtil.runLoader(
                loaderManager,
                102,
                null,
                new LoaderManager.LoaderCallbacks<Result<Void>>() {
                    @Override
                    public Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
                        String id_ = notebookDao.getNotebookId();
                        if (notebookDao.isSmartNotebook()) {
                            return new DeleteShortcutLoader(activity, id_, ShortcutDao.Category.SMART);
                        } else {
                            return new DeleteShortcutLoader(activity, id_, ShortcutDao.Category.NOTEBOOK);
                        }
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Void>> loader, Result<Void> data) {
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Void>> loader) {

                    }
                }
        );
    }

    /**
     * Opens the smart notebook dialog prefilled from the saved search query, then on confirm
     * rebuilds a query and saves it with the edited title through SetSmartNotebookLoader. The dao
     * must carry a search query, since its fields are read without a null check.
     */
    private void editSmartNotebook (NotebookDao notebookDao) {
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        final String title = notebookDao.getTitle();

        final SearchQueryDao searchQueryDao = notebookDao.getSearchQueryDao();
        final String query = searchQueryDao.getKeyword();
        final String queryTitle = searchQueryDao.getTitle();
        final Long ctimeStart = searchQueryDao.getCtimeStart();
        final Long ctimeEnd = searchQueryDao.getCtimeEnd();
        final Long mtimeStart = searchQueryDao.getMtimeStart();
        final Long mtimeEnd = searchQueryDao.getMtimeEnd();
        final boolean tagAndOperator = searchQueryDao.getTagAndOperator();
        // Stored times are seconds and are multiplied by 1000 for the calendars, so 1,700,000,000
        // becomes 1,700,000,000,000 ms. The ctime checks run after the mtime ones, so any ctime
        // bound switches the type to CTIME and overwrites the matching calendar: with only
        // mtimeStart and ctimeEnd set, start comes from mtime, end from ctime, and the type is
        // CTIME.
        DateDialogFragment.Time timeType = DateDialogFragment.Time.MTIME;
        GregorianCalendar start = null;
        GregorianCalendar end = null;
        if (mtimeStart != null) {
            timeType = DateDialogFragment.Time.MTIME;
            start = new GregorianCalendar();
            start.setTimeInMillis(mtimeStart * 1000);
        }
        if (mtimeEnd != null) {
            timeType = DateDialogFragment.Time.MTIME;
            end = new GregorianCalendar();
            end.setTimeInMillis(mtimeEnd * 1000);
        }
        if (ctimeStart != null) {
            timeType = DateDialogFragment.Time.CTIME;
            start = new GregorianCalendar();
            start.setTimeInMillis(ctimeStart * 1000);
        }
        if (ctimeEnd != null) {
            timeType = DateDialogFragment.Time.CTIME;
            end = new GregorianCalendar();
            end.setTimeInMillis(ctimeEnd * 1000);
        }
        // The tag and notebook id lists are copied into new ArrayLists when present and passed as
        // null when absent.
        SmartNotebookDialogFragment fragment = SmartNotebookDialogFragment.newInstance(
                2,
                title,
                query,
                queryTitle,
                timeType,
                start,
                end,
                searchQueryDao.getTags() != null
                        ? new ArrayList<>(searchQueryDao.getTags())
                        : null,
                searchQueryDao.getNotebookIds() != null
                        ? new ArrayList<>(searchQueryDao.getNotebookIds())
                        : null,
                tagAndOperator
        );
        fragment.setCallbacks((editedTitle,
                               editedQuery,
                               editedQueryTitle,
                               editedTimeType,
                               editedTimeStart,
                               editedTimeEnd,
                               editedTags,
                               editedNotebookIds,
                               editedTagAndOperator) -> {

            // Only the bound pair matching the chosen time type is filled, turning milliseconds
            // back into seconds with integer division, so 1,700,000,000,999 ms becomes
            // 1,700,000,000; the other pair stays null. A null time type leaves all four bounds
            // null.
            Long mTimeStart = null;
            Long mTimeEnd = null;
            Long cTimeStart = null;
            Long cTimeEnd = null;
            {
                if (editedTimeType != null) {
                    if (editedTimeType == DateDialogFragment.Time.CTIME) {
                        if (editedTimeStart != null) {
                            cTimeStart = editedTimeStart.getTimeInMillis()/1000;
                        }
                        if (editedTimeEnd != null) {
                            cTimeEnd = editedTimeEnd.getTimeInMillis()/1000;
                        }
                    } else if (editedTimeType == DateDialogFragment.Time.MTIME) {
                        if (editedTimeStart != null) {
                            mTimeStart = editedTimeStart.getTimeInMillis()/1000;
                        }
                        if (editedTimeEnd != null) {
                            mTimeEnd = editedTimeEnd.getTimeInMillis()/1000;
                        }
                    }
                }

                // Null edited tags stay null in the query, while an empty list stays an empty
                // list, so the two cases reach createQueryVo differently.
                ArrayList<String> tagsCompleted = null;
                if (editedTags != null) {
                    tagsCompleted = new ArrayList<>();
                    for (String tagId: editedTags) {
                        // add to tags with suffix
                        tagsCompleted.add(tagId + Utils.getTagIdSuffix(getContext()));
                    }
                }

                // createQueryVo takes each end bound before its start bound, and the mtime pair
                // before the ctime pair.
                SmartVo.QueryVo queryVo = SmartVo.QueryVo.createQueryVo(
                        editedNotebookIds,
                        tagsCompleted,
                        mTimeEnd,
                        mTimeStart,
                        cTimeEnd,
                        cTimeStart,
                        editedQueryTitle,
                        editedQuery,
                        editedTagAndOperator
                );
                // The loader callbacks capture queryVo and editedTitle; the save result is not
                // inspected.
                LoaderUtil.runLoader(
                        LoaderManager.getInstance(activity),
                        1004,
                        null,
                        new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                            @Override
                            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                                String id_ = notebookDao.getNotebookId();
                                SetSmartNotebookLoader setSmartNotebookLoader = new SetSmartNotebookLoader(activity, id_);
                                setSmartNotebookLoader.setTitle(editedTitle);
                                setSmartNotebookLoader.setQueryVo(queryVo);
                                return setSmartNotebookLoader;
                            }

                            @Override
                            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) { }

                            @Override
                            public void onLoaderReset(Loader<Result<Integer>> loader) { }
                        }
                );
            }
        });
        fragment.show(activity.getSupportFragmentManager(), SmartNotebookDialogFragment.TAG);
    }

    /**
     * Asks for confirmation with a message matching the notebook kind, then starts the matching
     * delete loader under its own loader id. The row is removed at once, before the loader
     * finishes, and the listener hears of the deletion in onLoadFinished whatever value comes
     * back.
     */
    private void delete (final NotebookDao notebookDao) {
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        boolean isSmartNotebook = notebookDao.isSmartNotebook();
        new ErrMsg(getContext())
                .setTitle(R.string.delete)
                .setMessage(
                        isSmartNotebook
                        ? R.string.delete_smart_notebook_confirm
                        : R.string.delete_notebook_confirm
                )
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    LoaderManager loaderManager = LoaderManager.getInstance(activity);
                    LoaderUtil.runLoader(
                            loaderManager,
                            isSmartNotebook? 1003 : 303,
                            null,
                            new LoaderManager.LoaderCallbacks<Integer>() {
                                @Override
                                public Loader<Integer> onCreateLoader(int id, Bundle args) {
                                    String id_ = notebookDao.getNotebookId();
                                    return isSmartNotebook
                                            ? new DeleteSmartNotebookLoader(activity, id_)
                                            : new DeleteNotebookLoader(activity, id_);
                                }

                                @Override
                                public void onLoadFinished(Loader<Integer> loader, Integer data) {
                                    if (mOnDeleteListener != null) {
                                        mOnDeleteListener.onNotebookDeleted(notebookDao.getNotebookId());
                                    }
                                }

                                @Override
                                public void onLoaderReset(Loader<Integer> loader) {}
                            }
                    );
                    removeItem(notebookDao);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * After confirmation, empties the trash through ClearTrashLoader and redraws when it finishes;
     * the rows are not changed here, so the trash row shows whatever note count its dao still
     * holds.
     */
    private void clearTrash () {

        final AppCompatActivity activity = (AppCompatActivity) getContext();
        new ErrMsg(getContext())
                .setTitle(R.string.clean_trash)
                .setMessage(R.string.clear_all_confirm)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    LoaderManager loaderManager = LoaderManager.getInstance(activity);
                    LoaderUtil.runLoader(
                            loaderManager,
                            304,
                            null,
                            new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                                @Override
                                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                                    return new ClearTrashLoader(activity);
                                }

                                @Override
                                public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onLoaderReset(Loader<Result<Integer>> loader) {}
                            }
                    );
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lets the user pick a stack in a dialog and only then starts AddToStackLoader with the
     * notebook id and the chosen stack; dismissing the dialog without a pick starts nothing from
     * here.
     */
    private void addToStack (final String notebookId) {

        final AppCompatActivity activity = (AppCompatActivity) getContext();
        StackListDialogFragment stackListDialogFragment = StackListDialogFragment.newInstance();
        stackListDialogFragment.setCallbacks(stack -> {
            LoaderManager loaderManager = LoaderManager.getInstance(activity);
            LoaderUtil.runLoader(
                loaderManager,
                306,
                null,
                new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        return new AddToStackLoader(activity, notebookId, stack);
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) { }

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) { }
                }
            );
        });
        stackListDialogFragment.show(
                activity.getSupportFragmentManager(),
                StackListDialogFragment.TAG
        );
    }

    /**
     * Runs RemoveFromStackLoader straight away with no confirmation step; its result is not
     * inspected.
     */
    private void removeFromStack (final String notebookId) {

        final AppCompatActivity activity = (AppCompatActivity) getContext();
        LoaderManager loaderManager = LoaderManager.getInstance(activity);
        LoaderUtil.runLoader(
                loaderManager,
                307,
                null,
                new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        return new RemoveFromStackLoader(activity, notebookId);
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) { }

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) { }
                }
        );
    }


    /**
     * Caches child views in the row view's tag; which fields are set depends on the layout
     * inflated for the row type, and the rest stay null.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        LinearLayout infoLayout;
        TextView infoView;
        TextView ownerView;
        ImageView optionView;
        TextView headTitleView;
    }
}
