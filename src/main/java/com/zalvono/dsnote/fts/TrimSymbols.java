/*
 * Turns the listed ASCII punctuation into spaces and deletes apostrophes plus no-break, zero-width
 * and object-replacement characters. It then turns a word-ending '-', '.' or '·' into a space,
 * trims, and collapses runs of spaces.
 */
package com.zalvono.dsnote.fts;

public class TrimSymbols {
    public static final String CONJUNCTIVE = "-.·";
    public static final String REPLACE_SPACE = "!&(),/:;?@\\_|";
    public static final String REPLACE_EMPTY = "'";
    public static final String UNDEFINED = "\"#$%*+<=>[^`{}~";

    public static String process(String content) {
        content = content.replaceAll("[" + REPLACE_SPACE + "]", " ");
        content = content.replaceAll("[" + REPLACE_EMPTY + "]", "");
        content = content.replace(String.valueOf((char)160),""); // &nbsp;
        content = content.replace(String.valueOf((char)8203),""); // zero width space
        content = content.replace(String.valueOf((char)65532),""); // OBJ REPLACEMENT SYMBOL
        // 字尾的連接符號轉成空格
        content = content.replaceAll("([" + CONJUNCTIVE + "])(\\s+|$)", " ");
        return content.trim().replaceAll(" +", " ");
    }
}
