/*
 * Holds the caret's selected text and a map from command name to its reported state; each StateVo
 * also carries the name and the value.
 */
package com.zalvono.dsnote.vos.html;

import java.util.HashMap;

/**
 * Editor state at the caret as reported by the editor script: the selected text and, per
 * execCommand name, that command's current value ("true"/"false" for toggles, otherwise the
 * value itself, e.g. a colour or the link target).
 */
public class RangeStateVo {
    private String selection;
    private HashMap<String, StateVo> state;

    public String getSelection() {
        return selection;
    }

    /**
     * The map stays null unless it was filled, and get returns null for any command that is not in
     * it.
     */
    public HashMap<String, StateVo> getState() {
        return state;
    }

    public static class StateVo {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
