/*
 * Shows the stack names from GenerateStacksLoader (loader 305, live from onResume to onPause) in a
 * ListView through StackAdapter. Tapping a row enables OK, and OK reports the ListView's checked
 * item through Callbacks.onStackSelected and dismisses. The create icon opens an AlertDialog
 * instead; a non-empty trimmed name typed there is reported the same way, and this dialog is
 * dismissed too. setRetainInstance keeps the fragment across configuration changes, and
 * onDestroyView stops the dialog being dismissed while its view is rebuilt.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.GenerateStacksLoader;

import java.util.List;

/**
 * Displays a dialog with list of stacks which can be created or selected.
 */
public class StackListDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<String>> {
    public static final String TAG = StackListDialogFragment.class.getSimpleName();

    private Activity mActivity;
    private Callbacks mCallbacks;
    private ListView mListView;
    private StackAdapter mAdapter;
    /**
     * Stays disabled until a row is clicked, so OK cannot be pressed before anything is selected.
     */
    private Button mOkBtn;

    public static StackListDialogFragment newInstance() {
        return new StackListDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_stacks, container, false);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        mListView = v.findViewById(R.id.lv_stacks);
        ImageView ivCreateStack = v.findViewById(R.id.edit);
        mOkBtn = v.findViewById(R.id.ok);
        Button btnCancel = v.findViewById(R.id.cancel);

        toolbar.setNavigationOnClickListener(v1 -> {
            final View view = v1.getRootView();
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        ivCreateStack.setOnClickListener(v12 -> createStack());

        mAdapter = new StackAdapter(mActivity);
        // A click only enables OK; the selection itself is read later from the ListView's checked
        // position.
        mListView.setOnItemClickListener((parent, view, position, id) -> mOkBtn.setEnabled(true));
        mListView.setAdapter(mAdapter);

        mOkBtn.setEnabled(false);
        mOkBtn.setOnClickListener(v13 -> {
            // The checked position comes from the ListView's own choice state, not from the click
            // listener.
            final int pos = mListView.getCheckedItemPosition();
            String title = mAdapter.getItem(pos);
            if (mCallbacks != null) {
                mCallbacks.onStackSelected(title);
            }
            dismiss();
        });
        btnCancel.setOnClickListener(v14 -> dismiss());
        return v;
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must be an Activity; mActivity backs the adapter, the loader and the
        // create dialog.
        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is re-created on each resume and destroyed on each pause, so the stack list
        // is rebuilt whenever the dialog returns.
        LoaderManager.getInstance(this).initLoader(305, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(305);
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the fragment and its callbacks across configuration changes; onDestroyView checks
        // this flag.
        setRetainInstance(true);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Reuses the notebook-creation layout and reads its title field when OK is pressed. The
     * AlertDialog closes on its button, so an empty name shows an error and the user must open the
     * create dialog again. A name equal to an existing stack is passed on unchanged.
     */
    private void createStack() {
        int layout = R.layout.dialog_create_notebook;
        View v = View.inflate(mActivity, layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.create_stack)
                .setView(v)
                .setPositiveButton(R.string.str_ok, (dialog1, which) -> {
                    String title = ((EditText) ((AlertDialog) dialog1).findViewById(R.id.title))
                            .getText().toString().trim();
                    if (TextUtils.isEmpty(title)) {
                        new ErrMsg(mActivity)
                                .setTitle(R.string.create_stack)
                                .setMessage(R.string.error_empty_stack_title)
                                .show();
                    } else {
                        if (mCallbacks != null) {
                            mCallbacks.onStackSelected(title);
                        }
                        dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 305:
                return new GenerateStacksLoader(mActivity);
            default:
                // Only id 305 is used here; any other id is a programming error and throws.
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> stacks) {
        // Loads can finish before the view exists, when mAdapter is still null; otherwise the list
        // contents are replaced in full.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(stacks);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {

    }

    public interface Callbacks {
        void onStackSelected(String stack);
    }

    /**
     * Each row is inflated from item_notebook_chk, and its CheckBox is cached in a ViewHolder tag
     * so recycled rows skip the lookup. Only the text is set; the check mark follows the
     * ListView's choice state.
     */
    private static class StackAdapter extends ArrayAdapter<String> {

        public StackAdapter(Context context) {
            super(context, R.layout.item_notebook_chk);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            android.view.LayoutInflater inflater = LayoutInflater.from(getContext());
            String title = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_notebook_chk, parent, false);
                holder.stack = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.stack.setText(title);

            return convertView;
        }

        private static class ViewHolder {
            public CheckBox stack;
        }
    }
}
