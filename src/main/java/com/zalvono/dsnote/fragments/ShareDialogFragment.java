/*
 * Shows a sharing dialog for a note, notebook or smart notebook, with a pager holding a
 * public-share tab and a permission-list tab. onCreate reads the type and local id, asks to
 * decrypt a note when requested, and resolves the server id; when that id is empty the pager has
 * no tabs and a notice closes the dialog. The tab fragments report errors and the allow-share flag
 * here, and the add button opens a search dialog whose choice is passed to the permission tab.
 * handleError shows one error dialog at a time and routes SSL failures to certificate handling.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.CertificateManageActivity;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;
import com.viewpagerindicator.TabPageIndicator;

import javax.net.ssl.SSLException;

public class ShareDialogFragment extends DialogFragment implements SearchPrivDialogFragment.Callbacks,
        PrivListFragment.Callbacks, EncryptDecryptDialogFragment.Callbacks {
    public static final String TAG = ShareDialogFragment.class.getSimpleName();
    /**
     * Host activity captured in onAttach; used for the adapter, the API check and error dialogs.
     */
    private Activity mActivity;
    private TabsAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private View mView;
    private ImageView mAddView;
    /**
     * One of Common.SHARE_NOTE, SHARE_NOTEBOOK or SHARE_SMART_NOTEBOOK; it picks which lookup
     * getRemoteObjectId uses.
     */
    private int mType;
    private String mObjId;
    /**
     * Server-side id of the object; null or empty means it is not synced, which empties the pager
     * and triggers the not-synced notice.
     */
    private String mRemoteObjId;
    /**
     * Error dialog currently showing, or null; handleError checks it so only one error dialog is
     * open at once.
     */
    private ErrMsg mErrMsgDialog = null;
    /**
     * Whether the user may add shares, as reported by PrivListFragment; it drives the add button's
     * enabled state.
     */
    private boolean mAllowShare;

    /**
     * Supplies the share tabs to the ViewPager; it has no pages at all until the object has a
     * server id.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        private final Context mContext;
        private final int[] TABS;

        public TabsAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            // NetUtils.supportApi with version 2 decides whether the second tab is labelled
            // user_or_group or dsm_user.
            boolean supportPriv = NetUtils.supportApi(mActivity, "SYNO.NoteStation.Share.Priv", 2);
            TABS = new int[]{R.string.public_share, supportPriv ? R.string.user_or_group : R.string.dsm_user};
        }

        @Override
        public int getCount() {
            // Zero pages when unsynced, so the pager requests no items for an object without a
            // server id.
            return TextUtils.isEmpty(mRemoteObjId) ? 0 : TABS.length;
        }

        @Override
        public Fragment getItem(final int position) {
            if (TextUtils.isEmpty(mRemoteObjId)) {
                return null;
            }

            Fragment fragment;
            // Position 0 is public sharing and 1 the permission list; any other position yields
            // null.
            switch (position) {
                case 0:
                    fragment = ShareToPublicFragment.newInstance(mType, mObjId);
                    ((ShareToPublicFragment) fragment).setCallbacks(exception -> handleError(exception));
                    break;
                case 1:
                    fragment = PrivListFragment.newInstance(mType, mObjId);
                    ((PrivListFragment) fragment).setCallbacks(ShareDialogFragment.this);
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int newPosition = position;
            // Out-of-range positions fall back to the first title: with two tabs, position 2 shows
            // TABS[0].
            if (newPosition >= TABS.length) {
                newPosition = 0;
            }

            return mContext.getString(TABS[newPosition]);
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Sets callbacks according to the type of fragment getItem returns for this position,
            // then lets FragmentPagerAdapter attach the page.
            final Fragment f = getItem(position);
            if (f instanceof ShareToPublicFragment) {
                ((ShareToPublicFragment) f).setCallbacks(exception -> handleError(exception));
            } else if (f instanceof PrivListFragment) {
                ((PrivListFragment) f).setCallbacks(ShareDialogFragment.this);
            }
            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE marks every page as stale, so a data-set change rebuilds all pages.
            return POSITION_NONE;
        }
    }

    public interface Callbacks {

    }

    public ShareDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Opens without asking for decryption.
     */
    public static ShareDialogFragment newInstance(int type, String objId) {
        return newInstance(type, objId, false);
    }

    public static ShareDialogFragment newInstance(int type, String objId, boolean requestDecrypt) {
        final ShareDialogFragment fragment = new ShareDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("objId", objId);
        // Stored under the key "encrypt"; onCreate reads it and acts on it only for notes.
        args.putBoolean("encrypt", requestDecrypt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the resolved ids, the allow-share flag and any open error
        // dialog across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
        final Bundle args = this.getArguments();
        mType = args.getInt("type");
        mObjId = args.getString("objId");

        // If need to request decryption, handle it here.
        boolean requestDecrypt = args.getBoolean("encrypt", false);
        if (requestDecrypt && mType == Common.SHARE_NOTE) {
            requestDecrypt();
        }

        // Check if this object is sync to server
        mRemoteObjId = getRemoteObjectId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog_share, container, false);

        final Toolbar toolbar = mView.findViewById(R.id.toolbar);
        mViewPager = mView.findViewById(R.id.pager);
        final TabPageIndicator titleIndicator = mView.findViewById(R.id.indicator);
        mAddView = mView.findViewById(R.id.edit);

        // The up button fakes a back key press, down then up, on the root view so the dialog
        // closes the same way as with the hardware back key.
        toolbar.setNavigationOnClickListener(view -> {
            View rootView = view.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // Child fragment manager, because the tab fragments belong to this dialog rather than to
        // the activity.
        mPagerAdapter = new TabsAdapter(mActivity, getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The add button applies only to the permission tab; there it is enabled just when
                // sharing is allowed.
                switch (i) {
                    case 0:
                        mAddView.setVisibility(View.GONE);
                        break;
                    case 1:
                        mAddView.setVisibility(View.VISIBLE);
                        mAddView.setEnabled(mAllowShare);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The indicator is bound after its page listener is set and relays the pager's page
        // changes to that listener.
        titleIndicator.setViewPager(mViewPager);

        mAddView.setOnClickListener(view -> {
            final SearchPrivDialogFragment dialog = SearchPrivDialogFragment.newInstance();
            // This fragment is the target so the search dialog can reach it; onSharePrivSelected
            // is the callback that adds the chosen entry.
            dialog.setTargetFragment(ShareDialogFragment.this, 100);
            dialog.show(getFragmentManager(), SearchPrivDialogFragment.TAG);
        });
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posting waits until the view is attached before showing the not-synced notice;
        // dismissing the notice fakes a back press that closes this dialog too.
        if (TextUtils.isEmpty(mRemoteObjId)) {
            mView.post(() -> {
                AlertDialog dialog = new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.error_note_not_sync)
                        .setPositiveButton(R.string.str_ok, null)
                        .setOnDismissListener((dialogInterface) -> {
                            View rootView = mView.getRootView();
                            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        })
                        .create();
                dialog.show();
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Detach the dismiss listener so the retained dialog is not dismissed when its view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means this fragment must be attached to an Activity; any other Context throws
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mViewPager.getCurrentItem());
    }

    /**
     * Looks up the server id for mObjId by mType and stores it in mRemoteObjId as well as
     * returning it; an unknown type leaves the field as it was.
     */
    private String getRemoteObjectId() {
        switch (mType) {
            case Common.SHARE_NOTE: {
                mRemoteObjId = Utils.getRemoteNoteId(requireContext(), mObjId);
                break;
            }
            case Common.SHARE_NOTEBOOK: {
                mRemoteObjId = Utils.getRemoteNotebookId(requireContext(), mObjId);
                break;
            }
            case Common.SHARE_SMART_NOTEBOOK: {
                mRemoteObjId = Utils.getRemoteSmartId(requireContext(), mObjId);
                break;
            }
        }
        return mRemoteObjId;
    }

    private void handleError(final Exception exception) {
        // SSL failures are handed to the certificate utility with the server address instead of an
        // error dialog, and handling ends here.
        if (exception instanceof SSLException) {
            CertificateUtil.INSTANCE.handleCertificateError(NetUtils.getAddress(requireContext()), exception, requireActivity(), null, null, CertificateManageActivity.class);
            return;
        }

        // The null check is repeated inside the lock so two errors arriving together open only one
        // dialog; later errors are dropped while one is showing.
        if (mErrMsgDialog == null) {
            synchronized (ShareDialogFragment.this) {
                if (mErrMsgDialog == null) {
                    // ErrorCodeException carries its own message resource; any other exception is
                    // mapped by HttpConnectException.getResId.
                    int resId = (exception instanceof ErrorCodeException) ?
                            ((ErrorCodeException) exception).getCode().getResId() :
                            HttpConnectException.getResId(exception);
                    mErrMsgDialog = new ErrMsg(mActivity)
                            .setTitle(R.string.share)
                            .setMessage(resId)
                            .setPositiveButton(R.string.str_ok, null)
                            .setOnDismissListener((dialog) -> {
                                mErrMsgDialog.dismiss();
                                mErrMsgDialog = null;
                            });
                    mErrMsgDialog.show();
                }
            }
        }
    }

    // Callbacks for SearchPrivDialogFragment
    @Override
    public void onSharePrivSelected(String privName, int privId, int privType) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>", and the
        // item id defaults to the position, so this finds the permission tab at position 1 once it
        // has been created.
        String f = "android:switcher:" + mViewPager.getId() + ":" + mPagerAdapter.getItemId(1);
        Fragment fragment = getChildFragmentManager().findFragmentByTag(f);
        // If that tab is not attached yet, the selection is ignored.
        if (fragment instanceof PrivListFragment) {
            ((PrivListFragment) fragment).addPerm(privName, privId, privType);
        }
    }

    // Callbacks for PrivListFragment
    @Override
    public boolean isAllowShare() {
        return mAllowShare;
    }

    @Override
    public void onAllowSharedChanged(boolean isAllowShared) {
        // Stored so onPageSelected can apply it when the permission tab is shown later.
        mAllowShare = isAllowShared;

        // Onpage Selected might happen before the Allow Shared has been retrieved.
        // so we update add button's enabled status once the allow share found.
        if (mAddView != null) {
            mAddView.setEnabled(isAllowShared);
        }
    }

    @Override
    public void onError(Exception e) {
        handleError(e);
    }

    /**
     * Shows a decryption dialog for this note, titled with the share string, with this fragment
     * receiving onOperationSucceed or onOperationFailed.
     */
    private void requestDecrypt() {
        String curCategory = getResources().getString(R.string.share);
        EncryptDecryptDialogFragment dialog = EncryptDecryptDialogFragment.newInstance(
                curCategory, curCategory, EncryptDecryptDialogFragment.Action.DECRYPT, mObjId);
        dialog.setCallbacks(this);
        dialog.show(getFragmentManager(), EncryptDecryptDialogFragment.TAG);
    }

    // Callbacks from decryption
    @Override
    public void onOperationSucceed(EncryptDecryptDialogFragment.Action action, String objId, String password, String passwordHint) {
    }

    @Override
    public void onOperationFailed(EncryptDecryptDialogFragment.Action action) {
        // A failed decryption closes the share dialog; state loss is allowed so the dismiss also
        // works after onSaveInstanceState.
        if (this.isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
