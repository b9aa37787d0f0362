/*
 * Stand-in for the WizardPager library (com.tech.freak.wizardpager.model.ModelCallbacks), written
 * for this project: how a page tells its wizard model that its data changed.
 */
package com.tech.freak.wizardpager.model;

public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
