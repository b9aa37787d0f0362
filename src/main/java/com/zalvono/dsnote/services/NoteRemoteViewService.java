/*
 * Supplies the rows of app widget collections from the notes content provider. The service reads
 * the intent's notebookId extra and picks one of two factories: one lists the notes of a notebook
 * or of every notebook, the other lists shortcuts grouped under header rows. Each factory rebuilds
 * its backing list in onDataSetChanged with the Binder calling identity cleared. The widget host
 * then asks getCount and getViewAt for each position, so rows come only from the list the last
 * refresh left behind. Tapping a row fills extras into the collection's click template, which
 * opens MainActivity with the chosen note, notebook or tag.
 */
package com.zalvono.dsnote.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Widget collection service whose factory kind is decided once per intent, when the factory is
 * created.
 */
public class NoteRemoteViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The extra doubles as a mode switch: the literal "shortcut" selects the shortcut list,
        // and any other value, null included, goes to the notes factory, which treats it as a
        // notebook id or "allNotes".
        String notebookId = intent.getStringExtra("notebookId");
        if("shortcut".equals(notebookId)) {
            return new ShortcutsRemoteViewsFactory(this.getApplicationContext(), intent);
        } else {
            return new NotesRemoteViewsFactory(this.getApplicationContext(), intent);
        }
    }

    /**
     * Backs a note list widget; mNotes is replaced on each refresh and read by position in
     * getViewAt, so getCount and getViewAt must agree on the same list.
     */
    private static class NotesRemoteViewsFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final Gson mGson;
        /**
         * Fixed for the factory's lifetime, so a widget that changes notebook needs a new intent
         * and factory.
         */
        private final String mNotebookId;
        private List<NoteDao> mNotes;

        public NotesRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            mGson = new Gson();
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mNotebookId = intent.getStringExtra("notebookId");
            mNotes = new ArrayList<>();
        }

        @Override
        public void onCreate() {
            // Data is loaded in onDataSetChanged().
        }

        @Override
        public void onDestroy(){

        }

        @Override
        public int getCount() {
            return mNotes.size();
        }

        @Override
        public void onDataSetChanged() {
            // onDataSetChanged runs on a binder call from the widget host, so provider queries
            // would otherwise carry the host's identity; clearing makes them run as this app, and
            // the token puts the caller's identity back afterwards.
            final long token = Binder.clearCallingIdentity();

            mNotes.clear();

            // The fetched list replaces the field instead of filling the cleared one, so the clear
            // above only empties the old list before it is dropped.
            mNotes = fetchNoteList();

            Binder.restoreCallingIdentity(token);
        }

        private List<NoteDao> fetchNoteList() {
            List<NoteDao> noteList = new ArrayList<>();

            // With the passcode lock on, an empty list is returned, so the widget shows no notes
            // until the lock is turned off.
            if (PassCodeSettings.getPassCodeEnable()) {
                return noteList;
            }

            Cursor cursor = null;

            // "allNotes" lists every live, non-empty note owned by the linked account. Any other
            // non-null value is taken as a notebook id and matched against parent_id, and a
            // missing id matches no note. Both sort newest first by mtime.
            if(mNotebookId == null) {
                return noteList;
            } else if(mNotebookId.equals("allNotes")) {
                long uid = NetUtils.getLinkedUID(mContext);
                cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, null,
                        "owner = ? and recycle = ? and empty = ?",
                        new String[]{Long.toString(uid), "0", "0"}, "mtime collate nocase desc");
            } else {
                cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, null,
                        "parent_id = ? and recycle = ? and empty = ?",
                        new String[]{mNotebookId, "0", "0"}, "mtime collate nocase desc");
            }

            // A null cursor leaves the list empty, and the widget then shows no rows.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String noteId = cursor.getString(cursor.getColumnIndex("object_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String brief = cursor.getString(cursor.getColumnIndex("desc"));
                    long ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                    long mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
                    String thumbData = cursor.getString(cursor.getColumnIndex("thumb"));
                    // Thumb and acl columns hold JSON; Gson returns null for a null column, so a
                    // note without a thumb gets a null ThumbVo, which getViewAt checks before it
                    // loads an image.
                    ThumbVo thumbVo = mGson.fromJson(thumbData, ThumbVo.class);
                    boolean isEncrypt = cursor.getInt(cursor.getColumnIndex("encrypt")) == 1;
                    boolean isRecycle = cursor.getInt(cursor.getColumnIndex("recycle")) == 1;
                    String notebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
                    // Attachment count and shortcut status take extra lookups for each row, so a
                    // refresh costs more as the note count grows.
                    int attachmentCount = NoteUtils.getNoteAttachmentCount(mContext, noteId);
                    boolean isShortcut = NoteUtils.isShortcut(mContext, ShortcutDao.Category.NOTE, noteId);
                    long ownerUid = cursor.getLong(cursor.getColumnIndex("owner"));
                    String aclData = cursor.getString(cursor.getColumnIndex("acl"));
                    AclVo aclVo = mGson.fromJson(aclData, AclVo.class);
                    String perm = cursor.getString(cursor.getColumnIndex("perm"));
                    String sourceUrl = cursor.getString(cursor.getColumnIndex("source_url"));

                    NoteDao noteDao = NoteDao.createNoteDao(noteId,
                            title,
                            brief,
                            isEncrypt,
                            ctime,
                            mtime,
                            isRecycle,
                            attachmentCount,
                            thumbVo,
                            notebookId,
                            isShortcut,
                            ownerUid,
                            aclVo,
                            perm,
                            sourceUrl);
                    noteList.add(noteDao);
                }
                cursor.close();
            }

            return noteList;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A fresh RemoteViews is built on every call, so each visibility is set explicitly in
            // both branches and nothing carries over from an earlier row.
            final RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_item_note);
            NoteDao noteDao = mNotes.get(position);

            row.setTextViewText(R.id.title, noteDao.getTitle());
            // This brief text is a placeholder: both branches below overwrite R.id.info with the
            // time-prefixed text.
            row.setTextViewText(R.id.info, noteDao.getBrief());

            // mtime is stored in seconds and the formatter takes milliseconds; for example, a
            // stored 90 becomes 90000 ms.
            String mtime = DateUtils.getDateTimeString(mContext, noteDao.getMtime() * 1000L);
            // Encrypted notes show only the coloured time and the lock icon; brief, attachment and
            // thumbnail are hidden.
            if(noteDao.isEncrypt()) {
                row.setTextViewText(R.id.info, Html.fromHtml("<font color='#00b2eb'>" + mtime + "</font>"));
                row.setViewVisibility(R.id.attachment, View.GONE);
                row.setViewVisibility(R.id.thumb, View.GONE);
                row.setViewVisibility(R.id.encrypt, View.VISIBLE);
            } else {
                String brief = "";
                // A null brief becomes "", because string concatenation would otherwise print the
                // word null after the time.
                if (!TextUtils.isEmpty(noteDao.getBrief())) {
                    brief = noteDao.getBrief();
                }
                row.setTextViewText(R.id.info, Html.fromHtml("<font color='#00b2eb'>" + mtime + "</font> " + brief));
                row.setViewVisibility(R.id.attachment, noteDao.getAttachmentCount() > 0 ? View.VISIBLE : View.GONE);
                row.setViewVisibility(R.id.thumb, View.GONE);
                // The thumbnail shows only when the note has thumb metadata and the downloaded
                // thumb.png file exists on disk; otherwise it stays GONE as set just above.
                if (noteDao.getThumbVo() != null) {
                    String noteId = noteDao.getNoteId();
                    File imageFile = DownloadManager.getInstance(mContext, noteId).getFile(noteId, "thumb", "thumb.png");
                    if (imageFile != null && imageFile.exists()) {
                        row.setViewVisibility(R.id.thumb, View.VISIBLE);
                        // The bitmap is decoded from the file with the value 256 passed to
                        // Utils.getResizedBitmapFromFile, rather than loading the file at full
                        // size.
                        Bitmap bitmap = Utils.getResizedBitmapFromFile(imageFile, 256);
                        row.setImageViewBitmap(R.id.thumb, bitmap);
                    }
                }
                row.setViewVisibility(R.id.encrypt, View.GONE);
            }

            // Fill-in intent for the collection's pending intent template.
            Intent fillInIntent = new Intent(mContext, MainActivity.class);
            // These extras tell MainActivity to open this note, with its notebook, title and
            // recycle flag.
            fillInIntent.putExtra("category", ShortcutDao.Category.NOTE.toString());
            fillInIntent.putExtra("notebookId", noteDao.getNotebookId());
            fillInIntent.putExtra("noteId", noteDao.getNoteId());
            fillInIntent.putExtra("title", noteDao.getTitle());
            fillInIntent.putExtra("recycle", noteDao.isRecycle());
            row.setOnClickFillInIntent(R.id.root, fillInIntent);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every note row uses the single appwidget_item_note layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the list position, so a row's id changes when notes are added or
            // reordered.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Backs the shortcut widget; mShortcutDaos is a flat list in which each group's header row is
     * followed by that group's items, and getViewAt picks a layout by each entry's type.
     */
    private static class ShortcutsRemoteViewsFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final Gson mGson;
        private final List<ShortcutDao> mShortcutDaos;

        /**
         * Equals the number of type constants below; the host needs getViewTypeCount to cover
         * every layout getViewAt can return, so a new row type must raise it.
         */
        private static final int TYPE_MAX_COUNT = 3;

        /**
         * Values compared against ShortcutDao.getType in getViewAt; any type other than the two
         * header values is drawn as an item row.
         */
        public static final int TYPE_HEADER_NO_TITLE = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ITEM = 2;

        public ShortcutsRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            mGson = new Gson();
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mShortcutDaos = new ArrayList<>();
        }

        @Override
        public void onCreate() {
            // Data is loaded in onDataSetChanged().
        }

        @Override
        public void onDestroy(){

        }

        @Override
        public int getCount() {
            return mShortcutDaos.size();
        }

        @Override
        public void onDataSetChanged() {
            final long token = Binder.clearCallingIdentity();

            // Flattens the grouped result; for example, groups (notebook header, [A, B]) and
            // (notes header, [N]) become [header, A, B, notes header, N], giving getCount 5.
            List<Pair<ShortcutDao, List<ShortcutDao>>> data = fetchShortcutList();
            // The final list is cleared only after the fetch has finished.
            mShortcutDaos.clear();
            for(Pair<ShortcutDao, List<ShortcutDao>> pairs : data) {
                ShortcutDao header = pairs.first;
                List<ShortcutDao> shortcutList = pairs.second;
                mShortcutDaos.add(header);
                mShortcutDaos.addAll(shortcutList);
            }
            Binder.restoreCallingIdentity(token);
        }

        private List<Pair<ShortcutDao,List<ShortcutDao>>> fetchShortcutList() {
            List<Pair<ShortcutDao,List<ShortcutDao>>> datas = new ArrayList<>();
            List<ShortcutDao> notebookList = new ArrayList<>();
            List<ShortcutDao> noteList = new ArrayList<>();
            List<ShortcutDao> tagList = new ArrayList<>();
            // Stack headers are keyed and ordered by title through this comparator, so two stack
            // shortcuts with the same title share one map entry, and the stack groups come out in
            // title order.
            SortedMap<ShortcutDao, List<ShortcutDao>> stackShortcutMap = new TreeMap<>((Comparator<ShortcutDao>) (ShortcutDao shortcutA, ShortcutDao shortcutB) -> shortcutA.getTitle().compareTo(shortcutB.getTitle()));
            // Reads every shortcut row without a selection or sort order; the ordering is applied
            // after the loop.
            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_SHORTCUTS, null, null
                    , null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    String refObjectId = cursor.getString(cursor.getColumnIndex("ref_object_id"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    switch (ShortcutDao.Category.fromType(category)) {
                        case NOTEBOOK: {
                            ShortcutDao shortcutDao = createNotebook(refObjectId);
                            // The create helpers return null when the referenced row is gone, so
                            // such shortcuts are left out of the widget.
                            if(shortcutDao != null)
                                notebookList.add(shortcutDao);
                            break;
                        }
                        case NOTE: {
                            ShortcutDao shortcutDao = createNote(refObjectId);
                            if(shortcutDao != null)
                                noteList.add(shortcutDao);
                            break;
                        }
                        case TAG: {
                            ShortcutDao shortcutDao = createTag(refObjectId);
                            if(shortcutDao != null)
                                tagList.add(shortcutDao);
                            break;
                        }
                        case STACK: {
                            // Builds a header from the stack title only to look up or create the
                            // matching map entry; an entry already put for the same title is
                            // reused.
                            ShortcutDao headerDao = ShortcutDao.createNotebookHd(title);
                            List<ShortcutDao> stackList = stackShortcutMap.get(headerDao);
                            if(stackList == null) stackList = new ArrayList<>();
                            // Notebooks whose stack column equals the shortcut's title become the
                            // children of this stack header.
                            Cursor notebookCursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS, null
                                    , "stack = ?", new String[]{title}
                                    , null);
                            if(notebookCursor != null) {
                                while(notebookCursor.moveToNext()) {
                                    String notebookId = notebookCursor.getString(notebookCursor.getColumnIndex("object_id"));
                                    ShortcutDao shortcutDao = createNotebook(notebookId);
                                    // Children are tagged STACK; getViewAt draws STACK and
                                    // NOTEBOOK rows the same way.
                                    shortcutDao.setCategory(ShortcutDao.Category.STACK);
                                    stackList.add(shortcutDao);
                                }
                                notebookCursor.close();
                            }
                            stackShortcutMap.put(headerDao, stackList);
                            break;
                        }
                    }
                }
                cursor.close();
            }

            /**
             * Shortcut order
             * 1. Arrange children shortcuts by title
             * 2. Arrange category shortcut group by notebook > stack > note > tag
             */
            Comparator<ShortcutDao> shortcutComparator = (Comparator<ShortcutDao>) (ShortcutDao shortcutA, ShortcutDao shortcutB) -> shortcutA.getTitle().compareTo(shortcutB.getTitle());
            // Empty groups get no header, so they take up no rows.
            if(notebookList.size() > 0) {
                Collections.sort(notebookList, shortcutComparator);
                // The notebook group's header is built with an empty title.
                ShortcutDao headerDao = ShortcutDao.createNotebookHd("");
                datas.add(new Pair<>(headerDao, notebookList));
            }
            for(Map.Entry<ShortcutDao, List<ShortcutDao>> shortcutMap : stackShortcutMap.entrySet()) {
                ShortcutDao headerDao = shortcutMap.getKey();
                List<ShortcutDao> stackList = shortcutMap.getValue();
                // Stack groups are added even when no notebook matched, giving a header row with
                // no items below it.
                Collections.sort(stackList, shortcutComparator);
                datas.add(new Pair<>(headerDao, stackList));
            }
            if(noteList.size() > 0) {
                Collections.sort(noteList, shortcutComparator);
                ShortcutDao headerDao = ShortcutDao.createHd(ShortcutDao.Category.NOTE, mContext.getString(R.string.notes));
                datas.add(new Pair<>(headerDao, noteList));
            }
            if(tagList.size() > 0) {
                Collections.sort(tagList, shortcutComparator);
                ShortcutDao headerDao = ShortcutDao.createHd(ShortcutDao.Category.TAG, mContext.getString(R.string.tag));
                datas.add(new Pair<>(headerDao, tagList));
            }

            return datas;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Every row gets a fill-in intent aimed at MainActivity; header rows get it with no
            // extras.
            final ShortcutDao shortcutDao = mShortcutDaos.get(position);
            final Intent fillInIntent = new Intent(mContext, MainActivity.class);
            RemoteViews row = null;

            // Identity is cleared here as well, because item rows query the notes and notebooks
            // tables while they are built.
            long token = Binder.clearCallingIdentity();
            switch (shortcutDao.getType()) {
                case TYPE_HEADER_NO_TITLE:
                    // Rows of type TYPE_HEADER_NO_TITLE get their layout with no text set.
                    row = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_item_height_zero_hd);
                    break;
                case TYPE_HEADER:
                    row = new RemoteViews(mContext.getPackageName(), R.layout.item_shortcut_hd);
                    row.setTextViewText(R.id.head_title, shortcutDao.getTitle());
                    break;
                default: {
                    row = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_item_shortcut);
                    // The linked account's uid decides whether a note or notebook belongs to
                    // someone else, in which case the owner line is shown.
                    long linkedUid = NetUtils.getLinkedUID(mContext);
                    Resources resources = mContext.getResources();
                    switch (shortcutDao.getCategory()) {
                        case NOTE: {
                            String notebookId = null;
                            boolean recycle = false;
                            // The note row is read again on each bind, so time, lock, acl,
                            // notebook and recycle state reflect the table now rather than the
                            // last refresh.
                            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, null, "object_id = ?", new String[]{shortcutDao.getRefObjectId()}, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // The value comes from the ctime column, so the info line
                                    // shows the note's creation time, converted from seconds to
                                    // milliseconds below.
                                    long mTime = cursor.getLong(cursor.getColumnIndex("ctime"));
                                    int isEncrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
                                    String aclData = cursor.getString(cursor.getColumnIndex("acl"));
                                    notebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
                                    recycle = cursor.getInt(cursor.getColumnIndex("recycle")) == 1;
                                    String time = DateUtils.getDateTimeString(mContext, mTime * 1000);
                                    row.setTextViewText(R.id.info, time);
                                    row.setViewVisibility(R.id.owner, View.GONE);
                                    AclVo aclVo = mGson.fromJson(aclData, AclVo.class);
                                    // Ownership is checked before the ACL: a note owned by another
                                    // uid always gets the joined icon and an owner line, whatever
                                    // its ACL holds.
                                    if (linkedUid != shortcutDao.getUid()) {
                                        row.setImageViewResource(R.id.icon, R.drawable.icon_note_joined);
                                        String ownerName = String.format(Locale.getDefault(), resources.getString(R.string.note_owner), NetUtils.getOwnerName(mContext, shortcutDao.getUid()));
                                        row.setTextViewText(R.id.owner, ownerName);
                                        row.setViewVisibility(R.id.owner, View.VISIBLE);
                                    } else if (aclVo != null && aclVo.isEnabled()) {
                                        HashMap<Long, AclVo.DSMUserVo> dsmUsers = aclVo.getDSMUser();
                                        HashMap<Long, AclVo.DSMGroupVo> dsmGroups = aclVo.getDSMGroup();

                                        // In an enabled ACL a public entry takes priority, then
                                        // the plain icon is used only when both the user and the
                                        // group maps are null or empty; any user or group entry
                                        // gives the share icon.
                                        if (aclVo.getPublic() != null) {
                                            row.setImageViewResource(R.id.icon, R.drawable.icon_note_share);
                                        } else if (CollectionUtils.isNullOrEmpty(dsmUsers) && CollectionUtils.isNullOrEmpty(dsmGroups)) {
                                            row.setImageViewResource(R.id.icon, R.drawable.icon_note);
                                        } else {
                                            row.setImageViewResource(R.id.icon, R.drawable.icon_note_share);
                                        }
                                    } else {
                                        row.setImageViewResource(R.id.icon, R.drawable.icon_note);
                                    }

                                    row.setViewVisibility(R.id.lock, isEncrypt == 1 ? View.VISIBLE : View.GONE);
                                }
                                cursor.close();
                            }
                            // The title comes from the shortcut built at refresh time, not from
                            // the note row read above.
                            String title = shortcutDao.getTitle();
                            row.setTextViewText(R.id.title, title);

                            fillInIntent.putExtra("category", ShortcutDao.Category.NOTE.toString());
                            // If the note row is missing, notebookId stays null and recycle stays
                            // false in the intent.
                            fillInIntent.putExtra("notebookId", notebookId);
                            fillInIntent.putExtra("noteId", shortcutDao.getRefObjectId());
                            fillInIntent.putExtra("title", shortcutDao.getTitle());
                            fillInIntent.putExtra("recycle", recycle);
                            break;
                        }
                        case NOTEBOOK:
                        case STACK: {
                            // Only the preset flag and acl are read; count, owner and title come
                            // from the shortcut built at refresh.
                            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS, new String[]{"preset", "acl"}, "object_id = ?", new String[]{shortcutDao.getRefObjectId()}, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int isDefault = cursor.getInt(cursor.getColumnIndex("preset"));
                                    String aclData = cursor.getString(cursor.getColumnIndex("acl"));
                                    AclVo aclVo = mGson.fromJson(aclData, AclVo.class);

                                    // A preset notebook always shows the default notebook icon,
                                    // whatever its ACL holds.
                                    if (isDefault == 1) {
                                        row.setImageViewResource(R.id.icon, R.drawable.icon_notebook_default);
                                    } else {
                                        if (aclVo != null && aclVo.isEnabled()) {
                                            HashMap<Long, AclVo.DSMUserVo> dsmUsers = aclVo.getDSMUser();
                                            HashMap<Long, AclVo.DSMGroupVo> dsmGroups = aclVo.getDSMGroup();

                                            if (aclVo.getPublic() != null) {
                                                row.setImageViewResource(R.id.icon, R.drawable.icon_notebook_share);
                                            } else if (CollectionUtils.isNullOrEmpty(dsmUsers) && CollectionUtils.isNullOrEmpty(dsmGroups)) {
                                                row.setImageViewResource(R.id.icon, R.drawable.icon_notebook);
                                            } else {
                                                row.setImageViewResource(R.id.icon, R.drawable.icon_notebook_share);
                                            }
                                        } else if (linkedUid != NetUtils.getLinkedUID(mContext)) {
                                            row.setImageViewResource(R.id.icon, R.drawable.icon_notebook_joined);
                                        } else {
                                            row.setImageViewResource(R.id.icon, R.drawable.icon_notebook);
                                        }
                                    }

                                    // The count was computed when the list was refreshed, so it
                                    // can lag behind notes changed since then.
                                    String note_count = String.format(Locale.getDefault(), resources.getString(R.string.note_count), shortcutDao.getItemCount());
                                    row.setTextViewText(R.id.info, note_count);

                                    // The count text goes to head_title as well as info.
                                    row.setTextViewText(R.id.head_title, note_count);

                                    row.setViewVisibility(R.id.owner, View.GONE);
                                    if (linkedUid != shortcutDao.getUid()) {
                                        String ownerName = String.format(Locale.getDefault(), resources.getString(R.string.note_owner), NetUtils.getOwnerName(mContext, shortcutDao.getUid()));
                                        row.setTextViewText(R.id.owner, ownerName);
                                        row.setViewVisibility(R.id.owner, View.VISIBLE);
                                    }
                                }
                                cursor.close();
                            }
                            String title = shortcutDao.getTitle();
                            // An empty title falls back to the localized default notebook name.
                            if (TextUtils.isEmpty(title)) {
                                row.setTextViewText(R.id.title, mContext.getString(R.string.default_notebook));
                            } else {
                                row.setTextViewText(R.id.title, shortcutDao.getTitle());
                            }
                            row.setViewVisibility(R.id.lock, View.GONE);
                            // Stack children also open as a NOTEBOOK category with their own
                            // notebook id.
                            fillInIntent.putExtra("category", ShortcutDao.Category.NOTEBOOK.toString());
                            fillInIntent.putExtra("notebookId", shortcutDao.getRefObjectId());
                            break;
                        }
                        case TAG: {
                            // Tag rows need no query: icon, title and count all come from the
                            // shortcut, and the intent carries tagId and title.
                            row.setImageViewResource(R.id.icon, R.drawable.icon_tags);
                            String note_count = String.format(Locale.getDefault(), resources.getString(R.string.note_count), shortcutDao.getItemCount());
                            row.setViewVisibility(R.id.lock, View.GONE);
                            row.setTextViewText(R.id.title, shortcutDao.getTitle());
                            row.setTextViewText(R.id.info, note_count);
                            row.setViewVisibility(R.id.owner, View.GONE);
                            fillInIntent.putExtra("category", ShortcutDao.Category.TAG.toString());
                            fillInIntent.putExtra("tagId", shortcutDao.getRefObjectId());
                            fillInIntent.putExtra("title", shortcutDao.getTitle());
                            break;
                        }
                    }
                    break;
                }
            }
            // The identity is restored after any branch has run its queries.
            Binder.restoreCallingIdentity(token);

            // Fill-in intent for the collection's pending intent template.
            row.setOnClickFillInIntent(R.id.root, fillInIntent);
            return row;
        }

        /**
         * Builds a notebook shortcut from its notebooks row, or returns null when no row has this
         * id.
         */
        private ShortcutDao createNotebook(String notebookId) {
            ShortcutDao shortcutDao = null;
            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS, new String[]{"owner", "acl", "title", "preset"}, "object_id = ? "
                    , new String[]{notebookId}, "title collate nocase asc");
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    boolean isDefault = cursor.getInt(cursor.getColumnIndex("preset")) == 1;
                    String aclData = cursor.getString(cursor.getColumnIndex("acl"));
                    AclVo aclVo = mGson.fromJson(aclData, AclVo.class);
                    long userId = cursor.getLong(cursor.getColumnIndex("owner"));
                    // Child notes are counted with the notebook's owner uid passed along with the
                    // id.
                    int itemCount = NoteUtils.getChildNoteCount(mContext, notebookId, userId);

                    // The title is passed empty and set just below, once it is known whether this
                    // is the preset notebook.
                    shortcutDao = ShortcutDao.createNotebookShortcut(notebookId, ShortcutDao.Category.NOTEBOOK, ""
                            , itemCount, isDefault, aclVo);
                    shortcutDao.setUid(owner);
                    // Only a preset notebook with an empty title gets the localized default name;
                    // any other title, even an empty one, is kept as stored.
                    if(TextUtils.isEmpty(title) && isDefault) {
                        shortcutDao.setTitle(mContext.getString(R.string.default_notebook));
                    } else {
                        shortcutDao.setTitle(title);
                    }
                }
                cursor.close();
            }

            return shortcutDao;
        }

        /**
         * Builds a note shortcut from its notes row, or returns null when no row has this id; the
         * item count is always 0 for notes.
         */
        private ShortcutDao createNote(String noteId) {
            ShortcutDao shortcutDao = null;
            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES, new String[]{"owner", "acl", "title", "ctime"}, "object_id = ? "
                    , new String[]{noteId}, "title collate nocase asc");
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    long owner = cursor.getLong(cursor.getColumnIndex("owner"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    long ctime = cursor.getLong(cursor.getColumnIndex("ctime"));
                    String aclData = cursor.getString(cursor.getColumnIndex("acl"));
                    AclVo aclVo = mGson.fromJson(aclData, AclVo.class);

                    shortcutDao = ShortcutDao.createNoteShortcut(noteId, ShortcutDao.Category.NOTE, title, 0
                            , aclVo, ctime);
                    shortcutDao.setUid(owner);
                    // ctime is set here as well as being passed to the factory method above.
                    shortcutDao.setCtime(ctime);
                }
                cursor.close();
            }

            return shortcutDao;
        }

        /**
         * Builds a tag shortcut from its tags row, or returns null when no row has this tag_id.
         */
        private ShortcutDao createTag(String tagId) {
            ShortcutDao shortcutDao = null;
            Cursor cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_TAGS, new String[]{"title", "items"}, "tag_id = ? "
                    , new String[]{tagId}, "title collate nocase asc");
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    Type type = new TypeToken<ArrayList<String>>(){}.getType();
                    // items holds a JSON array of strings, and its size is the tag's count; for
                    // example ["a","b","c"] gives 3, while a null column gives 0.
                    List<String> items = mGson.fromJson(cursor.getString(cursor.getColumnIndex("items")), type);
                    int itemCount = 0;
                    if(items != null) itemCount = items.size();

                    shortcutDao = ShortcutDao.createTagShortcut(tagId, ShortcutDao.Category.TAG, title
                            , itemCount);

                }
                cursor.close();
            }

            return shortcutDao;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Three types: the untitled header, the titled header and the item row.
            return TYPE_MAX_COUNT;
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, as in the notes factory.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

}
