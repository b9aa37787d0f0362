/*
 * Shows a dialog that collects a new tag title, optionally placed under a parent tag picked in
 * TagParentFragment, and hands the finished title to a Callbacks listener. The parent choice comes
 * back through onTagsParentAdded and is kept in mParentTitle and mHasParent, which are saved and
 * restored across recreation. On save, a blank trimmed title shows an error. Otherwise the title
 * gets a "parent/" prefix when a parent is set, goes to the listener, and the dialog dismisses.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.RightDrawableOnTouchListener;
import com.zalvono.dsnote.views.TwoRowItem;

import java.util.ArrayList;

public class TagCreateFragment extends DialogFragment implements TagParentFragment.Callbacks, EdgeToEdgeHelper.ImeInsetsAware {
    public static final String TAG = TagCreateFragment.class.getSimpleName();
    private Activity mActivity;
    //arguments
    private ArrayList<String> mAllTags;
    //UI
    private TwoRowItem mParentItem;
    private AutoCompleteTextView mActTag;
    //flags
    private Callbacks mCallbacks;
    /**
     * Text shown in the parent row; while no parent is set it holds the localized "none" string.
     */
    private String mParentTitle;
    /**
     * Decides whether the parent row's text is used as a prefix on save, so the "none" placeholder
     * is never prefixed.
     */
    private boolean mHasParent = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The list is stored under "allTags" only when non-null.
     */
    public static TagCreateFragment newInstance(ArrayList<String> allTags) {
        TagCreateFragment fragment = new TagCreateFragment();
        Bundle args = new Bundle();

        if (allTags != null) {
            args.putStringArrayList("allTags", allTags);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle args = getArguments();
        mAllTags = args.getStringArrayList("allTags");

        // Restoring comes before the default so a parent chosen before recreation is kept; the
        // "none" text is applied only when no parent was restored.
        if (savedInstanceState != null) {
            mParentTitle = savedInstanceState.getString("tagTitle");
            mHasParent = savedInstanceState.getBoolean("tagHasParent");
        }

        if (!mHasParent) {
            mParentTitle = getString(R.string.none);
        }

        // When the target fragment implements Callbacks, it replaces any listener set earlier
        // through setCallbacks.
        Fragment parentFragment = getTargetFragment();
        if (parentFragment instanceof Callbacks) {
            mCallbacks = (Callbacks) parentFragment;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_dialog_tags_create, container, false);
        Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        mParentItem = dialogView.findViewById(R.id.parent);
        mActTag = dialogView.findViewById(R.id.act_tag);
        Button saveBtn = (Button) dialogView.findViewById(R.id.save);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel);

        toolbar.setNavigationIcon(null);

        // Tapping the field's right-hand drawable clears the typed text and consumes the touch.
        mActTag.setOnTouchListener(new RightDrawableOnTouchListener(mActTag) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                mActTag.setText("");
                return true;
            }
        });

        // Editing the parent item opens the parent tag picker.
        mParentItem.setOnEditButtonClickListener(v -> {
            // The picker gets the currently shown parent text, all tags and the parent flag;
            // targeting this fragment routes its answer to onTagsParentAdded.
            TagParentFragment tagParentFragment = TagParentFragment.newInstance(mParentItem.getInfo(), mAllTags, mHasParent);
            tagParentFragment.setTargetFragment(this, 0);
            tagParentFragment.show(requireFragmentManager(), TagParentFragment.TAG);
        });
        mParentItem.setInfo(mParentTitle);

        saveBtn.setOnClickListener(v -> {
            String parentTitle = mParentItem.getInfo().trim();
            String tagTitle = mActTag.getText().toString().trim();

            if (TextUtils.isEmpty(tagTitle)) {
                showErrorMsg();
            } else {
                if (mHasParent) {
                    tagTitle = parentTitle + "/" + tagTitle;
                }

                if (mCallbacks != null) {
                    mCallbacks.onTagsCreated(tagTitle);
                }

                dismiss();
            }
        });

        cancelBtn.setOnClickListener(v -> dismiss());

        return dialogView;
    }

    @Override
    public void onTagsParentAdded(String parent, boolean hasParent) {
        // The row exists only once the view is built; the fields are still updated so onCreateView
        // later shows the chosen parent.
        if (mParentItem != null) {
            mParentItem.setInfo(parent);
        }

        mParentTitle = parent;
        mHasParent = hasParent;
    }

    private void showErrorMsg() {
        new ErrMsg(mActivity)
                .setTitle(R.string.tag)
                .setMessage(R.string.error_empty_tag_title)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tagTitle", mParentTitle);
        outState.putBoolean("tagHasParent", mHasParent);
    }

    public interface Callbacks {

        /**
         * @param tagTitle a tag title, prefixed with the parent title when a parent is set
         */
        void onTagsCreated(String tagTitle);
    }
}
