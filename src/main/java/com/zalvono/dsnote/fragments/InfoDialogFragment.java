/*
 * Shows a note's details in a retained dialog and lets the user edit them. On resume, a cursor
 * loader queries the notes provider for the note id taken from the arguments. updateView then
 * fills the rows, rebuilds the map child fragment and starts a background query for the parent
 * notebook's title. Title, source, tag and location edits each open a child dialog whose callback
 * saves through a loader run with LoaderUtil and then refreshes the row; a notebook move instead
 * reloads the notebook title. When created with encrypt set, a decrypt dialog is shown first, and
 * a failed decrypt dismisses this dialog.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.RenameNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.SetNoteGPSLoader;
import com.zalvono.dsnote.loaders.SetNoteSourceURLLoader;
import com.zalvono.dsnote.loaders.UpdateNoteTagsLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.tasks.SqlQueryTask;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.views.ChangePasswordButton;
import com.zalvono.dsnote.views.TwoRowItem;
import com.zalvono.sylib.utilities.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Serves as the callback for its two cursor queries and for the decrypt dialog; the save loaders
 * each use their own anonymous callbacks.
 */
public class InfoDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        EncryptDecryptDialogFragment.Callbacks {

    public static final String TAG = "InfoDialogFragment";

    /**
     * Loader ids are shared within this fragment's LoaderManager, so each operation needs a
     * distinct id. Rename and source URL use separate ids, so neither replaces a pending run of
     * the other.
     */
    private static final int NOTEBOOK_PATH_LOADER = 301;
    private static final int NOTE_INFO_LOADER = 401;
    private static final int EDIT_NOTE_LOADER = 407;
    private static final int EDIT_SOURCE_URL_LOADER = 408;
    private static final int SET_NOTE_LOCATION = 413;
    private static final int UPDATE_NOTE_TAG = 502;

    /**
     * Set in onAttach and used as the context for every loader, error dialog and query task
     * created here.
     */
    private Activity mActivity;
    private View mView;
    /**
     * Both ids come from the arguments in onCreate and are not reassigned afterwards.
     */
    private String mNoteId;
    private String mNotebookId;

    private TwoRowItem mTitleItem;
    private TwoRowItem mNotebookItem;
    private TwoRowItem mTagsItem;
    private TwoRowItem mCtimeItem;
    private TwoRowItem mtimeItem;
    private TwoRowItem mSourceItem;
    private TwoRowItem mHistoryItem;
    private TwoRowItem mLocationItem;
    private ChangePasswordButton mPassword;
    /**
     * Replaced with a new instance each time the note cursor loads; the location dialog callbacks
     * draw on whichever instance is current.
     */
    private SynoSupportMapFragment mapFragment;

    /**
     * The note's tags parsed from the tags JSON column and sorted. The next tag edit uses them as
     * the list of tags to mark false. They stay null when the column parses to null.
     */
    private ArrayList<String> mTags;
    private Gson mGson;
    /**
     * These hold the location currently shown. Coordinates count as set only when both are
     * nonzero, so a latitude of 0 with a longitude of 10 shows no marker.
     */
    private String mLocation;
    private double mLatitude;
    private double mLongitude;
    /**
     * Creates the dialog for a note that does not need decrypting first.
     */
    public static InfoDialogFragment newInstance(String noteId, String notebookId) {
        return newInstance(noteId, notebookId, false);
    }

