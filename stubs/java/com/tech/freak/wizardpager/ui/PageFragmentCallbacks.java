/*
 * Stand-in for the WizardPager library (com.tech.freak.wizardpager.ui.PageFragmentCallbacks),
 * written for this project: how a page's fragment gets its Page from the hosting activity.
 */
package com.tech.freak.wizardpager.ui;

import com.tech.freak.wizardpager.model.Page;

public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
