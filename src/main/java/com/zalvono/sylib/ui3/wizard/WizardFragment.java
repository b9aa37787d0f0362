/*
 * Shows one page of a setup wizard in an IntroView: an image, a sub icon, a title, content text
 * and an optional link. newInstance stores a WizardResource's fields in the fragment arguments,
 * and onCreate rebuilds the resource from them, so the page survives being recreated from its
 * arguments. Link clicks come back through onClick and are forwarded to the host activity, which
 * onAttach requires to implement FragmentListener.
 */
package com.zalvono.sylib.ui3.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvono.sylib.ui3.R;
import com.zalvono.sylib.uiguideline.widget.IntroView;

public class WizardFragment extends Fragment implements IntroView.LinkActionListener {

    public static final String IMG_RES_ID = "imgResId";
    public static final String ICON_RES_ID = "iconResId";
    public static final String TITLE_RES_ID = "titleResId";
    public static final String CONTENT_RES_ID = "contentResId";
    public static final String ACTION_RES_ID = "actionResId";
    public static final String HAS_ACTION = "hasAction";
    public static final String ACTION = "action";

    public interface FragmentListener {
        /**
         * Receives the view clicked and the action string set on the link.
         */
        void onLinkAction(View view, String actionStr);
    }

    /**
     * Rebuilt in onCreate and read in onCreateView, so it is null before onCreate runs.
     */
    WizardResource mWizardResource;

    private FragmentListener mListener;

    public WizardFragment() {
    }

    /**
     * Each field goes into the arguments Bundle separately because WizardResource itself is not
     * stored in the Bundle.
     */
    public static WizardFragment newInstance(WizardResource wizardResource) {
        WizardFragment wizardFragment = new WizardFragment();
        Bundle args = new Bundle();
        args.putInt(IMG_RES_ID, wizardResource.getImgResId());
        args.putInt(ICON_RES_ID, wizardResource.getIconResId());
        args.putInt(TITLE_RES_ID, wizardResource.getTitleStrResId());
        args.putInt(CONTENT_RES_ID, wizardResource.getContentStrResId());
        args.putInt(ACTION_RES_ID, wizardResource.getActionStrResId());
        args.putBoolean(HAS_ACTION, wizardResource.hasAction());
        args.putString(ACTION, wizardResource.getAction());

        wizardFragment.setArguments(args);
        return wizardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int imgResId = args.getInt(IMG_RES_ID);
        int iconResId = args.getInt(ICON_RES_ID);
        int titleStrResId = args.getInt(TITLE_RES_ID);
        int contentStrResId = args.getInt(CONTENT_RES_ID);
        boolean hasAction = args.getBoolean(HAS_ACTION);
        int actionStrResId = args.getInt(ACTION_RES_ID);
        String action = args.getString(ACTION);

        // The action id and string are reapplied only when hasAction was saved as true, so a page
        // without a link keeps hasAction false.
        mWizardResource = new WizardResource(imgResId, iconResId, titleStrResId, contentStrResId);
        if (hasAction) {
            mWizardResource.setAction(actionStrResId, action);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.template_wizard_fragment, container, false);
        IntroView introView = (IntroView) view.findViewById(R.id.intro_view);

        introView.setMainImage(mWizardResource.getImgResId());
        introView.setSubIcon(mWizardResource.getIconResId());
        introView.setTitle(mWizardResource.getTitleStrResId());
        introView.setContent(mWizardResource.getContentStrResId());

        boolean hasAction = mWizardResource.hasAction();
        // The link is hidden when there is no action, and its text and action are bound only when
        // there is one.
        introView.setLinkVisible(hasAction);
        if (hasAction) {
            introView.setLink(mWizardResource.getActionStrResId());
            introView.setLinkAction(mWizardResource.getAction());
        }

        // This fragment is the link's listener, so clicks go through onClick to the activity
        // instead of being handled here.
        introView.setLinkClickListener(this);

        // On a device without a touchscreen the link is made focusable with the selector
        // background so a remote can reach it.
        WizardUtil.setupTVBoxFocusable(introView.findViewById(R.id.intro_link), getActivity(), true);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            mListener = (FragmentListener) activity;
        } else {
            // Fails fast at attach time if the host activity cannot receive link actions.
            throw new ClassCastException(activity.toString() + " must implemenet WizardFragment.FragmentListener");
        }
    }

    @Override
    public void onClick(View view, String actionStr) {
        // The listener is only ever set in onAttach, so this guards a click arriving before the
        // fragment is attached.
        if(mListener != null) {
            mListener.onLinkAction(view, actionStr);
        }
    }
}