    /**
     * The three argument keys written here are the ones onCreate reads back.
     */
    public static InfoDialogFragment newInstance(String noteId, String notebookId, boolean encrypt) {
        InfoDialogFragment infoFragment = new InfoDialogFragment();

        Bundle args = new Bundle();
        args.putString("noteId", noteId);
        args.putString("notebookId", notebookId);
        args.putBoolean("encrypt", encrypt);
        infoFragment.setArguments(args);

        return infoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded fields and the child dialog callbacks across
        // configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        final Bundle args = getArguments();
        mNoteId = args.getString("noteId");
        mNotebookId = args.getString("notebookId");
        mGson = new Gson();

        // encrypted notes have to be decrypted first
        boolean reDecrypted = args.getBoolean("encrypt", false);

        // The decrypt dialog is shown before any view exists; its success and failure come back to
        // this fragment through the Callbacks interface.
        if (reDecrypted) {
            requestDecrypt();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog_info, container, false);
        final Toolbar toolbar = mView.findViewById(R.id.toolbar);

        mTitleItem = mView.findViewById(R.id.title);
        mNotebookItem = mView.findViewById(R.id.notebook);
        mTagsItem = mView.findViewById(R.id.tags);
        mCtimeItem = mView.findViewById(R.id.ctime);
        mtimeItem = mView.findViewById(R.id.mtime);
        mSourceItem = mView.findViewById(R.id.source_url);
        mHistoryItem = mView.findViewById(R.id.history);
        mLocationItem = mView.findViewById(R.id.location);
        mPassword = mView.findViewById(R.id.password);

        // back
        toolbar.setNavigationOnClickListener(view -> {
            View rootView = view.getRootView();

            KeyEvent delDown = new KeyEvent(0, KeyEvent.KEYCODE_BACK);
            rootView.dispatchKeyEvent(delDown);

            KeyEvent delUp = new KeyEvent(1, KeyEvent.KEYCODE_BACK);
            rootView.dispatchKeyEvent(delUp);
        });

        // title
        mTitleItem.setOnEditButtonClickListener(view -> {
            final String noteTitle = mTitleItem.getInfo();
            rename(mNoteId, noteTitle);
        });

        // notebook
        mNotebookItem.setOnEditButtonClickListener(view -> {

            // The copy/move dialog is opened in move mode for just this note, starting from the
            // notebook id given at creation.
            final CopyMoveDialogFragment copyMoveFragment =
                    CopyMoveDialogFragment.newInstance("move", mNoteId, mNotebookId);
            copyMoveFragment.setCallbacks(new CopyMoveDialogFragment.Callbacks() {

                @Override
                public void onCopyCompleted(ArrayList<String> noteIds, String targetId) {}

                @Override
                public void onMovedCompleted(ArrayList<String> noteIds, String targetId) {

                    // update notebook title
                    final Bundle bundle = new Bundle();
                    bundle.putString("notebookId", targetId);
                    final LoaderManager loaderManager = LoaderManager.getInstance(InfoDialogFragment.this);
                    // restartLoader drops any earlier notebook query and builds a new one with the
                    // target id; forceLoad makes it start loading immediately.
                    loaderManager
                            .restartLoader(NOTEBOOK_PATH_LOADER, bundle, InfoDialogFragment.this)
                            .forceLoad();
                }
            });

            copyMoveFragment.show(requireFragmentManager(), CopyMoveDialogFragment.TAG);
        });

        // tags
        mTagsItem.setOnEditButtonClickListener(view -> {
            TagEditDialogFragment tagFragment = TagEditDialogFragment.newInstance(mNoteId, mTags);
            tagFragment.setCallbacks(updateTags -> {
                // previous tags are marked false, the chosen ones true
                LinkedHashMap<String, Boolean> updateTagsSpec = new LinkedHashMap<>();
                if (mTags != null) {
                    for (String tag : mTags) {
                        updateTagsSpec.put(tag, false);
                    }
                }

                if (updateTags != null) {
                    for (String tag : updateTags) {
                        updateTagsSpec.put(tag, true);
                    }
                }

                editTags(updateTagsSpec);
                // Replacing mTags makes the next edit compare against this selection instead of
                // the one loaded from the cursor.
                mTags = updateTags;

                // A null selection leaves the row showing the previous text even though mTags is
                // now null.
                if (updateTags != null) {
                    mTagsItem.setInfo(TextUtils.join(", ", updateTags));
                }
            });
            tagFragment.show(requireFragmentManager(), TagEditDialogFragment.TAG);
        });

        // source
        mSourceItem.setOnEditButtonClickListener(view -> {
            final String sourceURL = mSourceItem.getInfo();
            editSourceURL(mNoteId, sourceURL);
        });

        mSourceItem.setOnClickListener(view -> {
            final String sourceURL = mSourceItem.getInfo();

            if (!TextUtils.isEmpty(sourceURL)) {
                Uri uri = sourceURL.startsWith("http")
                        ? Uri.parse(sourceURL)
                        : Uri.parse("http://" + sourceURL);

                // If the value is still not a valid URL after prefixing, an error dialog is shown
                // and no browser intent is started.
                if (!URLUtil.isValidUrl(uri.toString())) {
                    new ErrMsg(mActivity)
                            .setTitle(R.string.source_url)
                            .setMessage(R.string.error_invalid_url)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                    return;
                }

                Intent sourceIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(sourceIntent);
            }
        });

        // history
        mHistoryItem.setOnEditButtonClickListener(view -> {
            HistoryListDialogFragment.newInstance(mNoteId)
                    .show(requireFragmentManager(), HistoryListDialogFragment.TAG);
        });

        // location
        mLocationItem.setOnEditButtonClickListener(view -> {
            // The map dialog opens on the current coordinates and label, which are 0, 0 and
            // possibly empty when no location is set.
            MapDialogFragment mapDialogFragment =
                    MapDialogFragment.newInstance(mLatitude, mLongitude, mLocation);

            mapDialogFragment.setCallbacks(new MapDialogFragment.Callbacks() {

                @Override
                public void OnMarkerSelected(Address address, String location) {
                    // The fields are updated before editMap runs, so the redrawn map, the row
                    // label and the saved values all use the chosen address.
                    mLatitude = address.getLatitude();
                    mLongitude = address.getLongitude();
                    mLocation = location;

                    // update map
                    GoogleMap map = mapFragment.getMap();
                    if (map != null) {
                        map.clear();
                        LatLng latLng = new LatLng(mLatitude, mLongitude);
                        map.addMarker(
                                new MarkerOptions().position(latLng).title(mLocation));
                        // The camera zooms to level 12 on the marker, the same zoom updateView
                        // uses for the initial marker.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
                    }
                    mView.findViewById(R.id.map).setVisibility(View.VISIBLE);

                    editMap(mLatitude, mLongitude, mLocation);
                }

                @Override
                public void onMarkerCleared() {
                    // Clearing resets to 0, 0 and an empty label; editMap then shows the none
                    // string and saves those values.
                    mLatitude = 0;
                    mLongitude = 0;
                    mLocation = "";

                    // update map
                    GoogleMap map = mapFragment.getMap();
                    if (map != null) {
                        map.clear();
                    }
                    mView.findViewById(R.id.map).setVisibility(View.GONE);

                    editMap(mLatitude, mLongitude, mLocation);
                }
            });
            mapDialogFragment.show(requireFragmentManager(), MapDialogFragment.TAG);
        });

        // encrypt
        mPassword.setOnEditButtonClickListener(view -> {
            ChangePasswordDialogFragment.newInstance(mNoteId, mNotebookId)
                    .show(requireFragmentManager(), ChangePasswordDialogFragment.TAG);
        });

        // Connectivity is checked once, when the view is created, so the history row stays hidden
        // if the device goes online later.
        boolean isOnline = NetworkUtil.isNetworkConnected(mActivity);
        if (!isOnline) mHistoryItem.setVisibility(View.GONE);

        return mView;
    }

