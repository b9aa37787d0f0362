/*
 * Shows one wizard page built from three resource ids: an image, an icon and a content layout
 * nested inside a shared template. `newInstance` packs the ids into the arguments bundle,
 * `onCreate` rebuilds a `WizardResource` from them, and `onCreateView` applies them to the
 * inflated views. On devices without a touchscreen, the content text and the start view are made
 * focusable so a D-pad can reach them. The host activity must implement `FragmentListener`, which
 * is checked in `onAttach`, and `onUIElementClick` forwards clicks to it.
 */
package com.zalvono.sylib.ui.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvono.sylib.ui.R;

public class WizardFragment extends Fragment{
    WizardResource mWizardResource;

    public final static String IMG_RES_ID = "imgResId";
    public final static String ICON_RES_ID = "iconResId";
    public final static String CONTENT_RES_ID = "contentResId";

    private FragmentListener mListener;

    public interface FragmentListener{
        public void onUIElementClick(View v);
    }

    /**
     * The ids go into the arguments bundle, not fields, so they are still there when the system
     * recreates the fragment through the empty constructor.
     */
    public static WizardFragment newInstance(WizardResource param) {
        final WizardFragment fragment = new WizardFragment();
        Bundle args = new Bundle();
        args.putInt(IMG_RES_ID, param.getImgResId());
        args.putInt(ICON_RES_ID, param.getIconResId());
        args.putInt(CONTENT_RES_ID, param.getContentResId());
        fragment.setArguments(args);
        return fragment;
    }

    public WizardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made by `newInstance`; any key missing from the bundle reads
        // back as 0.
        Bundle args = getArguments();
        final int imgResId = args.getInt(IMG_RES_ID);
        final int iconResId = args.getInt(ICON_RES_ID);
        final int contentResId = args.getInt(CONTENT_RES_ID);
        mWizardResource = new WizardResource(imgResId, iconResId, contentResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.template_wizard_fragment, container, false);
        ImageView imgView = (ImageView)layout.findViewById(R.id.wizard_img);
        imgView.setImageResource(mWizardResource.getImgResId());
        final ImageView icon = (ImageView)layout.findViewById(R.id.wizard_icon);
        icon.setImageResource(mWizardResource.getIconResId());
        // content
        final ViewGroup contentView = (ViewGroup)layout.findViewById(R.id.wizard_content);
        // Inflated with attachToRoot false so the layout params come from `contentView`; the view
        // is then added explicitly on the next line.
        final View content = inflater.inflate(mWizardResource.getContentResId(), contentView, false);
        contentView.addView(content);

        View buttons = layout.findViewById(R.id.start_now);
        // Searched in the inflated content, not the outer layout, so it may be null if that
        // content layout lacks the id.
        View text = content.findViewById(R.id.synology);

        // The text gets a visible selector background, while the start view is only made
        // focusable.
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            setupTVBoxFocusable(text, getActivity(), true);
            setupTVBoxFocusable(buttons, getActivity(), false);
        }
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A wrong host fails here at attach time, not later on the first click.
            mListener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implemenet WizardFragment.FragmentListener");
        }
    }

    /**
     * Skips null views. With `focusVisible`, it uses the theme's `selectableItemBackground`,
     * falling back to `list_selector_background` when the theme does not define it, and recycles
     * the array once the id has been read.
     */
    private void setupTVBoxFocusable(View v, Context context, boolean focusVisible) {
        if (v != null) {
            v.setFocusable(true);
            if (focusVisible) {
                int[] attrs = new int[] { R.attr.selectableItemBackground /* index 0 */};
                TypedArray typedArray = context.obtainStyledAttributes(attrs);
                int backgroundResId = typedArray.getResourceId(0, android.R.drawable.list_selector_background);
                typedArray.recycle();
                v.setBackgroundResource(backgroundResId);
            }
        }
    }
    public void onUIElementClick(View v) {
        // Clicks are dropped when no listener is set.
        if (mListener != null) {
            mListener.onUIElementClick(v);
        }
    }
}
