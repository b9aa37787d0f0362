package com.zalvono.sylibx.applog.ui.interfaces;

import com.zalvono.sylibx.applog.ui.data.InfoSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A host (the app log activity) that holds the info sections shown on the setting screen and
 * written at the top of a merged log.
 */
public interface IInfoSectionHolder {

    List<InfoSection> getInfoSectionList();

    /**
     * The info sections handed to the app log screens, carried in a bundle as one serializable
     * value under "arguments".
     */
    class Argument implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ArrayList<InfoSection> infoList = new ArrayList<>();

        public ArrayList<InfoSection> getInfoList() {
            return infoList;
        }
    }
}