    @Override
    public void onDestroyView() {

        // On a retained instance the dialog's dismiss listener is cleared before the view is torn
        // down. This keeps the dialog's dismissal during teardown from reaching the fragment's
        // dismiss handling.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    private void rename(final String noteId, final String noteTitle) {
        final RenameDialogFragment renameFragment = RenameDialogFragment.newInstance(noteTitle);
        renameFragment.setCallbacks(newTitle -> {
            // The title is trimmed before checking, so a title of only spaces counts as empty: an
            // error dialog is shown and no loader runs.
            newTitle = newTitle.trim();
            if (TextUtils.isEmpty(newTitle)) {
                final ErrMsg err = new ErrMsg(mActivity);
                err.setTitle(R.string.rename)
                    .setMessage(R.string.error_empty_note_title)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
            } else {

                final Bundle args = new Bundle();
                args.putString("noteId", noteId);
                args.putString("noteTitle", newTitle);
                LoaderUtil.runLoader(LoaderManager.getInstance(this), EDIT_NOTE_LOADER, args,
                        new LoaderManager.LoaderCallbacks<Void>() {

                            // Filled in onCreateLoader from the bundle, so onLoadFinished shows
                            // the same title the RenameNoteLoader was built with.
                            private String title;
                            @Override
                            public Loader<Void> onCreateLoader(int id, Bundle args) {
                                final String noteId = args.getString("noteId");
                                title = args.getString("noteTitle");

                                return new RenameNoteLoader(mActivity, noteId, title);
                            }

                            @Override
                            public void onLoadFinished(Loader<Void> loader, Void data) {
                                mTitleItem.setInfo(title);
                            }

                            @Override
                            public void onLoaderReset(Loader<Void> loader) {}
                        });
            }
        });
        renameFragment.show(requireFragmentManager(), RenameDialogFragment.TAG);
    }

