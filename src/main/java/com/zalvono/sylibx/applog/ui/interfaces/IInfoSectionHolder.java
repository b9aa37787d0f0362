/*
 * The holder exposes the sections as a list, and its nested Argument carries a copy of them inside
 * a bundle.
 */
package com.zalvono.sylibx.applog.ui.interfaces;

import com.zalvono.sylibx.applog.ui.data.InfoSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A host (the app log activity) that holds the info sections the app gave for the log screens;
 * they head every merged log file.
 */
public interface IInfoSectionHolder {
    List<InfoSection> getInfoSectionList();

    /**
     * The info sections as one serializable extra, stored under "arguments".
     */
    class Argument implements Serializable {
        /**
         * A fixed serialVersionUID keeps a serialized Argument readable after compatible changes
         * to the class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Declared as ArrayList and not List, so the field's type is Serializable; the reference
         * is final, but its content is filled after construction.
         */
        public final ArrayList<InfoSection> infoList = new ArrayList<>();
    }
}
