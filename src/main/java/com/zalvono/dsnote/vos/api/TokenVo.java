/*
 * Wraps one token string inside a data object on top of BasicVo.
 */
package com.zalvono.dsnote.vos.api;

public class TokenVo extends BasicVo {
    public static class TokenDataVo {
        private String token;

        public String getToken() { return token; }
    }

    private TokenDataVo data;

    public TokenDataVo getData() { return data; }
}