    private void editSourceURL(String noteId, String sourceURL) {
        final EditSourceURLDialogFragment sourceFragment =
                EditSourceURLDialogFragment.newInstance(sourceURL);
        // The new value is passed to the loader as entered; the only URL check is the one made
        // when the row is clicked.
        sourceFragment.setCallbacks(newSourceURL -> {
            Bundle args = new Bundle();
            args.putString("noteId", noteId);
            args.putString("sourceURL", newSourceURL);
            LoaderUtil.runLoader(LoaderManager.getInstance(this), EDIT_SOURCE_URL_LOADER, args,
                    new LoaderManager.LoaderCallbacks<Void>() {
                        // Captured in onCreateLoader so the row shows exactly the value this
                        // loader saved.
                        private String mSourceURL;

                        @Override
                        public Loader<Void> onCreateLoader(int id, Bundle args) {
                            String noteId = args.getString("noteId");
                            mSourceURL = args.getString("sourceURL");

                            return new SetNoteSourceURLLoader(mActivity, noteId, mSourceURL);
                        }

                        @Override
                        public void onLoadFinished(Loader<Void> loader, Void data) {
                            mSourceItem.setInfo(mSourceURL);
                        }

                        @Override
                        public void onLoaderReset(Loader<Void> loader) {}
                    });
        });
        sourceFragment.show(requireFragmentManager(), EditSourceURLDialogFragment.TAG);
    }

