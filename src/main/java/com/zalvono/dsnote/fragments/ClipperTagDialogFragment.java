/*
 * Shows a dialog for picking the tags of a clip. It starts from the tag titles passed in its
 * arguments and loads sectioned tag trees through a loader into a pinned-header list. The same
 * load fills the search box's autocomplete with every known title. Tags are added by tapping a
 * list row, by typing a title and pressing Enter or the edit icon, or through TagCreateFragment
 * when nested tags are supported. The adapter reports changes back through onTagAdded and
 * onTagRemoved, which keep mAddedTags and mAllTags sorted. Those two lists are saved across
 * recreation and handed to a fresh loader on every resume, and Save delivers the adapter's added
 * items to the host's Callbacks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.foound.widget.AmazingListView;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TagEditListAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.GenerateNoteTagsLoader;
import com.zalvono.dsnote.models.Tag;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.RightDrawableOnTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClipperTagDialogFragment extends DialogFragment implements TagEditListAdapter.Callbacks,
        LoaderManager.LoaderCallbacks<List<Pair<String, List<TreeTag>>>> {
    public static final String TAG = "ClipperTagDialogFragment";

    public static final int REQUEST_TAGS = 100;

    /**
     * Id shared by initLoader, destroyLoader, onCreateLoader and onLoadFinished; onCreateLoader
     * throws for any other id.
     */
    private static final int LOADER_NOTE_TAG = 500;

    private Activity mActivity;
    /**
     * Resolved in onAttach, from the target fragment when one is set, otherwise from the host
     * activity.
     */
    private Callbacks mCallbacks;

    private TagEditListAdapter mAdapter;
    /**
     * mOrigTags holds the titles from the arguments, mAddedTags the current selection, and
     * mAllTags every known title, used for autocomplete and passed to TagCreateFragment.
     */
    private ArrayList<String> mOrigTags, mAddedTags, mAllTags;

    private AutoCompleteTextView mSearchView;
    private ImageView mEditView;

    public interface Callbacks {
        void onTagSelected(ArrayList<String> tags);
    }

    /**
     * With null tags no arguments are set, and onCreate then falls back to an empty list.
     */
    public static ClipperTagDialogFragment newInstance(ArrayList<String> tags) {
        ClipperTagDialogFragment f = new ClipperTagDialogFragment();
        if (tags != null) {
            Bundle args = new Bundle();
            args.putStringArrayList("tags", tags);
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;

        // The target fragment takes precedence: if one is set but lacks Callbacks, this throws
        // even when the activity implements it.
        Fragment target = getTargetFragment();
        if (target != null) {
            if (!(target instanceof ClipperTagDialogFragment.Callbacks)) {
                throw new ClassCastException(target.toString() + " must implement " +
                        TAG + ".Callbacks");
            } else {
                mCallbacks = (Callbacks) target;
            }
        } else {
            if (!(context instanceof ClipperTagDialogFragment.Callbacks)) {
                throw new ClassCastException(context.toString() + " must implement " +
                        TAG + ".Callbacks");
            } else {
                mCallbacks = (Callbacks) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mOrigTags = args.getStringArrayList("tags");
        }

        if (mOrigTags == null) mOrigTags = new ArrayList<>();

        // Lists restored from saved state override the arguments, so a selection changed before
        // recreation is kept.
        if (savedInstanceState != null) {
            mAllTags = savedInstanceState.getStringArrayList("allTags");
            mAddedTags = savedInstanceState.getStringArrayList("addTags");
        }

        if (mAllTags == null) {
            mAllTags = new ArrayList<>();
        }

        // Only when nothing was restored does the selection start from the original tags, as the
        // same list object.
        if (mAddedTags == null) {
            mAddedTags = mOrigTags;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        View dialogView = View.inflate(mActivity, R.layout.dialog_clipper_tags_edit, null);
        mSearchView = dialogView.findViewById(R.id.act_tag);
        mEditView = dialogView.findViewById(R.id.edit);

        AmazingListView tagsListView = dialogView.findViewById(R.id.lv_tags);
        View addView = dialogView.findViewById(R.id.fab);

        // The edit icon starts disabled and dimmed; the text watcher below enables it once the
        // trimmed text is non-empty.
        mEditView.setClickable(false);
        mEditView.setAlpha(0.3f);

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        View listHeaderView = inflater.inflate(R.layout.item_tag_hd, tagsListView, false);
        tagsListView.setPinnedHeaderView(listHeaderView);

        View loadingView = inflater.inflate(R.layout.widget_paging_loading, tagsListView, false);
        tagsListView.setLoadingView(loadingView);

        mAdapter = new TagEditListAdapter(mActivity);
        mAdapter.setCallbacks(this);
        // Rows with an empty title are ignored, and a tag already marked added is not added again.
        tagsListView.setOnItemClickListener((parent, view, position, id) -> {
            TreeTag item = mAdapter.getItem(position);
            Tag tag = item.getTag();
            if (TextUtils.isEmpty(tag.getTitle())) return;
            if (!tag.isAdded()) {
                mAdapter.add(position);
            }
        });
        tagsListView.setAdapter(mAdapter);

        // Save sends the adapter's own added items, not mAddedTags.
        builder.setView(dialogView)
                .setPositiveButton(R.string.save, (dialog, id) -> mCallbacks.onTagSelected(mAdapter.getAddedItems()))
                .setNegativeButton(R.string.cancel, (dialog, id) -> dismiss());
        final AlertDialog dialog = builder.create();

        // Fires on the IME Done action or on an Enter key-down. For input "  work " the trimmed
        // "work" is added; blank input shows an error and returns false. The field is cleared in
        // both cases.
        mSearchView.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String searchKey = v.getText().toString().trim();
                if (TextUtils.isEmpty(searchKey)) {
                    showErrorMsg(R.string.tag, R.string.error_empty_tag_title);
                } else {
                    mAdapter.add(searchKey);
                    handled = true;
                }
                v.setText("");
            }
            return handled;
        });

        // Clear the search text when the right drawable is touched
        mSearchView.setOnTouchListener(new RightDrawableOnTouchListener(mSearchView) {
            // Returning true consumes the touch, so tapping the drawable clears the text without
            // other touch handling.
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                mSearchView.setText("");
                return true;
            }
        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While text is present, Save and Cancel are hidden, so a typed title must be
                // committed or cleared first. getButton can return null before the dialog is
                // shown, which is why each button is checked.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    mEditView.setClickable(false);
                    mEditView.setAlpha(0.3f);

                    Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setVisibility(View.VISIBLE);
                    }
                    Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mEditView.setClickable(true);
                    mEditView.setAlpha(1f);

                    Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setVisibility(View.GONE);
                    }
                    Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same rules as the Enter path: trimmed text is added, blank text shows the error, and the
        // field is always cleared.
        mEditView.setOnClickListener(v -> {
            String searchKey = mSearchView.getText().toString().trim();
            if (TextUtils.isEmpty(searchKey)) {
                showErrorMsg(R.string.tag, R.string.error_empty_tag_title);
            } else {
                mAdapter.add(searchKey);
            }

            mSearchView.setText("");
        });

        // The create button stays hidden unless nested tags are supported. A tag created there is
        // handed straight to the adapter.
        if (NetUtils.isSupportNestedTag(mActivity)) {
            addView.setOnClickListener(v -> {
                TagCreateFragment f = TagCreateFragment.newInstance(mAllTags);
                f.setCallbacks(tag -> mAdapter.add(tag));
                f.show(requireFragmentManager(), TAG);
            });
            addView.setVisibility(View.VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, and the lists held in its fields, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with destroyLoader in onPause, so each resume builds a new loader from the
        // current mAddedTags and mAllTags.
        LoaderManager.getInstance(this).initLoader(LOADER_NOTE_TAG, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(LOADER_NOTE_TAG);
        super.onPause();
    }

    private void showErrorMsg(int title, int msg) {
        new ErrMsg(mActivity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }

    @Override
    public Loader<List<Pair<String, List<TreeTag>>>> onCreateLoader(int id, Bundle args) {
        Loader<List<Pair<String, List<TreeTag>>>> loader;
        switch (id) {
            case LOADER_NOTE_TAG:
                GenerateNoteTagsLoader tagsLoader = new GenerateNoteTagsLoader(mActivity);
                // The loader receives the field lists themselves, as they stand when it is
                // created.
                tagsLoader.setAddedTagTitles(mAddedTags);
                tagsLoader.setAllTagTitles(mAllTags);
                loader = tagsLoader;
                break;
            default:
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Pair<String, List<TreeTag>>>> loader, List<Pair<String, List<TreeTag>>> data) {
        if (loader.getId() == LOADER_NOTE_TAG) {
            // With nested tags, a TreeTag wrapping a fake tag is appended to section index 1. This
            // requires the loaded data to hold at least two sections.
            if (NetUtils.isSupportNestedTag(mActivity)) {
                Tag fakeTag = Tag.createFakeTag();
                data.get(1).second.add(new TreeTag(fakeTag)); // Append a fake tag to the second section
            }

            mAdapter.setItems(data);
            // mAllTags is rebuilt from every row of every section, including the appended fake
            // tag, then sorted. For example, sections [["b"], ["a"]] give ["a", "b"]. The list is
            // copied into an array for the autocomplete adapter.
            mAllTags = new ArrayList<>();
            for (Pair<String, List<TreeTag>> item : data) {
                for (TreeTag treeTag : item.second) {
                    mAllTags.add(treeTag.getTag().getTitle());
                }
            }
            Collections.sort(mAllTags);
            String[] tagsArray = new String[mAllTags.size()];
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                    R.layout.item_tag_autocomplete, mAllTags.toArray(tagsArray));
            mSearchView.setAdapter(adapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<String, List<TreeTag>>>> loader) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onCreate.
        outState.putStringArrayList("allTags", mAllTags);
        outState.putStringArrayList("addTags", mAddedTags);
    }

    @Override
    public void onTagAdded(String tag) {
        // The selection is appended and re-sorted without a duplicate check. mAllTags gains the
        // title only if it is new: adding "b" to ["a", "c"] gives ["a", "b", "c"].
        mAddedTags.add(tag);
        Collections.sort(mAddedTags);

        if (!mAllTags.contains(tag)) {
            mAllTags.add(tag);
            Collections.sort(mAllTags);
        }
    }

    @Override
    public void onTagRemoved(String tag) {
        // Only the first matching entry is removed. mAllTags keeps the title, so it remains
        // available for autocomplete.
        mAddedTags.remove(tag);
        Collections.sort(mAddedTags);
    }
}
