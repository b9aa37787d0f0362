/*
 * Splits text on single spaces and, inside each token, turns '-', '.' and '·' into spaces unless
 * digits sit on both sides; each token that gets split is emitted twice, first joined and then
 * split.
 */
package com.zalvono.dsnote.fts;

public class ConjunctiveToken {

    public static final String CONJUNCTIVE = "-.·";

    public static String process(String content) {
        String[] tmp = content.split(" ");
        String result = "";
        for (String t : tmp) {
            // 除了兩個數字之間以外的連接符號轉成空格
            String r = t.replaceAll("(?<=[^0-9])[" + CONJUNCTIVE + "](?=[^0-9])", " ")
                        .replaceAll("(?<=[^0-9])[" + CONJUNCTIVE + "](?=[0-9])", " ")
                        .replaceAll("(?<=[0-9])[" + CONJUNCTIVE + "](?=[^0-9])", " ");
            // For example "e-mail" gives "email e mail" and "3.14" stays one token; a symbol at a
            // token's edge is kept, since the lookarounds need a character on both sides.
            if (r.contains(" ")) {
                // AAA B->AAAB
                result += r.replaceAll(" ", "") + " "; // 移除空格
            }
            result += r + " ";
        }
        return result.trim();
    }
}
