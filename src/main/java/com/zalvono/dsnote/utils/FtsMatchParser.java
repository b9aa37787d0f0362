/*
 * Turns a user's search text into a full-text query with prefix terms. getMatchQuery chooses a
 * path by NetUtils.isSupportPreciseSearch. On one path, parse keeps quoted phrases whole and turns
 * other text into prefix terms; on the other, all quotes are dropped and every word becomes a
 * prefix term. Either result goes through TrimSymbols.process and gets a trailing space.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.dsnote.fts.TrimSymbols;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FtsMatchParser {

    public static String getMatchQuery(Context context, String query) {
        if (NetUtils.isSupportPreciseSearch(context)) {
            // On this path an empty or null query comes back unchanged, skipping the trim and the
            // trailing space.
            if (TextUtils.isEmpty(query)) {
                return query;
            }
            query = parse(query);
        } else {
            // For example, foo  bar splits into foo and bar, joins as foo* bar and ends as foo*
            // bar*.
            query = query.replaceAll("\"", "");
            String[] tokens = TextUtils.split(query, "( )+");
            if (tokens != null) {
                query = TextUtils.join("* ", tokens);
            }

            if (!TextUtils.isEmpty(query)) {
                query += "*";
            }
        }
        return TrimSymbols.process(query) + " ";
    }

    /**
     * Backslashes are removed first. For example, a "b c" d splits into a plus a space, the quoted
     * "b c", and a space plus d. The plain parts become a* and *d*, so the result is a*"b c"*d*.
     */
    public static String parse(String raw) {
        raw = raw.replaceAll("\\\\", "");
        List<MatchToken> tokenList = new ArrayList<>();
        final Pattern quotePattern = Pattern.compile("\"[^\"]*\"");
        Matcher matcher = quotePattern.matcher(raw);
        int endIndex = 0;
        while (matcher.find()) {
            String quoteContent = matcher.group();
            int start = matcher.start();
            // Text before a quoted span becomes its own plain token. An unmatched quote stays in
            // the tail, where the plain formatting strips it.
            if (start != endIndex) {
                tokenList.add(MatchToken.buildToken(raw, endIndex, start));
            }
            tokenList.add(MatchToken.buildToken(raw, start, start + quoteContent.length()));
            endIndex = start + quoteContent.length();
        }
        if (endIndex != raw.length()) {
            tokenList.add(MatchToken.buildToken(raw, endIndex, raw.length()));
        }

        String brief = TextUtils.join("", tokenList);
        brief += (!brief.endsWith("*") ? "*" : "");
        return brief;
    }

    public static class MatchToken {
        private String mToken;
        private final boolean mIsPrecise;

        public static MatchToken buildToken(String raw, int start, int end) {
            if (start >= end || start < 0 || end > raw.length()) {
                return null;
            }
            return new MatchToken(raw.substring(start, end));
        }

        public MatchToken(String token) {
            mToken = token;
            mIsPrecise = checkIsPrecise();
            if (mIsPrecise) {
                formatPreciseToken();
            } else {
                formatNormalToken();
            }
        }

        public boolean isPrecise() {
            return mIsPrecise;
        }

        private boolean checkIsPrecise() {
            return mToken.length() > 1 && mToken.startsWith("\"") && mToken.endsWith("\"");
        }

        private void formatPreciseToken() {
        }
        private void formatNormalToken() {
            // Runs of spaces become * and quotes are dropped; a * is appended unless the token is
            // empty or already ends in - or *.
            mToken = mToken.replaceAll(" +", "*").replaceAll("\"", "");

            if (mToken.length() > 0 &&
                !mToken.endsWith("-") && !mToken.endsWith("*")) {
                mToken += "*";
            }
        }

        @Override
        public String toString() {
            return mToken;
        }

        @Override
        public int hashCode() {
            return mToken.hashCode();
        }
    }
}
