/*
 * Shows a dialog for editing a tag's title and, when nested tags are supported, its parent, and
 * passes the resulting full path to onTagsRenamed. onCreate reads the original title and parent
 * from the arguments, then lets saved state override them after recreation. onCreateView fills the
 * text field and the parent row. The row's edit button opens TagParentFragment with this fragment
 * as target, and onTagsParentAdded writes the picked parent back into the row and fields. Save
 * joins parent and title with "/" only while a parent is set.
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.RightDrawableOnTouchListener;
import com.zalvono.dsnote.views.TwoRowItem;

public class TagRenameFragment extends DialogFragment implements TagParentFragment.Callbacks, EdgeToEdgeHelper.ImeInsetsAware {

    public static final String TAG = TagRenameFragment.class.getSimpleName();

    private Activity mActivity;
    private AutoCompleteTextView mActTag;
    private TwoRowItem mParentItem;

    private Callbacks mCallbacks;
    /**
     * The original title and parent are kept apart from the edited values so the picker can
     * exclude the tag's original path.
     */
    private String mOldTitle;
    private String mOldParentTitle;
    private String mTitle;
    private String mParentTitle;

    /**
     * False while the parent is the "none" label; decides whether Save prefixes the parent.
     */
    private boolean mHasParent = false;

    public interface Callbacks {
        void onTagsRenamed(String title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Both titles are null here, so onCreate shows "none" as the parent.
     */
    public static TagRenameFragment newInstance() {
        return newInstance(null, null);
    }

    public static TagRenameFragment newInstance(String title, String parentTitle) {
        TagRenameFragment fragment = new TagRenameFragment();
        Bundle args = new Bundle();
        args.putString("tagTitle", title);
        args.putString("tagParentTitle", parentTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Requires arguments; every newInstance sets them, with null titles when none are given.
        mTitle = getArguments().getString("tagTitle");
        mParentTitle = getArguments().getString("tagParentTitle");
        mOldTitle = mTitle;
        mOldParentTitle = mParentTitle;

        // A null or empty parent is shown as the "none" label and is not joined into the saved
        // title.
        if (TextUtils.isEmpty(mParentTitle)) {
            mParentTitle = getString(R.string.none);
            mHasParent = false;
        } else {
            mHasParent = true;
        }

        // Saved state wins over the arguments, so edits and a picked parent survive recreation;
        // the original title and parent still come from the arguments.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("tagTitle");
            mParentTitle = savedInstanceState.getString("tagParentTitle");
            mHasParent = savedInstanceState.getBoolean("tagHasParent");
        }

        Fragment fragment = getTargetFragment();
        if (fragment instanceof Callbacks) {
            mCallbacks = ((Callbacks) fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_tags_rename, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mParentItem = view.findViewById(R.id.parent);
        mActTag = view.findViewById(R.id.act_tag);
        Button btnSave = view.findViewById(R.id.save);
        Button btnCancel = view.findViewById(R.id.cancel);

        toolbar.setNavigationIcon(null);

        // Touching the field's right-hand drawable clears the text; returning true consumes that
        // touch.
        mActTag.setOnTouchListener(new RightDrawableOnTouchListener(mActTag) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                mActTag.setText("");
                return true;
            }
        });

        mActTag.setText(mTitle);

        if (NetUtils.isSupportNestedTag(mActivity)) {
            mParentItem.setOnEditButtonClickListener((v) -> {
                // Example: old title "b" under old parent "a" gives "a/b"; with no old parent it
                // is just "b". The picker then hides that tag and its subtree.
                String excludeParent = !TextUtils.isEmpty(mOldParentTitle) ? mOldParentTitle + "/" : "";
                String exclusiveTitle = excludeParent + mOldTitle;
                TagParentFragment fragment = TagParentFragment.newInstance(mParentItem.getInfo(), exclusiveTitle, mHasParent);
                // With this fragment as target, TagParentFragment.onCreate finds it as Callbacks
                // even after recreation.
                fragment.setTargetFragment(this, 0);
                fragment.show(requireFragmentManager(), TagParentFragment.TAG);
            });
            mParentItem.setInfo(mParentTitle);
        } else {
            mParentItem.setVisibility(View.GONE);
        }

        btnSave.setOnClickListener((v) -> {
            // The parent comes from the row's displayed text rather than mParentTitle. Example:
            // parent "a" and input " c " give "a/c"; with none chosen, the result is "c".
            String parentTitle = mParentItem.getInfo().trim();
            String title = mActTag.getText().toString().trim();

            // A blank or whitespace-only title shows an error and keeps the dialog open.
            if (TextUtils.isEmpty(title)) {
                showErrorMsg();
            } else {
                title = mHasParent ? parentTitle + "/" + title : title;
                if (mCallbacks != null)
                    mCallbacks.onTagsRenamed(title);

                dismiss();
            }
        });
        btnCancel.setOnClickListener((v) -> dismiss());

        return view;
    }

    @Override
    public void onTagsParentAdded(String parentTitle, boolean hasParent) {
        // The row exists only after onCreateView; the fields are updated regardless, so
        // onSaveInstanceState keeps the choice.
        if (mParentItem != null)
            mParentItem.setInfo(parentTitle);
        mParentTitle = parentTitle;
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
        outState.putString("tagParentTitle", mParentTitle);
        outState.putBoolean("tagHasParent", mHasParent);
        // The title is saved only once the view exists; otherwise the key is absent and onCreate
        // reads null after recreation.
        if (mActTag != null)
            outState.putString("tagTitle", mActTag.getText().toString());
    }

}
