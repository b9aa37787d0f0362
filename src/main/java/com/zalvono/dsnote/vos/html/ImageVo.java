/*
 * Holds one image's src and ref with getters only, so both stay null unless the object is filled
 * from the editor's data.
 */
package com.zalvono.dsnote.vos.html;

/**
 * An image in the note HTML as reported by the editor script: src is the image's local path or
 * URL, ref the reference that ties it to an attachment.
 */
public class ImageVo {
    private String src;
    private String ref;

    public String getSrc() {
        return src;
    }

    public String getRef() {
        return ref;
    }
}
