/*
 * Stand-in for the WizardPager library (com.tech.freak.wizardpager.model.AbstractWizardModel),
 * written for this project: a wizard's pages (from onNewRootPageList) and the listeners told when
 * a page's data changes.
 */
package com.tech.freak.wizardpager.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;

    private final List<ModelCallbacks> mListeners = new ArrayList<>();
    private final PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    /** The wizard's pages, in order. */
    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    public List<Page> getCurrentPageSequence() {
        // WizardPager's model flattens branch pages into the sequence; this stub copies the root
        // list as it is.
        return new ArrayList<>(mRootPageList);
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }
}
