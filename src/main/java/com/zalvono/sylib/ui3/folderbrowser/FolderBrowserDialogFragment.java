/*
 * Dialog that lets the user browse directories, starting at the file-system root, create folders,
 * and return the chosen folder through Callbacks. Selecting an entry updates the path text and
 * mCurrentDir, and starts a Finder that lists child folders asynchronously. The Finder callback
 * rewrites restricted external-storage entries and then refills the list shared with the adapter.
 * OK and folder creation first check whether extra permission is needed or the folder is writable.
 * onAttach must run before onCreate, because both onCreate and onCreateView use mActivity.
 */
package com.zalvono.sylib.ui3.folderbrowser;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources.Theme;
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

import com.zalvono.sylib.ui3.R;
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
    private static final String TAG = FolderBrowserDialogFragment.class.getSimpleName();

    /**
     * Starting directory and the one directory where creating a folder skips the permission
     * prompt.
     */
    private static final File ROOT_DIR = new File("/");

    private static final String TITLE = "title";
    private static final String THEME_ID = "theme_id";

    /**
     * Set by the host through setCallbacks; a null value makes selection and permission requests
     * report nothing.
     */
    public interface Callbacks {
        void onFolderSelected(File picked);

        void onGrainPermission();
    }

    private Callbacks mCallbacks;

    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<FolderEntry> mFiles;
    private FolderListAdapter mAdapter;

    private Toolbar mToolbar;

    private ListView mListView;
    private LinearLayout mEmptyView;
    private TextView mCurrentPathView;
    private ImageView mCreateFolderView;

    /**
     * Last directory accepted by select; used by OK and by folder creation.
     */
    private File mCurrentDir;

    private Button mOk;
    private Button mCancel;

    private String mTitle;

    private View mView;

    private Activity mActivity;

    /**
     * Storage volumes loaded in onCreateView before the first listing; updateStorage matches
     * entries against them.
     */
    private List<ExternalStorageUtils.ExternalStorageInfo> mStorageInfoList = new ArrayList<>();

    private boolean mIsLightTheme = true;

    public static FolderBrowserDialogFragment newInstance() {
        return new FolderBrowserDialogFragment();
    }

    /**
     * Instantiate a new FolderBrowseDialogFragment.
     *
     * @param title a {@link String} object.
     * @param themeId a int.
     * @return a new {@link FolderBrowserDialogFragment} instance.
     */
    public static FolderBrowserDialogFragment newInstance(String title, int themeId) {
        FolderBrowserDialogFragment fragment = new FolderBrowserDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(THEME_ID, themeId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int themeId;
        Bundle args = getArguments();
        if (null != args) {
            // getInt returns 0 when arguments exist without a theme id.
            themeId = args.getInt(THEME_ID);
            mTitle = args.getString(TITLE);
        } else {
            themeId = R.style.Theme_AppCompat_Light_DialogWhenLarge;
        }

        // Pass theme id to let the dialog know which theme is.
        setStyle(DialogFragment.STYLE_NO_TITLE, themeId);

        TypedValue typedValue = new TypedValue();
        Theme currentTheme = mActivity.getTheme();
        // True only when the activity theme defines isLightTheme with a non-zero (true) value;
        // this chooses the folder icon.
        mIsLightTheme = currentTheme.resolveAttribute(R.attr.isLightTheme, typedValue, true) && typedValue.data != 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog_folder_browser, container, false);

        mToolbar = mView.findViewById(R.id.toolbar);

        mListView = mView.findViewById(R.id.list);
        mEmptyView = mView.findViewById(R.id.empty_view);
        mCurrentPathView = mView.findViewById(R.id.path);
        mCreateFolderView = mView.findViewById(R.id.createfolder);
        mOk = mView.findViewById(R.id.ok);
        mCancel = mView.findViewById(R.id.cancel);

        mListView.setEmptyView(mEmptyView);

        // Sends a full back-key down and up pair to the root view, so the navigation icon behaves
        // like the back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = v.getRootView();

                KeyEvent backKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                rootView.dispatchKeyEvent(backKeyEvent);

                backKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                rootView.dispatchKeyEvent(backKeyEvent);
            }
        });

        if (null != mTitle) {
            mToolbar.setTitle(mTitle);
        }

        mFiles = new ArrayList<FolderEntry>();
        mAdapter = new FolderListAdapter(mActivity, mFiles);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Moves into the tapped folder; restricted storage entries also show their path to
                // the user when VersionUtil.isKitkat reports true.
                if (mListView.isClickable()) {
                    FolderEntry folder = (FolderEntry) mAdapter.getItem(position);
                    select(folder.getPath());
                    if (folder.isRestrictedStorage() && VersionUtil.isKitkat()) {
                        ExternalStorageUtils.showCurrentPathToUser(mActivity, folder.getPath().getPath());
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
                // Three outcomes: prompt for a permission grant forwarded to Callbacks, warn that
                // the folder is not writable, or report mCurrentDir and close.
                if (FileUtils.isNeedGrantPermission(getActivity(), mCurrentDir)) {
                    GrainPermissionDialogFragment grainPermissionDialogFragment = GrainPermissionDialogFragment.newInstance();
                    grainPermissionDialogFragment.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
                        @Override
                        public void onGrainPermission() {
                            if (null != mCallbacks) {
                                mCallbacks.onGrainPermission();
                            }
                        }
                    });
                    grainPermissionDialogFragment.show(getFragmentManager(), "GrainPermissionDialog");

                } else if (!FileUtils.isWritableNormalOrSaf(getActivity(), mCurrentDir)) {
                    new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setMessage(R.string.no_write_permission)
                            .setPositiveButton(R.string.str_ok, null).show();
                } else {
                    if (null != mCallbacks) {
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
        // Loaded before setChosenDir so that the first listing can map storage entries.
        mStorageInfoList = ExternalStorageUtils.getSDCardInfoList(mActivity);

        setChosenDir(ROOT_DIR);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // On a retained dialog, clearing the dismiss listener stops the view teardown during a
        // configuration change from reporting a dismiss to the fragment.
        if (getDialog() != null && getRetainInstance()) {
            try {
                getDialog().setOnDismissListener(null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        super.onDestroyView();
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Sets the dir for the status view.
     *
     * @param dir  a {@link java.io.File} object.
     */
    private void setChosenDir(File dir) {
        // Non-existent or null directories are ignored, leaving the dialog on its current
        // directory.
        if (dir != null && dir.exists()) {
            select(dir);
        }
    }

    private void refresh() {
        listContents(mCurrentDir);
    }

    /**
     * Selects the given item as the target.
     *
     * @param file a {@link java.io.File} object.
     */
    private void select(File file) {
        // Only existing directories are accepted. The path text updates and listing starts before
        // mCurrentDir changes, and OK is enabled when the directory is writable or, from Lollipop
        // on, FileUtils reports that it is on the external SD card.
        if (file != null && file.exists() && file.isDirectory()) {
            updateCurrentPath(file.getAbsolutePath());
            listContents(file);

            mCurrentDir = file;
            boolean mayWrite;
            mayWrite = VersionUtil.isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP)
                    && FileUtils.isOnExtSdCard(getActivity(), mCurrentDir);
            mOk.setEnabled(mCurrentDir.canWrite() || mayWrite);
        }

    }

    /**
     * Sets the current directory path in the text view.
     *
     * @param path  a {@link java.lang.String} object.
     */
    private void updateCurrentPath(String path) {
        if (null != mCurrentPathView) {
            mCurrentPathView.setText(path);
        }
    }

    /**
     * Lists the files in current directory.
     *
     * @param current a {@link java.io.File} object.
     */
    private void listContents(File current) {
        // Listing runs in Finder; its result arrives through the callback, which ignores the File
        // and passes only the listing.
        if (!current.isDirectory()) {
            return;
        }

        Finder finder = new Finder(getActivity(), new Finder.CallbackListener() {
            @Override
            public void setCurrentDirAndChildren(File f, FolderList folderListing) {

                FolderBrowserDialogFragment.this.setCurrentDirAndChildren(folderListing);
            }
        });
        finder.execute(new File[] { current });
    }

    /**
     * Storage entries are rewritten before being copied into mFiles, so the adapter only ever
     * shows mapped paths.
     */
    private synchronized void setCurrentDirAndChildren(FolderList folderListing) {
        updateStorage(folderListing);

        List<FolderEntry> childDirs = folderListing.getChildren();
        mFiles.clear();
        mFiles.addAll(childDirs);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Launches dialog to enter name for new folder to be created.
     */
    private void createFolder() {
        // The name field comes from dialog_create_folder and is read back by id when OK is
        // pressed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setView(
                View.inflate(mActivity, R.layout.dialog_create_folder, null));

        alertDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                AlertDialog alertDialog2 = (AlertDialog) dialog;

                String title = ((EditText) alertDialog2
                        .findViewById(R.id.title)).getText().toString();
                String absolute_path = mCurrentDir.getPath();


                // Example: " Photos\n" in "/storage" becomes "Photos", and the folder path becomes
                // "/storage/Photos"; the separator is added only when the path lacks one, as it
                // does for "/".
                title = title.replace("\n", "");
                title = title.replace("\r", "");
                title = title.trim();
                String warnMsg = checkInvalidChar(title);
                if (!TextUtils.isEmpty(warnMsg)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setMessage(warnMsg);
                    alertDialog.setPositiveButton(R.string.str_ok, null);
                    alertDialog.show();
                    return;
                }

                if (!absolute_path.endsWith("/")) {
                    absolute_path += "/";
                }
                absolute_path += title;

                // Zero means no error; any real resource id is positive, which the check below
                // relies on.
                int errorMessageResourceId = 0;
                File newDir = new File(absolute_path);
                if (newDir.exists()) {
                    errorMessageResourceId = R.string.error_folder_in_destination_exist;
                } else if (FileUtils.isNeedGrantPermission(getActivity(), mCurrentDir) && !ROOT_DIR.equals(mCurrentDir)) {
                    GrainPermissionDialogFragment grainPermissionDialogFragment = GrainPermissionDialogFragment.newInstance();
                    grainPermissionDialogFragment.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
                        @Override
                        public void onGrainPermission() {
                            if (null != mCallbacks) {
                                mCallbacks.onGrainPermission();
                            }
                        }
                    });
                    grainPermissionDialogFragment.show(getFragmentManager(), "GrainPermissionDialogFragment");
                    return;
                } else if (!FileUtils.mkdir(getActivity(), newDir)) {
                    errorMessageResourceId = R.string.error_privilege_not_enough;
                }

                if (errorMessageResourceId > 0) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.new_folder_title).setMessage(
                            errorMessageResourceId);
                    alertDialog.setPositiveButton(R.string.str_ok, null);
                    alertDialog.show();
                    return;
                } else {
                    // Re-lists the current directory so the new folder appears.
                    refresh();
                }
            }
        });
        alertDialog.setNegativeButton(R.string.str_cancel, null);
        alertDialog.show();
    }

    /**
     * Returns an error message for an invalid name, or an empty string when the name is
     * acceptable. Example: "a:b" and "." give symbol_warn, and an empty name gives
     * error_empty_name.
     */
    private String checkInvalidChar(final String title) {
        if (title.length() == 0) {
            return getString(R.string.error_empty_name);
        }

        // Matches names starting with "._" or containing a backslash, slash, quote, colon,
        // asterisk, question mark, angle bracket, pipe, CR or LF.
        String regex = "(^(\\._.*)|.*[\\\\/\\\":\\*\\?\\>\\<\\|\\r\\n].*)";
        if (title.matches(regex)) {
            return getString(R.string.symbol_warn);
        }
        // reserve for Linux
        else if (".".compareTo(title) == 0 || "..".compareTo(title) == 0) {
            return getString(R.string.symbol_warn);
        }

        // reserve for DSM
        else if ("@eadir".compareTo(title.toLowerCase(Locale.ENGLISH)) == 0) {
            return getString(R.string.symbol_warn);
        }

        // reserve for OSX
        else if (title.startsWith("._")) {
            return getString(R.string.error_reserved_name);
        }

        return "";
    }

    /**
     * Does nothing unless VersionUtil.isKitkat reports true. For restricted volumes, a child equal
     * to the storage root is redirected to the package path and marked restricted. A child equal
     * to the package path's parent is redirected to the storage root's parent. Example: with
     * storage "/storage/sd" and package path "/storage/sd/Android/data/pkg", the child
     * "/storage/sd" becomes the package path. The child "/storage/sd/Android/data" becomes
     * "/storage".
     */
    private void updateStorage(FolderList folderList) {
        if (!VersionUtil.isKitkat()) {
            return;
        }
        for (FolderEntry folderEntry : folderList.getChildren()) {
            // Captured once, so both checks and later volumes compare against the original path
            // even after setPath changes it.
            File path = folderEntry.getPath();
            for (ExternalStorageUtils.ExternalStorageInfo externalStorageInfo : mStorageInfoList) {
                String storagePath = externalStorageInfo.getPath();
                String packagePath = externalStorageInfo.getPackagePath();
                if (path.getAbsolutePath().equalsIgnoreCase(storagePath) && externalStorageInfo.isRestricted()) {
                    folderEntry.setPath(new File(externalStorageInfo.getPackagePath()));
                    folderEntry.setRestrictedStorage();
                }
                if (path.getAbsolutePath().equalsIgnoreCase(new File(packagePath).getParent()) && externalStorageInfo.isRestricted()) {
                    folderEntry.setPath(new File(storagePath).getParentFile());
                }
            }
        }
    }

}
