/*
 * A dialog that shows one username and lets the user pick read-only or read-write access with two
 * checkboxes that act as a mutually exclusive pair. newInstance stores the username and starting
 * permission as arguments, onCreate reads them back, and onCreateView applies the starting choice.
 * OK reports the username and the chosen permission to the Callbacks passed to setCallbacks, then
 * closes the dialog. The caller must set the callbacks before OK is tapped, because nothing else
 * supplies them.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;

public class DSMUserPrivDialogFragment extends DialogFragment {

	public static final String TAG = DSMUserPrivDialogFragment.class
			.getSimpleName();

	/**
	 * Opens with read-only preselected.
	 */
	public static DSMUserPrivDialogFragment newInstance(String username) {
		return newInstance(username, Common.Perm.RO);
	}

	public static DSMUserPrivDialogFragment newInstance(String username,
			Common.Perm perm) {
		DSMUserPrivDialogFragment fragment = new DSMUserPrivDialogFragment();
		Bundle args = new Bundle();
		args.putString("username", username);
		// Perm is stored as a Serializable, and onCreate casts it back.
		args.putSerializable("permission", perm);
		fragment.setArguments(args);
		return fragment;
	}

	public interface Callbacks {
		public void onPermissionSelected(String username, Common.Perm perm);
	}

	private Activity mActivity;

	private Toolbar mToolbar;
	private TextView mUserView;
	private CheckBox mRoView, mRwView;
	private Button mOk;

	private String mUsername;
	private Common.Perm mPerm;

	private Callbacks mCallbacks;

	private View mView;

	public DSMUserPrivDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
		// Retained across configuration changes, so OK still reaches the callbacks set by the opener.
		setRetainInstance(true);

		mUsername = getArguments().getString("username");
		mPerm = (Common.Perm) getArguments().getSerializable("permission");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_dialog_dsm_user_priv,
				container, false);
		mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
		mUserView = (TextView) mView.findViewById(R.id.username);
		mRoView = (CheckBox) mView.findViewById(R.id.view);
		mRwView = (CheckBox) mView.findViewById(R.id.modify);

		mOk = (Button) mView.findViewById(R.id.ok);

		// Sends a back key down and up to the root view, so the toolbar's navigation button closes
		// the dialog the same way the hardware back key does.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View rootView = v.getRootView();
				rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK));
				rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_BACK));
			}
		});

		mUserView.setText(mUsername);
		mRoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each checkbox forces itself on and the other off. Tapping the checked box again
				// keeps it checked, so after any click exactly one box stays checked.
				mRoView.setChecked(true);
				mRwView.setChecked(false);
			}
		});
		mRwView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRoView.setChecked(false);
				mRwView.setChecked(true);
			}
		});
		// performClick runs the listeners set above, so the starting state follows the same
		// exclusivity rule. That is why the listeners must be registered before this switch. In
		// the default case neither box is checked.
		switch (mPerm) {
		case RO:
			mRoView.performClick();
			break;

		case RW:
			mRwView.performClick();
			break;

		default:
			break;
		}
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null) {
					// Anything except a checked read-write box maps to RO, which includes the case
					// where neither box is checked.
					Common.Perm perm = mRwView.isChecked() ? Common.Perm.RW : Common.Perm.RO;
					mCallbacks.onPermissionSelected(mUsername, perm);
				}
				// Closes even when no callbacks were set, in which case the choice is simply
				// dropped.
				dismiss();
			}
		});

		return mView;
	}

	@Override
	public void onDestroyView() {
		// Because the instance is retained, the dialog's dismiss listener is cleared before the
		// view is torn down. Without this, destroying the view on a configuration change would
		// also dismiss the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}
}
