/*
 * Plain holder for a parsed HTML note: title, first line, full content, a brief and the list of
 * ImageVo entries, read through getters with no setters.
 */
package com.zalvono.dsnote.vos.html;

import java.util.ArrayList;

public class HtmlVo {
    private String brief;
    private ArrayList<ImageVo> images;
    private String title;
    private String firstLine;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String getContent() {
        return content;
    }

    public String getBrief() {
        return brief;
    }

    public ArrayList<ImageVo> getImages() {
        return images;
    }
}
