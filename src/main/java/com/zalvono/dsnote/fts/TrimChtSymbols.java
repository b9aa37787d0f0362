/*
 * Replaces each listed full-width CJK punctuation mark with a space, one symbol at a time, so the
 * text keeps its length.
 */
package com.zalvono.dsnote.fts;

public class TrimChtSymbols {
    public static final char[] SYMBOLS = new char[] {
            '。','？','！','，','、','；','：','「','」','『','』','‘','’','“','”','（','）','〔','〕','【','】','—','…','–','．','《','》','〈','〉','°'
    };

    public static String process(String content) {
        for (char symbol : SYMBOLS) {
            content = content.replace(symbol, ' ');
        }
        return content;
    }
}
