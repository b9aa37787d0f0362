/*
 * Holds two integers, a position and a size, read-only.
 */
package com.zalvono.dsnote.vos.html;

public class SearchVo {
    private int position;
    private int size;

    public int getSize() {
        return size;
    }

    public int getPosition() {
        return position;
    }
}
