/*
 * Stand-in for the WizardPager library (com.tech.freak.wizardpager.model.PageList), written for
 * this project: the ordered pages of a wizard.
 */
package com.tech.freak.wizardpager.model;

import java.util.ArrayList;
import java.util.Collections;

public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        Collections.addAll(this, pages);
    }

    public Page findByKey(String key) {
        for (Page page : this) {
            Page found = page.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
