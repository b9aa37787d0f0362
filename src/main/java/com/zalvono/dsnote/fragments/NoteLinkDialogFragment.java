/*
 * Lets the user pick a note from inside a dialog with two tabs: one for the user's notebooks and
 * one for joined notebooks. Each tab starts on a notebook list. Choosing a notebook stores it in
 * the pager adapter and calls notifyDataSetChanged. Because getItemPosition always answers
 * POSITION_NONE, the pager rebuilds its pages through getItem, which now returns the note list for
 * that notebook. Back, from the key or the toolbar arrow, clears the stored notebook of the tab on
 * screen, or dismisses the dialog when none is stored. Choosing a note passes it to the Callbacks
 * set through setCallbacks and closes the dialog.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.daos.NotebookDao;
import com.viewpagerindicator.TabPageIndicator;

public class NoteLinkDialogFragment extends DialogFragment {

    /**
     * Page kinds: the first two are the notebook lists of tab 0 and tab 1, the last two the note
     * lists those tabs show once a notebook has been chosen.
     */
    private static final int FRAGMENT_NOTEBOOKS = 0;
    private static final int FRAGMENT_JOINEDS = 1;
    private static final int FRAGMENT_NOTEBOOK_NOTES = 2;
    private static final int FRAGMENT_JOINED_NOTES = 3;

    public static final String TAG = NoteLinkDialogFragment.class.getSimpleName();

    private Activity mActivity;
    private ViewPager mViewPager;
    private TabsAdapter mPagerAdapter;
    private Callbacks mCallbacks;

    /**
     * Takes no arguments; the result of a selection reaches the caller only through setCallbacks.
     */
    public static NoteLinkDialogFragment newInstance() {
        return new NoteLinkDialogFragment();
    }

    public NoteLinkDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog's title bar, since the layout carries its own toolbar, and sets the
        // theme that onCreateDialog reads back through getTheme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_note_link, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);

        // The arrow does not dismiss directly: it sends a back key press and release to the root
        // view, so the dialog's onBackPressed below decides whether to step back to a notebook
        // list or close.
        toolbar.setNavigationOnClickListener(view1 -> {
            View rootView = view1.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // Pages belong to the child fragment manager, so they live within this dialog fragment.
        // The adapter is built anew each time the view is created, which starts both tabs with no
        // chosen notebook.
        mPagerAdapter = new TabsAdapter(mActivity, getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator.setViewPager(mViewPager);

        return view;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dismiss listener is cleared before the view is torn down.
        // This keeps the dialog's destruction during recreation from being reported to this
        // fragment as a dismissal.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; it is handed to the adapter for
        // page titles.
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, which is the case
        // onDestroyView handles by detaching the dismiss listener.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index of the tab on screen under the key tab.
        outState.putInt("tab", mViewPager.getCurrentItem());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides back handling so back first steps out of a chosen notebook and only then
        // closes the dialog.
        return new Dialog(requireActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The type is taken from the tab on screen and whether that tab has a chosen
                // notebook, not from the page built most recently by getItem.
                switch (mViewPager.getCurrentItem() == 0
                        ? (mPagerAdapter.mNotebookDao == null ? FRAGMENT_NOTEBOOKS : FRAGMENT_NOTEBOOK_NOTES)
                        : (mPagerAdapter.mJoinedDao == null ? FRAGMENT_JOINEDS : FRAGMENT_JOINED_NOTES)) {
                    case FRAGMENT_NOTEBOOKS:
                        dismiss();
                        break;
                    // Clearing mNotebookDao makes getItem(0) build the notebook list again, and
                    // notifyDataSetChanged with POSITION_NONE replaces the page. For example, on
                    // tab 0 showing notebook X's notes, one back returns to the notebook list and
                    // a second back dismisses.
                    case FRAGMENT_NOTEBOOK_NOTES:
                        mPagerAdapter.mNotebookDao = null;
                        getChildFragmentManager().beginTransaction().remove(mPagerAdapter.getItem(0)).commit();
                        mPagerAdapter.notifyDataSetChanged();
                        break;
                    case FRAGMENT_JOINEDS:
                        dismiss();
                        break;
                    // Same step for the joined tab: clearing mJoinedDao makes getItem(1) return
                    // the joined list again.
                    case FRAGMENT_JOINED_NOTES:
                        mPagerAdapter.mJoinedDao = null;
                        getChildFragmentManager().beginTransaction().remove(mPagerAdapter.getItem(1)).commit();
                        mPagerAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    /**
     * Serves the two fixed tabs; what each tab shows depends only on whether its stored notebook
     * is null.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {

        /**
         * Title string ids in tab order: index 0 is the notebooks tab and index 1 the joined tab,
         * matching the positions getItem handles.
         */
        private final int[] TABS = new int[]{R.string.notebooks, R.string.joined};
        private final Context mContext;
        private final FragmentManager mFragmentManager;

        /**
         * The notebook chosen in tab 0; null means the tab shows the notebook list.
         */
        private NotebookDao mNotebookDao;
        /**
         * The notebook chosen in tab 1; null means the tab shows the joined list.
         */
        private NotebookDao mJoinedDao;
        /**
         * Set by getItem to the kind of page it built last.
         */
        private int mFragmentType = FRAGMENT_NOTEBOOKS;

        TabsAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            mFragmentManager = fm;
        }

        @Override
        public int getCount() {
            return TABS.length;
        }

        /**
         * Builds a new fragment on every call and wires its callbacks directly onto that instance.
         * Position 0 gives the notebook list or, once mNotebookDao is set, its notes filtered as
         * SMART_NOTEBOOK or NOTEBOOK; position 1 does the same for the joined tab. Positions past
         * getCount's two return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (mNotebookDao == null) {
                        mFragmentType = FRAGMENT_NOTEBOOKS;
                        NoteLinkNotebookListFragment fragment = NoteLinkNotebookListFragment.newInstance();
                        fragment.setCallbacks(mNotebookListCallbacks);
                        return fragment;
                    } else {
                        mFragmentType = FRAGMENT_NOTEBOOK_NOTES;
                        NoteLinkNoteListFragment fragment = NoteLinkNoteListFragment.newInstance(mNotebookDao.getNotebookId(),
                                mNotebookDao.isSmartNotebook() ? Common.Filter.SMART_NOTEBOOK : Common.Filter.NOTEBOOK);
                        fragment.setCallbacks(mNoteListCallbacks);
                        return fragment;
                    }
                case 1:
                    if (mJoinedDao == null) {
                        mFragmentType = FRAGMENT_JOINEDS;
                        NoteLinkJoinedListFragment fragment = NoteLinkJoinedListFragment.newInstance();
                        fragment.setCallbacks(mJoinedListCallbacks);
                        return fragment;
                    } else {
                        mFragmentType = FRAGMENT_JOINED_NOTES;
                        NoteLinkNoteListFragment fragment = null;
                        String notebookId = mJoinedDao.getNotebookId();
                        // Ids starting with joined are listed by the notebook's uid under the
                        // JOINED filter. Any other id is passed as is, with SMART_JOINED for smart
                        // notebooks. The id must be non-null here.
                        if (notebookId.startsWith("joined")) {
                            fragment = NoteLinkNoteListFragment.newInstance(mJoinedDao.getUid(), Common.Filter.JOINED);
                        } else {
                            fragment = NoteLinkNoteListFragment
                                    .newInstance(notebookId, mJoinedDao.isSmartNotebook() ? Common.Filter.SMART_JOINED : Common.Filter.JOINED);
                        }
                        fragment.setCallbacks(mNoteListCallbacks);
                        return fragment;
                    }
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position falls back to the first title, so position 5 shows the
            // notebooks title instead of throwing.
            int titElem = position < TABS.length ? position : 0;
            return mContext.getString(TABS[titElem]);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes each notifyDataSetChanged destroy and rebuild all
            // pages through getItem. This is how a stored selection turns a tab's list into a note
            // list.
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Stores the chosen notebook and refreshes, so tab 0 is rebuilt as that notebook's note
         * list.
         */
        private final NoteLinkNotebookListFragment.Callbacks mNotebookListCallbacks = new NoteLinkNotebookListFragment.Callbacks() {
            @Override
            public void onNotebookSelected(NotebookDao notebook) {
                mNotebookDao = notebook;
                mFragmentManager.beginTransaction().remove(getItem(0)).commit();
                notifyDataSetChanged();
            }
        };

        /**
         * Same as above for tab 1, with a joined notebook.
         */
        private final NoteLinkJoinedListFragment.Callbacks mJoinedListCallbacks = new NoteLinkJoinedListFragment.Callbacks() {
            @Override
            public void onNotebookSelected(NotebookDao joined) {
                mJoinedDao = joined;
                mFragmentManager.beginTransaction().remove(getItem(1)).commit();
                notifyDataSetChanged();
            }
        };

        /**
         * Shared by the note lists of both tabs: the choice goes to the outer Callbacks when one
         * is set, and the dialog closes either way.
         */
        private final NoteLinkNoteListFragment.Callbacks mNoteListCallbacks = new NoteLinkNoteListFragment.Callbacks() {
            @Override
            public void onNoteSelected(String noteGuid, boolean isSmartNote, NoteDao noteDao) {
                if (mCallbacks != null) {
                    mCallbacks.onNoteSelected(noteGuid, isSmartNote, noteDao);
                }
                dismiss();
            }
        };
    }

    /**
     * Held only in this field; with none set, picking a note just closes the dialog.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Receives the chosen note's guid, whether it is a smart note, and its dao.
     */
    public interface Callbacks {
        void onNoteSelected(String noteGuid, boolean isSmartNote, NoteDao noteDao);
    }


}
