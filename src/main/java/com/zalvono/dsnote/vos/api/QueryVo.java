/*
 * Carries a map from string keys to ApiVo values, returned by getData.
 */
package com.zalvono.dsnote.vos.api;

import java.util.HashMap;

public class QueryVo extends BasicVo {

    private HashMap<String, ApiVo> data;

    public HashMap<String, ApiVo> getData() {
        return data;
    }
}
