/*
 * Collects owner criteria in one JSONObject. getFilter returns that same object, so setter calls
 * made later also change a filter that was already fetched.
 */
package com.zalvono.dsnote.models;

import org.json.JSONObject;

public class ListFilter {
    private final static String SZ_NOT_OWNER = "not_owner";
    private final static String SZ_OWNER = "owner";

    private final JSONObject param = new JSONObject();

    public JSONObject getFilter() {
        return param;
    }

    /**
     * Returns this so calls can be chained. Any exception from put is ignored and leaves the key
     * unset.
     */
    public ListFilter setOwner(long owner) {
        try {
            param.put(SZ_OWNER, owner);
        } catch (Exception ignored) {}
        return this;
    }

    /**
     * Unlike setOwner, this returns nothing, so it cannot be chained.
     */
    public void setNotOwner(long owner_id) {
        try {
            param.put(SZ_NOT_OWNER, owner_id);
        } catch (Exception ignored) {}
    }
}
