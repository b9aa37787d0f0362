/*
 * Edits the tags of one note in a dialog. Loader 500 (GenerateNoteTagsLoader) fills a sectioned
 * list and the autocomplete field from the attached and known tag titles. Tags are added by
 * tapping a list item, by typing and pressing done, enter or the edit button, or, when nested tags
 * are supported, through TagCreateFragment. The adapter reports each change through onTagAdded and
 * onTagRemoved, which keep mAddedTags and mAllTags sorted; both lists survive recreation and feed
 * the next load. Save runs loader 502 (UpdateNoteTagsLoader), reports the resulting tag set
 * through Callbacks.onTagsChanged and dismisses via DismissHandler. While the dialog is resumed,
 * SyncService pulls are paused.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.foound.widget.AmazingListView;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TagEditListAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.GenerateNoteTagsLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.UpdateNoteTagsLoader;
import com.zalvono.dsnote.models.Tag;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.RightDrawableOnTouchListener;
import com.zalvono.dsnote.utils.ServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagEditDialogFragment extends DialogFragment
        implements
        TagCreateFragment.Callbacks,
        TagEditListAdapter.Callbacks,
        LoaderManager.LoaderCallbacks<List<Pair<String, List<TreeTag>>>>, EdgeToEdgeHelper.ImeInsetsAware
{
    public static final String TAG = TagEditDialogFragment.class.getSimpleName();
    //arguments
    private String mNoteId;
    /**
     * Tags the note had when the dialog opened, never changed afterwards; used on save to mark
     * which tags were present before.
     */
    private ArrayList<String> mOrigTags;
    /**
     * Every known tag title, rebuilt on each load; it is the autocomplete source and is passed to
     * TagCreateFragment.
     */
    private ArrayList<String> mAllTags;
    /**
     * Titles currently attached to the note, kept sorted by onTagAdded and onTagRemoved.
     */
    private ArrayList<String> mAddedTags;
    //UI
    private AutoCompleteTextView mSearchView;
    private TagEditListAdapter mAdapter;
    private Activity mActivity;
    private Callbacks mCallbacks;
    private DismissHandler mHandler;

    public static TagEditDialogFragment newInstance(String noteId, ArrayList<String> origTags) {
        TagEditDialogFragment fragment = new TagEditDialogFragment();
        Bundle arguments = new Bundle();

        arguments.putString("noteId", noteId);

        if (origTags != null) {
            arguments.putStringArrayList("originalTags", origTags);
        }

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle args = getArguments();
        mNoteId = args.getString("noteId");
        mOrigTags = args.getStringArrayList("originalTags");
        if (mOrigTags == null) {
            mOrigTags = new ArrayList<>();
        }

        // Restored lists win. The defaults below apply only when nothing was restored, so a fresh
        // dialog starts with mAddedTags as a copy of the original tags.
        if (savedInstanceState != null) {
            mAllTags = savedInstanceState.getStringArrayList("allTags");
            mAddedTags = savedInstanceState.getStringArrayList("addTags");
        }

        if (mAllTags == null) {
            mAllTags = new ArrayList<>();
        }

        if (mAddedTags == null) {
            mAddedTags = new ArrayList<>(mOrigTags);
        }

        // Created here on the main thread, so its messages are handled on the main looper.
        mHandler = new DismissHandler(this);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_dialog_tags_edit, container, false);
        Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        mSearchView = dialogView.findViewById(R.id.act_tag);
        AmazingListView listView = dialogView.findViewById(R.id.lv_tags);
        final ImageView editBtn = dialogView.findViewById(R.id.edit);
        View fab = dialogView.findViewById(R.id.fab);
        final LinearLayout tagBtnLayout = dialogView.findViewById(R.id.save_layout);
        Button saveBtn = dialogView.findViewById(R.id.save);
        Button cancelBtn = dialogView.findViewById(R.id.cancel);

        // The navigation icon sends a back key down and up to the root view, so it behaves like a
        // back press.
        toolbar.setNavigationOnClickListener(view -> {
            View rootView = view.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        //setup AmazingListView
        View headerView = inflater.inflate(R.layout.item_tag_hd, listView, false);
        View loadingView = inflater.inflate(R.layout.widget_paging_loading, container, false);

        listView.setPinnedHeaderView(headerView);
        listView.setLoadingView(loadingView);

        mAdapter = new TagEditListAdapter(mActivity);
        mAdapter.setCallbacks(this);

        // Items with an empty title are ignored, and tags already added are not added again.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            TreeTag treeTag = mAdapter.getItem(position);
            Tag tag = treeTag.getTag();
            String tagTitle = tag.getTitle();

            if (TextUtils.isEmpty(tagTitle)) {
                return;
            }

            if (!tag.isAdded()) {
                mAdapter.add(position);
            }
        });

        listView.setAdapter(mAdapter);

        //add the typed tag on IME done or enter key
        mSearchView.setOnEditorActionListener((TextView textView, int i, KeyEvent keyEvent) -> {
            boolean retVal = false;

            boolean pressedEnterBtn = i == EditorInfo.IME_ACTION_DONE;
            // The key event is null for plain IME actions. Matching only ACTION_DOWN keeps one
            // enter press from adding the tag twice.
            boolean enterKeyCode = keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;

            if (pressedEnterBtn || enterKeyCode) {
                String tagTitle = textView.getText().toString().trim();

                if (TextUtils.isEmpty(tagTitle)) {
                    showErrorMsg();
                } else {
                    mAdapter.add(tagTitle);
                    retVal = true;
                }

                mSearchView.setText("");
            }

            return retVal;
        });

        mSearchView.setOnTouchListener(new RightDrawableOnTouchListener(mSearchView) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                mSearchView.setText("");
                return true;
            }
        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* Do nothing */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = s.toString().trim();

                // With an empty field the edit button is dimmed to 0.3 and made unclickable, and
                // the save/cancel row is shown. Typed text reverses this, so saving is possible
                // only once the typed tag is committed or cleared.
                if (TextUtils.isEmpty(currentText)) {
                    editBtn.setClickable(false);
                    editBtn.setAlpha(0.3f);
                    tagBtnLayout.setVisibility(View.VISIBLE);
                } else {
                    editBtn.setClickable(true);
                    editBtn.setAlpha(1.0f);
                    tagBtnLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                /* Do nothing */
            }
        });

        editBtn.setOnClickListener(v -> {
            String tagTitle = mSearchView.getText().toString().trim();

            if (TextUtils.isEmpty(tagTitle)) {
                showErrorMsg();
            } else {
                mAdapter.add(tagTitle);
                mAdapter.notifyDataSetChanged();
            }

            mSearchView.setText("");
        });
        // Starts unclickable to match the empty field at creation.
        editBtn.setClickable(false);

        saveBtn.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("noteId", mNoteId);
            args.putStringArrayList("originalTags", mOrigTags);
            // The list sent to loader 502 is the adapter's current added items, not mAddedTags.
            args.putStringArrayList("addTags", mAdapter.getAddedItems());

            LoaderUtil.runLoader(this, 502, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                // Kept in a field so onLoadFinished can read the same map onCreateLoader built.
                private LinkedHashMap<String, Boolean> map;

                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                    String noteId = args.getString("noteId");
                    ArrayList<String> origTags = args.getStringArrayList("originalTags");
                    ArrayList<String> addTags = args.getStringArrayList("addTags");

                    // Original tags go in as false first, then the added tags as true, so a tag in
                    // both ends up true. Example: original [a, b] and added [b, c] give {a=false,
                    // b=true, c=true}, and the listener later gets [b, c].
                    map = new LinkedHashMap<>();
                    for (String tag : origTags) {
                        map.put(tag, false);
                    }
                    for (String tag : addTags) {
                        map.put(tag, true);
                    }

                    UpdateNoteTagsLoader loader = new UpdateNoteTagsLoader(mActivity);
                    loader.setNoteId(noteId);
                    loader.setTags(map);

                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {
                    // A failure is logged and the dialog stays open; the callback and dismiss
                    // run only after a successful save.
                    if (result.hasException()) {
                        Log.e(TAG, "save tag failed", result.getException());
                        return;
                    }

                    // Only entries marked true are reported, in map insertion order.
                    if (mCallbacks != null) {
                        ArrayList<String> addedTags = new ArrayList<>();

                        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                            String tag = entry.getKey();
                            boolean isChecked = entry.getValue();

                            if (isChecked) {
                                addedTags.add(tag);
                            }
                        }

                        mCallbacks.onTagsChanged(addedTags);
                    }

                    //dismiss through the Handler
                    Message message = Message.obtain();
                    message.what = DismissHandler.DISMISS;
                    mHandler.sendMessage(message);
                }

                @Override
                public void onLoaderReset(Loader<Result<Integer>> loader) {
                    /* Do nothing */
                }
            });
        });

        cancelBtn.setOnClickListener(v -> dismiss());

        // The create button is shown and wired only when nested tags are supported; the new title
        // returns through onTagsCreated because this fragment is the target.
        if (NetUtils.isSupportNestedTag(mActivity)) {
            fab.setOnClickListener(v -> {
                TagCreateFragment tagCreateFragment = TagCreateFragment.newInstance(mAllTags);
                tagCreateFragment.setTargetFragment(this, 0);
                tagCreateFragment.show(requireFragmentManager(), TagCreateFragment.TAG);
            });

            fab.setVisibility(View.VISIBLE);
        }

        // Keep the soft keyboard hidden when the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialogView;
    }

    @Override
    public void onTagsCreated(String tagTitle) {
        // A title arriving before the view is built is dropped.
        if (mAdapter != null) {
            mAdapter.add(tagTitle);
        }
    }

    private void showErrorMsg() {
        new ErrMsg(mActivity)
                .setTitle(R.string.tag)
                .setMessage(R.string.error_empty_tag_title)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss listener keeps the fragment from being
        // dismissed when its view is torn down during recreation.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sync pulls stay paused while the dialog is in the foreground; onPause sends the matching
        // resume.
        Intent intent = new Intent(mActivity, SyncService.class);
        intent.putExtra("action", SyncService.Action.PULL_PAUSE);
        ServiceHelper.startService(mActivity, intent);

        // Paired with destroyLoader in onPause, so each resume starts a fresh load from the
        // current mAddedTags and mAllTags.
        LoaderManager.getInstance(this).initLoader(500, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(500);

        Intent intent = new Intent(mActivity, SyncService.class);
        intent.putExtra("action", SyncService.Action.PULL_RESUME);
        ServiceHelper.startService(mActivity, intent);

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Loader<List<Pair<String, List<TreeTag>>>> onCreateLoader(int id, Bundle args) {
        // Only loader 500 is served here; the save loader 502 has its own callbacks.
        if (id == 500) {
            GenerateNoteTagsLoader loader = new GenerateNoteTagsLoader(mActivity);
            loader.setAddedTagTitles(mAddedTags);
            loader.setAllTagTitles(mAllTags);

            return loader;
        } else {
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Pair<String, List<TreeTag>>>> loader, List<Pair<String, List<TreeTag>>> items) {
        // A null or empty result leaves both the list and the autocomplete suggestions unchanged.
        if (items != null && items.size() > 0) {
            if (NetUtils.isSupportNestedTag(mActivity)) {
                // A fake tag is appended to the list of the second section.
                Tag fakeTag = Tag.createFakeTag();
                items.get(1).second.add(new TreeTag(fakeTag));
            }

            mAdapter.setItems(items);

            // The set of known titles is rebuilt from every non-empty title across all sections,
            // then sorted for the autocomplete suggestions.
            mAllTags = new ArrayList<>();

            for (Pair<String, List<TreeTag>> pair : items) {
                for (TreeTag treeTag : pair.second) {
                    Tag tag = treeTag.getTag();
                    String title = tag.getTitle();

                    if (!TextUtils.isEmpty(title)) {
                        mAllTags.add(title);
                    }
                }
            }

            Collections.sort(mAllTags);

            String[] applyTagsArr = mAllTags.toArray(new String[mAllTags.size()]);
            ArrayAdapter<String> applyTagsAdapter = new ArrayAdapter<>(mActivity, R.layout.item_tag_autocomplete,
                    applyTagsArr);

            mSearchView.setAdapter(applyTagsAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<String, List<TreeTag>>>> loader) {
        /* Do nothing */
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("allTags", mAllTags);
        outState.putStringArrayList("addTags", mAddedTags);
    }

    @Override
    public void onTagAdded(String tag) {
        // The added list is re-sorted after every append. mAllTags grows only when the title is
        // new to it.
        mAddedTags.add(tag);
        Collections.sort(mAddedTags);

        if (!mAllTags.contains(tag)) {
            mAllTags.add(tag);
            Collections.sort(mAllTags);
        }
    }

    @Override
    public void onTagRemoved(String tag) {
        // Removes only the first matching title; mAllTags keeps the title so it stays suggestible.
        mAddedTags.remove(tag);
        Collections.sort(mAddedTags);
    }

    public interface Callbacks {
        void onTagsChanged(ArrayList<String> newTags);
    }

    /**
     * Static and holding only the fragment it was given; it runs the dismiss on the looper it was
     * created on.
     */
    private static class DismissHandler extends Handler {
        public static final int DISMISS = 1;

        private final DialogFragment mFragment;

        public DismissHandler(DialogFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only DISMISS acts; other message codes are ignored.
            switch (msg.what) {
            case DISMISS:
                mFragment.dismiss();
                break;

            default:
                /* Do nothing */
                break;
            }
        }
    }
}