    /**
     * Saves the tag changes in the background and ignores the result; the tag row has already been
     * updated by the caller before the save runs.
     */
    private void editTags(LinkedHashMap<String, Boolean> tags) {
        final Bundle args = new Bundle();
        args.putString("noteId", mNoteId);
        // A LinkedHashMap is Serializable, so it can travel in the bundle and is cast back to the
        // same type in onCreateLoader.
        args.putSerializable("tags", tags);

        LoaderUtil.runLoader(this, UPDATE_NOTE_TAG, args,
                new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        final String noteId = args.getString("noteId");
                        @SuppressWarnings("unchecked")
                        final LinkedHashMap<String, Boolean> tags =
                                (LinkedHashMap<String, Boolean>) args.getSerializable("tags");
                        final UpdateNoteTagsLoader loader = new UpdateNoteTagsLoader(mActivity);
                        loader.setNoteId(noteId);
                        loader.setTags(tags);
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {}

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) {}
                });
    }

    private void editMap(double latitude, double longitude, String location) {

        // The label prefers the location text, then the formatted coordinates if both are nonzero,
        // then the none string. It is set before the save starts, so it does not wait for the
        // loader.
        if (!TextUtils.isEmpty(location))
            mLocationItem.setInfo(location);
        else if (latitude != 0 && longitude != 0)
            mLocationItem.setInfo(Utils.getLocationString(latitude, longitude));
        else
            mLocationItem.setInfo(getString(R.string.none));

        final Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putString("location", location);

        LoaderUtil.runLoader(this, SET_NOTE_LOCATION, args,
                new LoaderManager.LoaderCallbacks<Result<Void>>() {

                    @Override
                    public Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
                        double latitude = args.getDouble("latitude");
                        double longitude = args.getDouble("longitude");
                        String location = args.getString("location");

                        // mNoteId is read from the fragment rather than the bundle; only the
                        // coordinates and label travel in the arguments.
                        return new SetNoteGPSLoader(mActivity, mNoteId, latitude, longitude, location);
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Void>> loader, Result<Void> data) {}

                    @Override
                    public void onLoaderReset(Loader<Result<Void>> loader) {}
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is cast to Activity, so this fragment must be attached to an Activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // The note query starts here rather than in onCreate. Because onPause destroys this
        // loader, each resume builds a fresh query instead of reusing an old one.
        loaderManager.initLoader(NOTE_INFO_LOADER, null, this);
    }

    @Override
    public void onPause() {
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Both cursor loaders are destroyed while paused, so no cursor result reaches updateView
        // or updateNotebookTitle until the next resume.
        loaderManager.destroyLoader(NOTE_INFO_LOADER);
        loaderManager.destroyLoader(NOTEBOOK_PATH_LOADER);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets retain again once the activity exists, matching the call in onCreate.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case NOTE_INFO_LOADER: {
                // A null projection returns every column; updateView reads its columns by name
                // from this cursor.
                return new CursorLoader(mActivity,
                        NoteProvider.CONTENT_URI_NOTES,
                        null,
                        "object_id = ?",
                        new String[]{ mNoteId },
                        null);
            }

            case NOTEBOOK_PATH_LOADER: {
                // The bundle must carry notebookId; the only restart with this id comes from the
                // move callback, which supplies the target notebook.
                String notebookId = args.getString("notebookId");
                return new CursorLoader(mActivity,
                        NoteProvider.CONTENT_URI_NOTEBOOKS,
                        new String[]{
                                "title",
                                "preset"
                        },
                        "object_id = ? ",
                        new String[]{notebookId},
                        null);
            }

            default:
                // Only the two cursor ids come through this callback; the save loaders are started
                // with their own callback objects.
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case NOTE_INFO_LOADER: {
                // The id picks which handler reads the cursor; both handlers close the cursor they
                // are given.
                updateView(cursor);
                break;
            }

            case NOTEBOOK_PATH_LOADER: {
                updateNotebookTitle(cursor);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Does nothing on a null cursor and skips all row updates when the note row is missing, but
     * still closes an empty cursor.
     */
    private void updateView(Cursor cursor) {
        if (cursor == null)
            return;

        if (cursor.moveToFirst()) {

            final String noteTitle = cursor.getString(cursor.getColumnIndex("title"));
            mTitleItem.setInfo(noteTitle);

            // tags
            final Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            // The tags column holds a JSON string array that Gson parses into an ArrayList of
            // strings.
            mTags = mGson.fromJson(cursor.getString(cursor.getColumnIndex("tags")), listType);
            if (mTags != null) {
                // Sorting happens in place, so tags stored as [b, a] are shown as "a, b", and
                // mTags keeps that order for the next edit.
                Collections.sort(mTags);
                mTagsItem.setInfo(TextUtils.join(", ", mTags));
            }

            // created time
            long cTime =
                    cursor.getLong(cursor.getColumnIndex("ctime")) * 1000;
            String createdTime = DateUtils.getDateTimeString(requireContext(), cTime);
            mCtimeItem.setInfo(createdTime);

            // updated time
            long mTime =
                    cursor.getLong(cursor.getColumnIndex("mtime")) * 1000;
            final String modifiedTime = DateUtils.getDateTimeString(requireContext(), mTime);
            mtimeItem.setInfo(modifiedTime);

            // source
            final String url = cursor.getString(cursor.getColumnIndex("source_url"));
            mSourceItem.setInfo(url);

            // location
            mLocation = cursor.getString(cursor.getColumnIndex("location"));
            mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

            // Same three-way label rule as editMap, so a loaded note and a just-edited one show
            // their location the same way.
            if (!TextUtils.isEmpty(mLocation))
                mLocationItem.setInfo(mLocation);
            else if (mLatitude != 0 && mLongitude != 0)
                mLocationItem.setInfo(Utils.getLocationString(mLatitude, mLongitude));
            else
                mLocationItem.setInfo(getString(R.string.none));

            FragmentTransaction transaction =
                    getChildFragmentManager().beginTransaction();

            // A new map fragment replaces the previous one every time the note cursor loads. Marker placement waits
            // for the map callback, which reads the fields as they are then, not as captured here.
            mapFragment = SynoSupportMapFragment.newInstance();
            // The callback runs when the map is ready, so it reads the location fields as they are
            // at that moment. A location picked before then is the one drawn.
            mapFragment.setCallbacks(map -> {
                if (mLatitude != 0 && mLongitude != 0) {
                    LatLng latLng = new LatLng(mLatitude, mLongitude);
                    map.addMarker(
                            new MarkerOptions().position(latLng).title(mLocation));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

                    mView.findViewById(R.id.map).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.map).setVisibility(View.GONE);
                }
            });
            // replace swaps out any map fragment from an earlier load in the same container.
            transaction.replace(R.id.map, mapFragment).commit();

            // test if note is encrypted
            int encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));
            // The password button is shown only when the encrypt column equals 1.
            mPassword.setVisibility(encrypt == 1 ? View.VISIBLE : View.GONE);

            // without write permission nothing is editable
            final String perm = cursor.getString(cursor.getColumnIndex("perm"));
            // Only "owner" and "rw" keep the rows editable; any other value locks every TwoRowItem
            // but leaves the password button as it is.
            if(!perm.equals("owner") &&
               !perm.equals("rw")) {

                mTitleItem.setEditable(false);
                mNotebookItem.setEditable(false);
                mTagsItem.setEditable(false);
                mCtimeItem.setEditable(false);
                mtimeItem.setEditable(false);
                mSourceItem.setEditable(false);
                mHistoryItem.setEditable(false);
                mLocationItem.setEditable(false);
            }

            // get notebook title
            String notebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
            final SqlQueryTask sqlTask = new SqlQueryTask(mActivity,
                    NoteProvider.CONTENT_URI_NOTEBOOKS,
                    new String[] {
                            "title",
                            "preset"
                    },
                    "object_id = ?",
                    new String[] { notebookId },
                    null);

            sqlTask.setOnExecutedListener(new SqlQueryTask.OnExecutedListener() {

                @Override
                public void onException(Exception e) {

                }

                @Override
                public void onComplete(Cursor cursor) {
                    updateNotebookTitle(cursor);
                }
            });

            // run
            sqlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The cursor is closed here after it has been read, whether or not it had a row.
        cursor.close();
    }

    private void updateNotebookTitle(Cursor cursor) {

        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            int preset = cursor.getInt(cursor.getColumnIndex("preset"));
            String notebookTitle = cursor.getString(cursor.getColumnIndex("title"));

            // A preset notebook with an empty title is shown as the default notebook string; any
            // other notebook shows its stored title, even an empty one.
            if(preset == 1 && TextUtils.isEmpty(notebookTitle)) {
                mNotebookItem.setInfo(R.string.default_notebook);
            } else {
                mNotebookItem.setInfo(notebookTitle);
            }
        }
        cursor.close();
    }

    private void requestDecrypt() {
        final Resources res = getResources();
        final String title = res.getString(R.string.information);
        // The information string is passed as both of the first two arguments, and the action is
        // DECRYPT for this note's id.
        final EncryptDecryptDialogFragment decryptDialogFragment =
                EncryptDecryptDialogFragment.newInstance(title,
                        title,
                        EncryptDecryptDialogFragment.Action.DECRYPT,
                        mNoteId);
        decryptDialogFragment.setCallbacks(this);
        decryptDialogFragment.show(requireFragmentManager(), EncryptDecryptDialogFragment.TAG);
    }

    /**
     * Success needs no action, so the info dialog simply stays open.
     */
    @Override
    public void onOperationSucceed(EncryptDecryptDialogFragment.Action action, String noteId, String notebookId, String content) {

    }

    @Override
    public void onOperationFailed(EncryptDecryptDialogFragment.Action action) {
        // isAdded guards against dismissing a fragment that is no longer attached;
        // dismissAllowingStateLoss also works after state has been saved.
        if(isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
}
