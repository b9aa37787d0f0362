/*
 * Shows a dialog for browsing directories and choosing one to write into. onCreate reads the
 * optional title and theme from the arguments, and onCreateView wires up the views, loads the
 * external storage list and selects "/" as the first directory. select updates the path label,
 * starts a Finder for that directory and enables OK only for writable folders. Finder results pass
 * through updateStorage, which rewrites restricted storage paths, and then refill the list that
 * the adapter shows. OK checks first whether a permission grant is needed, then whether the folder
 * is writable, and only then reports the folder through Callbacks and dismisses the dialog.
 */
package com.zalvono.sylib.ui3.folderbrowser.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.sylib.ui3.R;
import com.zalvono.sylib.ui3.folderbrowser.FolderListAdapter;
import com.zalvono.sylib.ui3.folderbrowser.models.FolderEntry;
import com.zalvono.sylib.ui3.folderbrowser.models.FolderList;
import com.zalvono.sylib.ui3.folderbrowser.workers.Finder;
import com.zalvono.sylib.util.ExternalStorageUtils;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.VersionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderBrowserDialogFragment extends DialogFragment {
    private static final String TAG = "FolderBrowserDialogFragment";
    private static final String TITLE = "title";
    private static final String THEME_ID = "theme_id";

    /**
     * This is the first directory shown, and it is never sent to the permission prompt when a
     * folder is created.
     */
    private static final File ROOT_DIR = new File("/");

    /**
     * The adapter holds this same list object, so results are cleared and refilled in place
     * instead of being replaced.
     */
    private List<FolderEntry> mFiles;
    private FolderListAdapter mAdapter;

    private View mView;
    private ListView mListView;
    private LinearLayout mEmptyView;

    // UI elements
    private TextView mCurrentPathView;
    private ImageView mCreateFolderView;
    private Button mOk;
    private Button mCancel;
    private Toolbar mToolbar;

    // Data
    private File mCurrentDir;
    private Activity mActivity;
    private String mTitle;

    /**
     * Filled in onCreateView before the first listing is requested, and read by updateStorage for
     * every result.
     */
    private List<ExternalStorageUtils.ExternalStorageInfo> mStorageInfoList = new ArrayList<>();

    /**
     * Used only to choose the icon for the create-folder button.
     */
    private boolean mIsLightTheme = true;

    public static FolderBrowserDialogFragment newInstance() {
        return new FolderBrowserDialogFragment();
    }

    /**
     * @param title dialog title
     * @param themeId Theme id for FolderBrowserDialog
     */
    public static FolderBrowserDialogFragment newInstance(String title, int themeId) {
        FolderBrowserDialogFragment fragment = new FolderBrowserDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(THEME_ID, themeId);
        fragment.setArguments(args);
        return fragment;
    }

    public interface Callbacks {
        /**
         * Called when write permission to external storage has to be granted first
         */
        void onGrainPermission();

        /**
         * Called with the chosen folder when the user confirms the selection
         * 
         * @param folder
         */
        void onFolderSelected(File folder);
    }

    /**
     * May be null, and every call site checks for that.
     */
    private Callbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept because onCreate resolves a theme attribute from the activity before any view
        // exists.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This default applies only when there are no arguments. With arguments but no THEME_ID,
        // Bundle.getInt gives 0, and 0 is what gets passed to setStyle.
        int theme = R.style.Theme_AppCompat_Light_DialogWhenLarge;
        Bundle bundle = getArguments();
        if (bundle != null) {
            theme = bundle.getInt(THEME_ID);
            mTitle = bundle.getString(TITLE);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);

        TypedValue tv = new TypedValue();
        // Counts as light only if the attribute resolves and its data is non-zero, so a theme
        // without isLightTheme is treated as dark.
        mIsLightTheme = mActivity.getTheme().resolveAttribute(R.attr.isLightTheme, tv, true) && (tv.data != 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog_folder_browser, container, false);

        mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
       
        mListView = (ListView) mView.findViewById(R.id.list);
        mEmptyView = (LinearLayout) mView.findViewById(R.id.empty_view);
        mCurrentPathView = (TextView) mView.findViewById(R.id.path);
        mCreateFolderView = (ImageView) mView.findViewById(R.id.createfolder);
        mOk = (Button) mView.findViewById(R.id.ok);
        mCancel = (Button) mView.findViewById(R.id.cancel);
        
        // The list view shows the empty layout by itself whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a full back-key press, down and then up, to the window's root view, so the
                // toolbar arrow behaves like the system back button.
                View rootView = v.getRootView();
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        if(mTitle != null) {
            mToolbar.setTitle(mTitle);
        }
        
        mFiles = new ArrayList<>();
        mAdapter = new FolderListAdapter(mActivity, mFiles);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list that is not clickable ignores taps.
                if (mListView.isClickable()) {
                    final FolderEntry entry = (FolderEntry) mAdapter.getItem(position);
                    select(entry.getPath());
                    // The entry's path may already be the package path that updateStorage put in
                    // place. Here that path is shown to the user after it has been selected.
                    if (entry.isRestrictedStorage() && VersionUtil.isKitkat()) {
                        ExternalStorageUtils.showCurrentPathToUser(mActivity, entry.getPath().getPath());
                    }
                }
            }
        });

        if (mIsLightTheme) {
            mCreateFolderView.setImageResource(R.drawable.tool_add_folder2);
        } else {
            mCreateFolderView.setImageResource(R.drawable.tool_add_folder);
        }
        mCreateFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFolder();
            }
        });

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: permission grant, then writability, then selection. On
                // the first two branches the browser stays open, and the grant dialog only relays
                // its result to Callbacks.
                if (FileUtils.isNeedGrantPermission(getActivity(), mCurrentDir)) {
                    GrainPermissionDialogFragment fragment = GrainPermissionDialogFragment.newInstance();
                    fragment.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
                        @Override
                        public void onGrainPermission() {
                            if(mCallbacks != null) {
                                mCallbacks.onGrainPermission();
                            }
                        }
                    });
                    fragment.show(getFragmentManager(), "GrainPermissionDialog");
                } else if (!FileUtils.isWritableNormalOrSaf(getActivity(), mCurrentDir)) {
                    new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setMessage(R.string.no_write_permission).setPositiveButton(R.string.str_ok, null)
                            .show();
                } else {
                    // The dialog is dismissed even when no Callbacks are set, in which case the
                    // chosen folder is not reported.
                    if (mCallbacks != null) {
                        mCallbacks.onFolderSelected(mCurrentDir);
                    }
                    dismiss();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // Loaded before the first select, so that updateStorage has the storage data when the
        // first results arrive.
        mStorageInfoList = ExternalStorageUtils.getSDCardInfoList(mActivity);
        setChosenDir(ROOT_DIR);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the current directory and
        // list survive them.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // DialogFragment acts as its dialog's dismiss listener. Clearing it stops the view
        // teardown during a configuration change from dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }
    
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    private void setChosenDir(File dir) {
        // A null or missing directory is ignored and leaves the current state unchanged.
        if (dir != null && dir.exists()) {
            select(dir);
        }
    }

    private void refresh() {
        // Lists the current directory again without touching the path label or the OK button.
        listContents(mCurrentDir);
    }

    private void select(File selectPath) {
        // Paths that are missing or are not directories are ignored, so mCurrentDir always points
        // to an existing directory once it is set.
        if (selectPath != null && selectPath.exists() && selectPath.isDirectory()) {
            updateCurrentPath(selectPath.getAbsolutePath());
            // The listing uses selectPath directly, so starting it before mCurrentDir is assigned
            // does not change what gets listed.
            listContents(selectPath);

            mCurrentDir = selectPath;

            boolean isWritableViaSd = false;
            // On Lollipop and later, a directory on the external SD card enables OK even when
            // canWrite() is false.
            if (VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP) && FileUtils.isOnExtSdCard(getActivity(), mCurrentDir)) {
                isWritableViaSd = true;
            }

            mOk.setEnabled(mCurrentDir.canWrite() || isWritableViaSd);
        }
    }

    private void updateCurrentPath(String path) {
        if (mCurrentPathView != null) {
            mCurrentPathView.setText(path);
        }
    }

    private void listContents(File file) {
        if (!file.isDirectory())
            return;

        // The Finder result passes to setCurrentDirAndChildren, and the File argument it also
        // carries is not used.
        new Finder(getActivity(), new Finder.CallbackListener() {
            @Override
            public void setCurrentDirAndChildren(File file, FolderList list) {
                FolderBrowserDialogFragment.this.setCurrentDirAndChildren(list);
            }
        }).execute(file);
    }

    /**
     * Paths are rewritten before they are copied, so the adapter shows the rewritten paths. The
     * method is synchronized on the fragment instance.
     */
    private synchronized void setCurrentDirAndChildren(FolderList list) {
        updateStorage(list);

        List<FolderEntry> result = list.getChildren();
        mFiles.clear();
        mFiles.addAll(result);
        mAdapter.notifyDataSetChanged();
    }

    private void createFolder() {
        new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setView(View.inflate(mActivity, R.layout.dialog_create_folder, null))
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the name from the EditText with id title in the inflated
                        // dialog_create_folder layout.
                        String inputName = ((EditText) ((AlertDialog) dialog).findViewById(R.id.title)).getText().toString();

                        String path = mCurrentDir.getPath();
                        // Line breaks are removed before trimming, so " new\n" becomes "new".
                        inputName = inputName.replace("\n", "").replace("\r", "");
                        inputName = inputName.trim();
                        // An empty string means the name passed every check.
                        String errorMessage = checkInvalidChar(inputName);

                        if (!TextUtils.isEmpty(errorMessage)) {
                            new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setMessage(errorMessage).setPositiveButton(R.string.str_ok, null).show();
                            return;
                        }

                        // Avoids a doubled slash: "/" stays "/" and "/sdcard" becomes "/sdcard/",
                        // so the name is appended after exactly one separator.
                        if (!path.endsWith("/")) {
                            path += "/";
                        }

                        String fullPath = path + inputName;
                        // Zero means no error so far. Only a positive resource id produces an
                        // error dialog.
                        int msgResId = 0;

                        File newFolder = new File(fullPath);

                        // Check folder exist or not
                        if (newFolder.exists()) {
                            msgResId = R.string.error_folder_in_destination_exist;
                        } else {
                            // Writing to external storage may need a permission grant first
                            if ((FileUtils.isNeedGrantPermission(getActivity(), mCurrentDir)) &&
                                    !ROOT_DIR.equals(mCurrentDir)) {

                                // The folder is not created here. The method returns after showing
                                // the grant prompt, whose result goes to Callbacks, and the list
                                // is not refreshed.
                                GrainPermissionDialogFragment fragment = GrainPermissionDialogFragment.newInstance();
                                fragment.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
                                    @Override
                                    public void onGrainPermission() {
                                        if(mCallbacks != null) {
                                            mCallbacks.onGrainPermission();
                                        }
                                    }
                                });
                                fragment.show(getFragmentManager(), "GrainPermissionDialogFragment");

                                return;
                            } else if (!FileUtils.mkdir(getActivity(), newFolder)) {
                                // Any failure from FileUtils.mkdir is reported as a privilege
                                // error.
                                msgResId = R.string.error_privilege_not_enough;
                            }
                        }

                        if (msgResId > 0) {
                            new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setMessage(msgResId).setPositiveButton(R.string.str_ok, null).show();
                        } else {
                            // Do refresh
                            refresh();
                        }
                    }
                }).setNegativeButton(R.string.str_cancel, null).show();
    }

    /**
     * Returns an error message for an invalid name, or "" for a valid one. The checks run in
     * order: empty name, then the character pattern, then the special names.
     */
    private String checkInvalidChar(final String name) {
        // Check empty name
        if (name.length() == 0)
            return this.getString(R.string.error_empty_name);

        // Check reserved "._" prefix or special chars
        String restrict2 = ".*[\\\\/\\\":\\*\\?\\>\\<\\|\\r\\n].*";
        // Matches a leading "._" or any backslash, slash, double quote, colon, asterisk, question
        // mark, angle bracket, pipe, CR or LF anywhere in the name, so both "a:b" and "._x" get
        // symbol_warn.
        String pattern2 = "(^(\\._.*)|" + restrict2 + ")";
        if (name.matches(pattern2))
            return this.getString(R.string.symbol_warn);

        // Check special folder name
        if (".".compareTo(name) == 0 || "..".compareTo(name) == 0
                || "@eadir".compareTo(name.toLowerCase(Locale.ENGLISH)) == 0)
            return this.getString(R.string.symbol_warn);
        // Check reserved file name
        if (name.startsWith("._"))
            return this.getString(R.string.error_reserved_name);

        return "";
    }

    /**
     * Maps entries that point to a restricted external storage to its package path, and entries at the
     * parent of a package path to the parent of the storage path.
     *
     * @param list list from finder
     */
    private void updateStorage(FolderList list) {
        // Does nothing unless VersionUtil.isKitkat() is true, in which case every entry keeps its
        // path.
        if (!VersionUtil.isKitkat()) {
            return;
        }

        for (FolderEntry entry : list.getChildren()) {
            // Captured once before the storage loop, so both checks below compare against the
            // Finder's original path even after setPath has replaced it.
            File listPath = entry.getPath();

            for (ExternalStorageUtils.ExternalStorageInfo info : mStorageInfoList) {
                String externalPath = info.getPath();
                String externalPackagePath = info.getPackagePath();

                // Restricted storage root: use the package path instead
                if (listPath.getAbsolutePath().equalsIgnoreCase(externalPath) && info.isRestricted()) {
                    // The root of a restricted storage is replaced by its package path and marked,
                    // which is what the item-click handler later checks.
                    entry.setPath(new File(info.getPackagePath()));
                    entry.setRestrictedStorage();
                }

                // Parent of the package path: use the parent of the storage path instead
                if (listPath.getAbsolutePath().equalsIgnoreCase(new File(externalPackagePath).getParent()) && info.isRestricted()) {
                    // For a storage at "/s/X" with package path "/s/X/p/q", an entry at "/s/X/p"
                    // becomes "/s". This happens only when that storage is restricted.
                    entry.setPath(new File(externalPath).getParentFile());
                }
            }
        }
    }
}
