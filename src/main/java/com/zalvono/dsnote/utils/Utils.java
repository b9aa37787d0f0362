package com.zalvono.dsnote.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.App;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.LoginActivity;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.fragments.RenameDialogFragment;
import com.zalvono.dsnote.fts.ConjunctiveToken;
import com.zalvono.dsnote.fts.TrimChtSymbols;
import com.zalvono.dsnote.fts.TrimSymbols;
import com.zalvono.dsnote.loaders.CreateNotebookLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.models.NoteIdInfo;
import com.zalvono.dsnote.net.ApiNSNotebook;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.receivers.TodoNotificationReceiver;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.tasks.LogoutTask;
import com.zalvono.dsnote.vos.api.NotebookListVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.vos.html.ImageVo;
import com.zalvono.sylib.util.IOUtils;

import org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Authority of the app's FileProvider: the package name plus this suffix.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Joins the local and the remote id of a note in the value built by getNoteIdSet.
     */
    private static final String NOTE_ID_SET_SEPARATOR = "|";

    private static final String ACTION_TODO_REMINDER = "com.zalvono.dsnote.TODO_REMINDER";

    /**
     * Longest side, in pixels, of an image attachment after resizeBitmap.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    private static final int LOADER_CREATE_NOTEBOOK = 1208;

    /* ---------------------------------------------------------------------------------------- */
    /* Providers                                                                                 */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Drops and recreates every table of the note database.
     */
    public static void resetNoteProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(NoteProvider.AUTHORITY);
        if (client == null) {
            return;
        }
        try {
            NoteProvider provider = (NoteProvider) client.getLocalContentProvider();
            if (provider != null) {
                provider.dropDatabase();
            }
        } finally {
            client.release();
        }
    }

    /**
     * Deletes every todo and sub-task, cancelling their reminder alarms first.
     */
    public static void resetTodoProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(TodoProvider.CONTENT_URI_TODOS, new String[]{"object_id"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String todoId = cursor.getString(0);
                    if (!TextUtils.isEmpty(todoId)) {
                        cancelTodoReminderNotification(context, todoId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "resetTodoProvider", e);
        } finally {
            IOUtils.closeSilently(cursor);
        }
        resolver.delete(TodoProvider.CONTENT_URI_TODOS, null, null);
    }

    /**
     * Deletes the search keys of every note and attachment.
     */
    public static void resetSearchProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(SearchProvider.CONTENT_URI_SEARCHES, null, null);
        resolver.delete(SearchProvider.CONTENT_URI_ATTACHES, null, null);
    }

    /**
     * Deletes every queued push action.
     */
    public static void resetSyncProvider(Context context) {
        context.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS, null, null);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Local and remote ids                                                                      */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * The first column of the first row matching selection, or null when there is none.
     */
    private static String queryString(Context context, Uri uri, String column, String selection, String... selectionArgs) {
        for (String arg : selectionArgs) {
            if (arg == null) {
                return null;
            }
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * The server id of a local notebook; null when the notebook is unknown or not yet created on
     * the server.
     */
    public static String getRemoteNotebookId(Context context, String notebookId) {
        return queryString(context, NoteProvider.CONTENT_URI_NOTEBOOKS, "remote_object_id",
                "object_id = ? ", notebookId);
    }

    public static String getRemoteNoteId(Context context, String noteId) {
        return queryString(context, NoteProvider.CONTENT_URI_NOTES, "remote_object_id",
                "object_id = ? ", noteId);
    }

    public static String getRemoteSmartId(Context context, String smartId) {
        return queryString(context, NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, "remote_object_id",
                "object_id = ? ", smartId);
    }

    public static String getRemoteTodoId(Context context, String todoId) {
        return queryString(context, TodoProvider.CONTENT_URI_TODOS, "remote_object_id",
                "object_id = ? ", todoId);
    }

    /**
     * The server id of an attachment of the note; null when it was never uploaded.
     */
    public static String getRemoteFileId(Context context, String fileId, String noteId) {
        return queryString(context, NoteProvider.CONTENT_URI_FILES, "remote_file_id",
                "file_id = ? and parent_id = ? ", fileId, noteId);
    }

    /**
     * The local id of the attachment of the note that the content refers to by ref.
     */
    public static String getFileIdByRef(Context context, String ref, String noteId) {
        return queryString(context, NoteProvider.CONTENT_URI_FILES, "file_id",
                "ref = ? and parent_id = ? ", ref, noteId);
    }

    /**
     * The local id of the note with this server id, or null when no local note has it.
     */
    public static String getNoteId(Context context, String remoteNoteId) {
        return queryString(context, NoteProvider.CONTENT_URI_NOTES, "object_id",
                "remote_object_id = ? ", remoteNoteId);
    }

    public static String getNotebookId(Context context, String remoteNotebookId) {
        return queryString(context, NoteProvider.CONTENT_URI_NOTEBOOKS, "object_id",
                "remote_object_id = ? ", remoteNotebookId);
    }

    public static String getSmartNotebookId(Context context, String remoteSmartId) {
        return queryString(context, NoteProvider.CONTENT_URI_SMART_NOTEBOOKS, "object_id",
                "remote_object_id = ? ", remoteSmartId);
    }

    public static boolean isNoteExistInDatabase(Context context, String noteId) {
        return queryString(context, NoteProvider.CONTENT_URI_NOTES, "object_id",
                "object_id = ? ", noteId) != null;
    }

    /**
     * Both ids of a note in one value, so a push queued for a note that is deleted locally can
     * still name it on the server: the local id alone when the note has no other server id,
     * otherwise "localId|remoteId". Read it back with parseNoteIdSet.
     */
    public static String getNoteIdSet(Context context, String noteId) {
        String remoteNoteId = getRemoteNoteId(context, noteId);
        if (TextUtils.isEmpty(remoteNoteId) || remoteNoteId.equals(noteId)) {
            return noteId;
        }
        return noteId + NOTE_ID_SET_SEPARATOR + remoteNoteId;
    }

    public static NoteIdInfo parseNoteIdSet(String noteIdSet) {
        if (noteIdSet == null) {
            return new NoteIdInfo(null, null);
        }
        int index = noteIdSet.indexOf(NOTE_ID_SET_SEPARATOR);
        if (index < 0) {
            return new NoteIdInfo(noteIdSet, null);
        }
        return new NoteIdInfo(noteIdSet.substring(0, index),
                noteIdSet.substring(index + NOTE_ID_SET_SEPARATOR.length()));
    }

    /**
     * Asks the server for the user's default (preset) notebook and returns its server id, or null
     * when it cannot be found. When a local notebook has that id it becomes the local default
     * notebook. Runs a network request: not on the main thread.
     */
    public static String fetchRemoteDefaultNotebookId(Context context) {
        try {
            ApiNSNotebook api = new ApiNSNotebook(context);
            api.setApiName("SYNO.NoteStation.Notebook")
                    .setApiMethod(ApiNSNotebook.Method.LIST)
                    .setApiVersion(1);
            NotebookListVo vo = api.call(NotebookListVo.class);
            VoUtils.assertNotError(vo);
            NotebookListVo.NotebooksDataVo data = vo.getData();
            if (data == null || data.getNotebooks() == null) {
                return null;
            }
            long uid = NetUtils.getLinkedUID(context);
            for (NotebookVo.NotebookDataVo notebook : data.getNotebooks()) {
                OwnerVo owner = notebook.getOwner();
                if (notebook.isPreset() && owner != null && owner.getUID() == uid) {
                    String remoteId = notebook.getObjectId();
                    String localId = getNotebookId(context, remoteId);
                    if (!TextUtils.isEmpty(localId)) {
                        NetUtils.setDefaultNotebookId(context, localId);
                    }
                    return remoteId;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "fetchRemoteDefaultNotebookId", e);
        }
        return null;
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Tags                                                                                      */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * The suffix that makes a tag title a tag id: "@" and the logged-in user's uid.
     */
    public static String getTagIdSuffix(Context context) {
        return "@" + NetUtils.getLinkedUID(context);
    }

    /**
     * The id of the logged-in user's tag with this title, as the server forms it.
     */
    public static String createTagId(String title, Context context) {
        return title + getTagIdSuffix(context);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Notebooks                                                                                 */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Asks for a title and creates a notebook with it; the notebook lists update from the
     * provider.
     */
    public static void createNotebook(final Activity activity, final Fragment fragment) {
        RenameDialogFragment dialog = RenameDialogFragment.newInstance("");
        dialog.setCallbacks(title -> {
            final String newTitle = title == null ? "" : title.trim();
            if (TextUtils.isEmpty(newTitle)) {
                new ErrMsg(activity).setMessage(R.string.error_empty_notebook_title)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
                return;
            }
            final Context appContext = activity.getApplicationContext();
            LoaderUtil.runLoader(
                    LoaderManager.getInstance((FragmentActivity) activity),
                    LOADER_CREATE_NOTEBOOK,
                    null,
                    new LoaderManager.LoaderCallbacks<Result<Uri>>() {
                        @Override
                        public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                            return new CreateNotebookLoader(appContext, newTitle);
                        }

                        @Override
                        public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> data) {}

                        @Override
                        public void onLoaderReset(Loader<Result<Uri>> loader) {}
                    });
        });
        dialog.show(fragment.getParentFragmentManager(), RenameDialogFragment.TAG);
    }

    /**
     * A random-looking but stable id part for the given text: its MD5 in hex.
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return new String(Hex.encodeHex(bytes));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Search                                                                                    */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * The search keys stored for a text: punctuation becomes word breaks, and words joined by a
     * connector ("e-mail") are also kept joined ("email e mail"), matching how queries are cut.
     */
    public static String parseToken(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String result = TrimChtSymbols.process(text);
        result = TrimSymbols.process(result);
        return ConjunctiveToken.process(result);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Sync service                                                                              */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Holds back periodic pulls while a todo is being edited; resumeSyncService lets them run
     * again.
     */
    public static void pauseSyncService(Activity activity) {
        Intent intent = new Intent(activity, SyncService.class);
        intent.putExtra("action", SyncService.Action.PULL_PAUSE);
        ServiceHelper.startService(activity, intent);
    }

    public static void resumeSyncService(Activity activity) {
        Intent intent = new Intent(activity, SyncService.class);
        intent.putExtra("action", SyncService.Action.PULL_RESUME);
        ServiceHelper.startService(activity, intent);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Session                                                                                   */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Tells the user that the server's note data changed and the app must log in again, then
     * logs out and opens the login screen.
     */
    public static void errorLogoutWithConfirm(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(R.string.error_ns_data_changed_need_relogin)
                .setPositiveButton(R.string.str_ok, (d, which) -> logout(activity))
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void logout(final Activity activity) {
        final String address = NetUtils.getAddress(activity);
        final String account = NetUtils.getAccount(activity);

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.unlink));
        progressDialog.show();

        LogoutTask logoutTask = new LogoutTask(activity);
        logoutTask.setOnFinishListener(() -> {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(activity, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("logout", "logout");
            bundle.putString("address", address);
            bundle.putString("account", account);
            intent.putExtras(bundle);
            activity.finishAffinity();
            activity.startActivity(intent);
        });
        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leaves the app: closes every activity of the task.
     */
    public static void exit(Activity activity) {
        activity.finishAffinity();
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Files                                                                                     */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * A content URI other apps can open for a file of this app (the FileProvider with authority
     * "<package>.fileprovider"); pass it with grantUriPermission.
     */
    public static Uri getFileProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
    }

    /**
     * Lets the app receiving the intent read the content URIs it carries.
     */
    public static void grantUriPermission(Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Asks the user what kind of file the URI holds and opens it as that kind.
     */
    public static void selectMimeType(final Context context, final Uri uri) {
        final String[] types = {"text/*", "audio/*", "video/*", "image/*", "*/*"};
        new AlertDialog.Builder(context)
                .setTitle(R.string.select_mime_type_title)
                .setItems(R.array.select_mime_type_items, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, types[which]);
                    grantUriPermission(intent);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "selectMimeType", e);
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    /**
     * Whether the URI points at a file this app made for handing over, for example a photo taken
     * into its temporary attachment folder or a file shared through its own FileProvider.
     */
    public static boolean isDSNoteInternalUri(Context context, Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return TextUtils.equals(uri.getAuthority(), context.getPackageName() + FILE_PROVIDER_SUFFIX);
        }
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String[] folders = {
                    new File(context.getFilesDir(), NoteUtils.ATTACHMENT_TEMP).getCanonicalPath(),
                    context.getCacheDir().getCanonicalPath()
            };
            for (String folder : folders) {
                if (path.startsWith(folder + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "isDSNoteInternalUri", e);
        }
        return false;
    }

    /**
     * The local file shown by a tapped image of the note content, or null when the image has no
     * local source.
     */
    public static File getTappedImageFile(ImageVo vo) {
        if (vo == null || TextUtils.isEmpty(vo.getSrc())) {
            return null;
        }
        String src = vo.getSrc();
        Uri uri = Uri.parse(src);
        String path;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (uri.getScheme() == null) {
            try {
                path = URLDecoder.decode(src, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                path = src;
            }
        } else {
            return null;
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return new File(path);
    }

    /**
     * The MD5 of the stream's content as 32 lower-case hex digits. The stream is not closed.
     */
    public static String generateMD5(FileInputStream inputStream) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }
        return new String(Hex.encodeHex(digest.digest()));
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Bitmaps                                                                                   */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * The largest power of two to sample by so the decoded image is still at least reqWidth by
     * reqHeight. The options must hold the image size (outWidth, outHeight) from a bounds-only
     * decode; without it the factor is 1.
     */
    public static int getScaleFactor(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The bitmap scaled down so its longer side is at most 1024 pixels, keeping its proportions.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        return scaleToFit(bitmap, MAX_IMAGE_SIZE);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The bitmap turned upright for the given EXIF orientation.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "rotateBitmap", e);
            return bitmap;
        }
    }

    /**
     * The image decoded with its longer side at most maxSize pixels, or null when it cannot be
     * decoded.
     */
    public static Bitmap getResizedBitmapFromFile(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = getScaleFactor(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        return scaleToFit(bitmap, maxSize);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Times                                                                                     */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * Start (00:00 local time) of the day daysFromToday days from today, in unix seconds like
     * the stored due dates.
     */
    private static long getDayStartTime(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return calendar.getTimeInMillis() / 1000;
    }

    public static long getTodayTime() {
        return getDayStartTime(0);
    }

    public static long getTomorrowTime() {
        return getDayStartTime(1);
    }

    public static long getDayAfterTomorrowTime() {
        return getDayStartTime(2);
    }

    public static long getNext7DayTime() {
        return getDayStartTime(7);
    }

    public static long getNext30DayTime() {
        return getDayStartTime(30);
    }

    /**
     * A short date for a due or reminder time, with the weekday, the year when it is not this
     * year, and the time of day when it is not midnight. The time is in unix seconds.
     */
    public static String getReadableTime(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000);
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
                | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY
                | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
        if (calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            flags |= android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        }
        if (calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0) {
            flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
        }
        return android.text.format.DateUtils.formatDateTime(context, time * 1000, flags);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Todo alarms                                                                               */
    /* ---------------------------------------------------------------------------------------- */

    private static PendingIntent getReminderIntent(Context context, String todoId, int flags) {
        Intent intent = new Intent(context, TodoNotificationReceiver.class);
        intent.setAction(ACTION_TODO_REMINDER);
        // The data keeps the pending intents of different todos apart.
        intent.setData(Uri.fromParts("todo", todoId, null));
        intent.putExtra("todoId", todoId);
        return PendingIntent.getBroadcast(context, todoId.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getOverdueIntent(Context context, int flags) {
        Intent intent = new Intent(context, TodoNotificationReceiver.class);
        intent.setAction(Common.ACTION_TODO_OVERDUE);
        return PendingIntent.getBroadcast(context, Common.TODO_OVERDUE_REQUEST_CODE, intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the todo's reminder alarm to dueDate less reminderOffset (both in seconds), replacing an
     * earlier one. A todo without due date or reminder (-1), or whose reminder time has passed,
     * gets no alarm.
     */
    public static void updateTodoReminderNotification(Context context, String todoId, long dueDate, long reminderOffset) {
        if (TextUtils.isEmpty(todoId)) {
            return;
        }
        if (dueDate < 0 || reminderOffset < 0) {
            cancelTodoReminderNotification(context, todoId);
            return;
        }
        long triggerTime = (dueDate - reminderOffset) * 1000L;
        if (triggerTime <= System.currentTimeMillis()) {
            cancelTodoReminderNotification(context, todoId);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = getReminderIntent(context, todoId, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Removes the todo's reminder alarm and its shown reminder, if any.
     */
    public static void cancelTodoReminderNotification(Context context, String todoId) {
        if (TextUtils.isEmpty(todoId)) {
            return;
        }
        PendingIntent pendingIntent = getReminderIntent(context, todoId, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(todoId.hashCode());
        }
    }

    public static void updateTodoNotification(Context context, String todoId, long dueDate, long reminderOffset) {
        updateTodoReminderNotification(context, todoId, dueDate, reminderOffset);
    }

    public static void cancelTodoNotification(Context context, String todoId) {
        cancelTodoReminderNotification(context, todoId);
    }

    /**
     * Sets the daily overdue summary alarm to hour:minute local time, from the next such time on.
     */
    public static void updateTodoOverdueNotification(Context context, int hour, int minute) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pendingIntent = getOverdueIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void cancelTodoOverdueNotification(Context context) {
        PendingIntent pendingIntent = getOverdueIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    /**
     * Shows the number of overdue todos on the launcher icon, for launchers that take the
     * badge broadcast.
     */
    public static void updateBadgeIcon(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Texts and device                                                                          */
    /* ---------------------------------------------------------------------------------------- */

    /**
     * The string resource with "{0}" replaced by value.
     */
    public static String substString(int resId, String value) {
        return App.getContext().getString(resId).replace("{0}", value);
    }

    /**
     * Coordinates for display, for example "25.033964, 121.564468".
     */
    public static String getLocationString(double latitude, double longitude) {
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * The app's version name, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether the app is installed on removable storage, where its alarms are lost while the
     * storage is unmounted.
     */
    public static boolean isInstalledOnSdCard() {
        ApplicationInfo info = App.getContext().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }
}
