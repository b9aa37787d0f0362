/*
 * Stand-in for the android-progressfragment library (com.devspark.progressfragment), written for
 * this project. Not the library's code: the shared part of this project's ProgressFragment,
 * ProgressDialogFragment and nativefragment.ProgressFragment.
 *
 * A fragment's view holds a progress container, a content container and, inside the content
 * container, an empty view; a dialog's view may also hold a header container above them. They are
 * found in the fragment's root view by the ids progress_container, content_container,
 * header_container (looked up by name in the app's resources) and android:id/empty; whatever a
 * layout lacks is built here in code, so no layout resource is needed.
 */
package com.devspark.progressfragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressViews {
    static final String HEADER_CONTAINER = "header_container";
    static final String PROGRESS_CONTAINER = "progress_container";
    static final String CONTENT_CONTAINER = "content_container";
    static final String EMPTY = "empty";

    private View mHeaderContainer;
    private View mProgressContainer;
    private View mContentContainer;
    private View mHeaderView;
    private View mContentView;
    private View mEmptyView;
    private boolean mContentShown;
    private boolean mIsContentEmpty;

    /**
     * Builds the default layout: an optional header container over a frame holding the progress
     * container (a centred spinner) and the content container (with a hidden empty image).
     */
    public static View createLayout(Context context, boolean withHeader) {
        FrameLayout body = new FrameLayout(context);

        LinearLayout progress = new LinearLayout(context);
        progress.setOrientation(LinearLayout.VERTICAL);
        progress.setGravity(Gravity.CENTER);
        progress.setTag(PROGRESS_CONTAINER);
        progress.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout content = new FrameLayout(context);
        content.setTag(CONTENT_CONTAINER);
        ImageView empty = new ImageView(context);
        empty.setId(android.R.id.empty);
        empty.setVisibility(View.GONE);
        content.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        body.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!withHeader) {
            return body;
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout header = new FrameLayout(context);
        header.setTag(HEADER_CONTAINER);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    private static View find(View root, String name) {
        Context context = root.getContext();
        // The ids are looked up by name at run time, with a fallback to view tags, so the
        // containers built in code by createLayout are found as well; the library itself refers to
        // its own R.id constants directly.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null) {
            view = root.findViewWithTag(name);
        }
        return view;
    }

    /**
     * Finds the containers in the fragment's root view; a root that lacks them gets the default
     * layout added as its last child.
     */
    public void ensure(View root, boolean withHeader) {
        if (mContentContainer != null && mProgressContainer != null) {
            return;
        }
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        mProgressContainer = find(root, PROGRESS_CONTAINER);
        mContentContainer = find(root, CONTENT_CONTAINER);
        // Here this stub differs from the library. The library throws a RuntimeException when
        // progress_container or content_container is missing. This stub instead appends the
        // default layout to any ViewGroup root and throws only when the root is not a ViewGroup.
        if (mProgressContainer == null || mContentContainer == null) {
            if (!(root instanceof ViewGroup)) {
                throw new RuntimeException("Your content must be a ViewGroup or hold progress_container and content_container");
            }
            View built = createLayout(root.getContext(), withHeader && find(root, HEADER_CONTAINER) == null);
            ViewGroup group = (ViewGroup) root;
            if (group instanceof LinearLayout) {
                group.addView(built, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            } else {
                group.addView(built, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mProgressContainer = built.findViewWithTag(PROGRESS_CONTAINER);
            mContentContainer = built.findViewWithTag(CONTENT_CONTAINER);
        }
        mHeaderContainer = find(root, HEADER_CONTAINER);
        mEmptyView = mContentContainer.findViewById(android.R.id.empty);
        if (mEmptyView == null) {
            mEmptyView = root.findViewById(android.R.id.empty);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        mContentShown = true;
        // The progress shows until the fragment sets its content and calls setContentShown(true).
        if (mContentView == null) {
            setContentShown(root, false, false);
        }
    }

    /** Forgets the views when the fragment's view is destroyed. */
    public void reset() {
        mContentShown = false;
        mIsContentEmpty = false;
        mHeaderContainer = mProgressContainer = mContentContainer = null;
        mHeaderView = mContentView = mEmptyView = null;
    }

    public void setContentView(View root, boolean withHeader, View view) {
        ensure(root, withHeader);
        if (view == null) {
            throw new IllegalArgumentException("Content view can't be null");
        }
        if (!(mContentContainer instanceof ViewGroup)) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        ViewGroup contentContainer = (ViewGroup) mContentContainer;
        // The library adds the new content view straight into the content container, so a view
        // that already has a parent makes addView throw an IllegalStateException there. This stub
        // first removes the view from its old parent, so such a view moves instead.
        detach(view);
        if (mContentView == null) {
            contentContainer.addView(view);
        } else {
            int index = contentContainer.indexOfChild(mContentView);
            contentContainer.removeView(mContentView);
            contentContainer.addView(view, Math.max(index, 0));
        }
        mContentView = view;
        // Unlike the library, a content view set after setContentEmpty(true) starts out GONE, so
        // the empty view stays in front until setContentEmpty(false) is called.
        if (mIsContentEmpty) {
            mContentView.setVisibility(View.GONE);
        }
    }

    public void setHeaderView(View root, View view) {
        ensure(root, true);
        if (view == null) {
            throw new IllegalArgumentException("Header view can't be null");
        }
        ViewGroup headerContainer;
        if (mHeaderContainer instanceof ViewGroup) {
            headerContainer = (ViewGroup) mHeaderContainer;
        } else if (root instanceof ViewGroup) {
            // A layout without a header container gets the header as its first child.
            headerContainer = (ViewGroup) root;
        } else {
            throw new IllegalStateException("Can't be used with a custom header view");
        }
        detach(view);
        if (mHeaderView != null) {
            int index = headerContainer.indexOfChild(mHeaderView);
            headerContainer.removeView(mHeaderView);
            headerContainer.addView(view, Math.max(index, 0));
        } else if (headerContainer == root) {
            headerContainer.addView(view, 0);
        } else {
            headerContainer.addView(view);
        }
        mHeaderView = view;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setEmptyImage(View root, boolean withHeader, int resId) {
        ensure(root, withHeader);
        View target = mEmptyView;
        if (target instanceof ViewGroup) {
            target = firstOf((ViewGroup) target, ImageView.class);
            if (target == null) {
                target = firstOf((ViewGroup) mEmptyView, TextView.class);
            }
        }
        if (target instanceof ImageView) {
            ((ImageView) target).setImageResource(resId);
        } else if (target instanceof TextView) {
            ((TextView) target).setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        } else {
            throw new IllegalStateException("Can't be used with a custom empty view");
        }
    }

    private static View firstOf(ViewGroup group, Class<? extends View> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = firstOf((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setContentEmpty(View root, boolean withHeader, boolean isEmpty) {
        ensure(root, withHeader);
        if (mContentView == null) {
            throw new IllegalStateException("Content view must be initialized before");
        }
        if (isEmpty) {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mContentView.setVisibility(View.GONE);
        } else {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            mContentView.setVisibility(View.VISIBLE);
        }
        mIsContentEmpty = isEmpty;
    }

    public void setContentShown(View root, boolean withHeader, boolean shown, boolean animate) {
        ensure(root, withHeader);
        setContentShown(root, shown, animate);
    }

    private void setContentShown(View root, boolean shown, boolean animate) {
        if (mContentShown == shown) {
            return;
        }
        mContentShown = shown;
        Context context = root.getContext();
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                mContentContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mContentContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mContentContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                mContentContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mContentContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mContentContainer.setVisibility(View.GONE);
        }
    }
}
