package com.zalvono.sylib.ui3.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.sylib.ui3.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

/**
 * Extend this activity to implement wizard workflow in
 * your app. AbsWizardActivity contains a ViewPager, a PageIndicator, and a "start now" button.
 * Subclass should implement/override following methods to compose what wizard should be like:
 * <ul>
 * <li>{@link #setCustomTheme()} set wizard specific theme.</li>
 * <li>{@link #onStartClick(View)} define behavior when click start now button.</li>
 * <li>{@link #getWizardResArray()} contains wizard pages resource.</li>
 * </ul>
 * 
 * For other user-defined behavior, like what to do after ending wizard, just set
 * it in {@code onStartClick}.
 * 
 * Note: AbsWizardActivity is all about normal workflow which uses {@code startActivity}
 * to start an activity. If the workflow is involved with {@code startActivityForResult},
 * just implement wizard workflow in your own.
 *
 */
public abstract class AbsWizardActivity extends FragmentActivity implements
		WizardFragment.FragmentListener {

	public static final String KEY_FIRST_TIME_INSTALL = "firstTimeInstall";

	/**
	 * Left null here; a subclass may set it, for example before starting it from onStartClick.
	 */
	protected Intent mNextActivityIntent = null;

	private WizardFragmentAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private Button mStart;
	
	/**
	 * Set activity theme for wizard pages.
	 */
	public abstract void setCustomTheme();

	/**
	 * Should define what to do if start now button is clicked.
	 */
	public abstract void onStartClick(View v);

	/**
	 * Return WizardResource array, one element per wizard page, in order.
	 */
	public abstract WizardResource[] getWizardResArray ();

	/**
	 * Return pager res in your layout for AbsWizardActivity to lookup when
	 * {@link ViewPager} instance is created. If wizard layout is user-defined,
	 * just assign the view for {@code pager} id.
	 */
	public abstract int getPagerResId ();

	/**
	 * assign the view for {@code indicator} id.
	 */
	public abstract int getIndicatorResId ();

	/**
	 * Return layout res for AbsWizardActivity.<br>
	 * <b>Note:</b> a custom layout must contain the views for
	 * {@link #getPagerResId()} ({@link ViewPager}) and
	 * {@link #getIndicatorResId()} ({@link CirclePageIndicator}), and a
	 * {@code start_now} button.
	 */
	protected int getLayoutResId () {
		return R.layout.template_wizard_view;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView so the theme is in place before the layout is inflated.
		setCustomTheme();
		// FLAG_NOT_TOUCH_MODAL lets touches outside the window pass on, and
		// FLAG_WATCH_OUTSIDE_TOUCH delivers them here as ACTION_OUTSIDE, which onTouchEvent
		// swallows.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setContentView(getLayoutResId());
		WizardResource[] wizardResourceArray = getWizardResArray();
		mAdapter = new WizardFragmentAdapter(wizardResourceArray, getSupportFragmentManager());
		mPager = (ViewPager)findViewById(getPagerResId());
		mPager.setAdapter(mAdapter);
		// The cast requires the indicator view to be a CirclePageIndicator; any other
		// PageIndicator type throws ClassCastException.
		mIndicator = (CirclePageIndicator)findViewById(getIndicatorResId());
		// The indicator can only be bound after the pager has its adapter, because it reads the
		// page count from it.
		mIndicator.setViewPager(mPager);
		// The start_now id is fixed and does not come from a subclass hook, so every custom layout
		// must define it or the listener call fails with a null view.
		mStart = (Button)findViewById(R.id.start_now);
		mStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStartClick(v);
			}
		});

		WizardUtil.setupTVBoxFocusable(mStart, AbsWizardActivity.this, false);
		// Pager and button are linked for focus navigation only on devices that need TV box focus
		// handling.
		final boolean isNeedSetupTVBoxFocusable = WizardUtil.isNeedSetupTVBoxFocusable(AbsWizardActivity.this);
		if (isNeedSetupTVBoxFocusable) {
			WizardUtil.setViewNavigableForTVBox(mStart, mPager);
		}
	}

	/**
	 * Consumes touches that happen outside the window.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Swallowing ACTION_OUTSIDE means a touch outside the window never reaches the default
		// handling, so it cannot close the wizard.
		if ( MotionEvent.ACTION_OUTSIDE == event.getAction() )
			return true;
		return super.onTouchEvent(event);
	}

}
