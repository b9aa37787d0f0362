/*
 * Lets a wizard page's user browse directories and pick a destination folder. onAttach stores the
 * host as Callbacks, and onCreate then uses it to look up the FolderBrowserPage by key, so that
 * order is required. select shows the path, starts an asynchronous Finder listing whose callback
 * refills the shared mFiles list behind the adapter, and enables Next based on whether the folder
 * can be written. Tapping a list entry stores its path in the page data under DESTINATION_KEY.
 * Next either asks for permission, reports the folder to the host, or shows an error dialog.
 */
package com.zalvono.dsnote.wizardpager.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.wizardpager.pages.FolderBrowserPage;
import com.zalvono.sylib.ui3.folderbrowser.FolderListAdapter;
import com.zalvono.sylib.ui3.folderbrowser.models.FolderEntry;
import com.zalvono.sylib.ui3.folderbrowser.models.FolderList;
import com.zalvono.sylib.ui3.folderbrowser.support.GrainPermissionDialogFragment;
import com.zalvono.sylib.ui3.folderbrowser.workers.Finder;
import com.zalvono.sylib.util.ExternalStorageUtils;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.VersionUtil;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderBrowserFragment extends ProgressFragment {
    private static final String TAG = FolderBrowserFragment.class.getSimpleName();

    /**
     * The argument key for the page this fragment represents.
     */
    private static final String ARG_KEY = "key";

    /**
     * The fragment's current callback object, which is notified of selection.
     */
    private Callbacks mCallbacks;

    /**
     * Set in onAttach and used as the context for the adapter and every dialog, so it is valid
     * only while the fragment is attached.
     */
    private Activity mActivity;

    private Button mNextButton;

    private FolderBrowserPage mPage;

    private FolderListAdapter mAdapter;

    /**
     * The last folder accepted by select. It stays null until a valid directory is chosen, and
     * createFolder returns early in that case.
     */
    private File mCurrentDir;

    private ListView mListView;

    private TextView mCurrentPathView;

    private ImageView mCreateFolderView;

    /**
     * The adapter's backing list. It is only cleared and refilled in place, never replaced, so the
     * adapter built in onCreateView keeps seeing the current entries.
     */
    private List<FolderEntry> mFiles;

    private View mView;

    private String mKey;

    /**
     * Filled in onCreateView and read by updateStorage to remap list entries that match storage
     * roots.
     */
    private List<ExternalStorageUtils.ExternalStorageInfo> mStorageInfoList = new ArrayList<>();

    /**
     * The callback interface through which this fragment can report events back
     * to the containing host.
     */
    public interface Callbacks extends PageFragmentCallbacks {
        /**
         * callback when a folder is selected
         */
        void onFolderSelected(File currentDir);

        /**
         * runtime popup request grant permission dialog
         */
        void onGrainPermission();
    }

    /**
     * The key goes into the arguments rather than a field so that a recreated fragment can still
     * find its page in onCreate.
     */
    public static FolderBrowserFragment newInstance(String key) {
        FolderBrowserFragment f = new FolderBrowserFragment();

        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        // Fails fast when the host cannot supply pages or receive folder and permission events.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    activity.toString() + " must implement " + TAG + ".Callbacks");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKey = getArguments().getString(ARG_KEY);
        // Relies on mCallbacks having been set in onAttach; without it this line would throw.
        mPage = (FolderBrowserPage) mCallbacks.onGetPage(mKey);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_export_destination, container, false);
        mListView = (ListView) mView.findViewById(R.id.list);
        mCurrentPathView = (TextView) mView.findViewById(R.id.path);
        mCreateFolderView = (ImageView) mView.findViewById(R.id.createfolder);
        mNextButton = (Button) mView.findViewById(R.id.next);
        mFiles = new ArrayList<>();
        mAdapter = new FolderListAdapter(mActivity, mFiles);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while the list is not clickable.
                if (mListView.isClickable()) {
                    FolderEntry folder = (FolderEntry) mAdapter.getItem(position);
                    select(folder.getPath());
                    if (folder.isRestrictedStorage() && VersionUtil.isKitkat()) {
                        ExternalStorageUtils.showCurrentPathToUser(mActivity, folder.getPath().getPath());
                    }
                    // Records the chosen folder in the page's shared data. notifyDataChanged lets
                    // the wizard re-check FolderBrowserPage.isCompleted with the new value.
                    mPage.getData().putSerializable(FolderBrowserPage.DESTINATION_KEY, folder.getPath());
                    mPage.notifyDataChanged();
                }
            }
        });

        mCreateFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFolder();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: a needed permission grant comes first, then writability
                // through normal or SAF access, and only if both fail does the error dialog
                // appear.
                if(FileUtils.isNeedGrantPermission(getActivity(), mCurrentDir)) {
                    GrainPermissionDialogFragment f = GrainPermissionDialogFragment.newInstance();
                    f.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
                        @Override
                        public void onGrainPermission() {
                            if (mCallbacks != null) {
                                mCallbacks.onGrainPermission();
                            }
                        }
                    });
                    f.show(getFragmentManager(), "GrainPermissionDialog");

                } else if (FileUtils.isWritableNormalOrSaf(getActivity(), mCurrentDir)) {
                    if (mCallbacks != null) {
                        mCallbacks.onFolderSelected(mCurrentDir);
                    }
                } else {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.new_folder_title)
                            .setMessage(R.string.no_write_permission)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                }
            }
        });

        // Loaded before setChosenDir because the listing callback, updateStorage, walks this list.
        mStorageInfoList = ExternalStorageUtils.getSDCardInfoList(mActivity);

        // Falls back to the filesystem root when the page holds no saved destination.
        File destinationFolder = new File("/");

        Bundle args = mPage.getData();
        if (args != null && args.containsKey(FolderBrowserPage.DESTINATION_KEY)) {
            destinationFolder = (File) args.getSerializable(FolderBrowserPage.DESTINATION_KEY);
        }
        // A saved destination that no longer exists is ignored, which leaves mCurrentDir null and
        // Next in its layout default state.
        setChosenDir(destinationFolder);

        // Returns ProgressFragment's wrapper view. The inflated mView is attached only later, in
        // onActivityCreated, through setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so mFiles, mCurrentDir and the
        // adapter survive; the content view is then set on the progress wrapper.
        setRetainInstance(true);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    private void setChosenDir(File dir) {
        if(dir != null && dir.exists()) {
            select(dir);
        }
    }


    private void refresh() {
        listContents(mCurrentDir);
    }

    /**
     * Anything that is not an existing directory is silently ignored. listContents runs before
     * mCurrentDir is updated, but it is given the new file directly, so the order does not affect
     * what gets listed. Next is enabled when the folder is writable, or when
     * VersionUtil.isAtLeastVersion(21) holds and FileUtils reports the folder as on an external SD
     * card.
     */
    private void select(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            updateCurrentPath(file.getAbsolutePath());
            listContents(file);
            mCurrentDir = file;
            boolean hasSdCardPermission =
                    VersionUtil.isAtLeastVersion(21) && FileUtils.isOnExtSdCard(getActivity(), mCurrentDir);
            mNextButton.setEnabled(mCurrentDir.canWrite() || hasSdCardPermission);
        }
    }

    private void updateCurrentPath(String path) {
        if (mCurrentPathView != null) {
            mCurrentPathView.setText(path);
        }
    }

    /**
     * The listing is asynchronous: Finder scans dir and later hands back a FolderList, which is
     * forwarded to setCurrentDirAndChildren.
     */
    private void listContents(final File dir) {
        if (dir.isDirectory()) {
            Finder mFolderLister = new Finder(getActivity(), new Finder.CallbackListener() {
                @Override
                public void setCurrentDirAndChildren(final File dir, final FolderList folderListing) {
                    FolderBrowserFragment.this.setCurrentDirAndChildren(folderListing);
                }
            });
            mFolderLister.execute(dir);
        }
    }

    /**
     * Synchronized so that two overlapping Finder results cannot interleave their clear and addAll
     * on mFiles. Remapping happens before the copy, so the adapter shows the adjusted paths.
     */
    private synchronized void setCurrentDirAndChildren(final FolderList folderListing) {
        updateStorage(folderListing);
        final List<FolderEntry> children = folderListing.getChildren();
        mFiles.clear();
        mFiles.addAll(children);
        mAdapter.notifyDataSetChanged();

        // Content is shown in both cases; only the empty flag differs, so an empty folder shows
        // the bgicon_nodata1 image set in onActivityCreated.
        if (children.size() > 0) {
            setContentShown(true);
            setContentEmpty(false);
        } else {
            setContentShown(true);
            setContentEmpty(true);
        }
    }

    /**
     * Asks for a name and creates that folder inside mCurrentDir. Any error ends in a dialog, and
     * success relists the current folder.
     */
    private void createFolder() {
        if (mCurrentDir == null) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.new_folder_title)
                .setView(View.inflate(mActivity, R.layout.dialog_create_folder, null))
                .setPositiveButton(R.string.str_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                EditText titleView = (EditText) ((AlertDialog) dialog).findViewById(R.id.title);
                                String name = titleView.getText().toString();
                                int errlog = 0;
                                String newPath = mCurrentDir.getPath();
                                // Line breaks are removed before trimming, so " docs\n" becomes
                                // "docs".
                                name = name.replace("\n", "").replace("\r", "");
                                name = name.trim();
                                String error = checkInvalidChar(name);
                                if (!TextUtils.isEmpty(error)) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.new_folder_title)
                                            .setMessage(error)
                                            .setPositiveButton(R.string.str_ok, null)
                                            .show();
                                    return;
                                }

                                // Adds a separator only when one is missing: "/sdcard" plus "docs"
                                // gives "/sdcard/docs", while "/" plus "docs" gives "/docs".
                                if (!newPath.endsWith("/")) {
                                    newPath += "/";
                                }
                                newPath += name;

                                File newFolder = new File(newPath);

                                // errlog stays 0 on success and otherwise holds the string
                                // resource of the error message.
                                if (newFolder.exists()) {
                                    errlog = R.string.error_folder_in_destination_exist;
                                } else {
                                    if(FileUtils.isNeedGrantPermission(getActivity(), mCurrentDir)) {
                                        GrainPermissionDialogFragment f = GrainPermissionDialogFragment.newInstance();
                                        f.setGrainPermissionListener(new GrainPermissionDialogFragment.GrainPermissionListener() {
                                            @Override
                                            public void onGrainPermission() {
                                                if (mCallbacks != null) {
                                                    mCallbacks.onGrainPermission();
                                                }
                                            }
                                        });
                                        f.show(getFragmentManager(), "GrainPermissionDialogFragment");
                                        // Leaves the dialog flow without creating the folder; the
                                        // user must retry after granting permission.
                                        return;
                                    }

                                    if (!FileUtils.mkdir(getActivity(), newFolder)) {
                                        errlog = R.string.error_privilege_not_enough;
                                    }
                                }

                                if (errlog > 0) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.new_folder_title)
                                            .setMessage(errlog)
                                            .setPositiveButton(R.string.str_ok, null)
                                            .show();
                                } else {
                                    // Relists mCurrentDir so the new folder appears.
                                    refresh();
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }


    /**
     * Returns an empty string when the name is acceptable, otherwise a localized message. Checks
     * run in order and the first match decides.
     */
    private String checkInvalidChar(final String string) {
        String error = "";
        if (string.length() == 0) {
            error = getString(R.string.error_empty_name);
        } else if (string.matches("(^(\\._.*)|.*[\\\\/\\\":\\*\\?\\>\\<\\|\\r\\n].*)")) {
            error = getString(R.string.symbol_warn);
        } else if (".".compareTo(string) == 0 || "..".compareTo(string) == 0 || "@eadir".compareTo(string.toLowerCase(Locale.ENGLISH)) == 0) {
            error = getString(R.string.symbol_warn);
        } else if (string.startsWith("._")) {
            error = getString(R.string.error_reserved_name);
        }
        return error;
    }

    /**
     * Runs only when VersionUtil.isKitkat() is true. Each listed entry is compared, ignoring case,
     * against every storage info. An entry equal to a restricted storage root is repointed to that
     * storage's package path and flagged restricted. An entry equal to the parent of a restricted
     * package path is repointed to the parent of that storage's root.
     */
    private void updateStorage(final FolderList fileLister) {
        if (!VersionUtil.isKitkat()) {
            return;
        }
        for (FolderEntry entry : fileLister.getChildren()) {
            File f = entry.getPath();
            for (ExternalStorageUtils.ExternalStorageInfo i : mStorageInfoList) {
                String root = i.getPath();
                String storage = i.getPackagePath();

                if (f.getAbsolutePath().equalsIgnoreCase(root) && i.isRestricted()) {
                    entry.setPath(new File(i.getPackagePath()));
                    entry.setRestrictedStorage();
                }

                if (f.getAbsolutePath().equalsIgnoreCase(new File(storage).getParent()) && i.isRestricted()) {
                    entry.setPath(new File(root).getParentFile());
                }
            }
        }
    }
}
