/*
 * Maps a file name's extension to the drawable resource used as its icon. A singleton fills a
 * HashMap once in its constructor, and getIconIdByFileName looks up the lower-cased text after the
 * last dot. It falls back to a generic icon when no key matches.
 */
package com.zalvono.dsnote.utils;

import com.zalvono.dsnote.R;

import java.util.HashMap;
import java.util.Locale;

public class FileIconMap {
    private final HashMap<String, Integer> mMap = new HashMap<>();
    /**
     * Created on the first getInstance call and reused afterwards, so the map is filled only once.
     */
    private static FileIconMap sInstance;

    private FileIconMap() {
        initIconMap();
    }

    public static FileIconMap getInstance() {
        if (sInstance == null) {
            sInstance = new FileIconMap();
        }
        return sInstance;
    }

    /**
     * Keys are lowercase and have no leading dot, matching what getIconIdByFileName extracts. Many
     * formats share one icon; for example, doc, docx and odt all map to the doc drawable.
     */
    private void initIconMap() {
        mMap.put("doc", R.drawable.doc);
        mMap.put("docx", R.drawable.doc);
        mMap.put("ppt", R.drawable.ppt);
        mMap.put("pptx", R.drawable.ppt);
        mMap.put("xls", R.drawable.xls);
        mMap.put("xlsx", R.drawable.xls);
        mMap.put("odt", R.drawable.doc);
        mMap.put("odp", R.drawable.ppt);
        mMap.put("ods", R.drawable.xls);
        mMap.put("pdf", R.drawable.pdf);
        mMap.put("txt", R.drawable.txt);
        mMap.put("3gp", R.drawable.video);
        mMap.put("mp4", R.drawable.video);
        mMap.put("m4v", R.drawable.video);
        mMap.put("mov", R.drawable.video);
        mMap.put("mpeg", R.drawable.video);
        mMap.put("ts", R.drawable.video);
        mMap.put("m2ts", R.drawable.video);
        mMap.put("m2t", R.drawable.video);
        mMap.put("mts", R.drawable.video);
        mMap.put("mkv", R.drawable.video);
        mMap.put("avi", R.drawable.video);
        mMap.put("webm", R.drawable.video);
        mMap.put("mp3", R.drawable.audio);
        mMap.put("m4a", R.drawable.audio);
        mMap.put("aa", R.drawable.audio);
        mMap.put("aiff", R.drawable.audio);
        mMap.put("aifc", R.drawable.audio);
        mMap.put("aif", R.drawable.audio);
        mMap.put("wav", R.drawable.audio);
        mMap.put("aac", R.drawable.audio);
        mMap.put("m4b", R.drawable.audio);
        mMap.put("m4p", R.drawable.audio);
        mMap.put("m4r", R.drawable.audio);
        mMap.put("ogg", R.drawable.audio);
        mMap.put("ape", R.drawable.audio);
        mMap.put("flac", R.drawable.audio);
        mMap.put("pcm", R.drawable.audio);
        mMap.put("jpg", R.drawable.image);
        mMap.put("jpeg", R.drawable.image);
        mMap.put("gif", R.drawable.image);
        mMap.put("bmp", R.drawable.image);
        mMap.put("png", R.drawable.image);
        mMap.put("tiff", R.drawable.image);
        mMap.put("pages", R.drawable.doc);
        mMap.put("pages.zip", R.drawable.doc);
        mMap.put("numbers", R.drawable.xls);
        mMap.put("numbers.zip", R.drawable.xls);
        mMap.put("key", R.drawable.ppt);
        mMap.put("key.zip", R.drawable.ppt);
        mMap.put("html", R.drawable.htm);
        mMap.put("htm", R.drawable.htm);
        mMap.put("rm", R.drawable.video);
        mMap.put("rmvb", R.drawable.video);
        mMap.put("asf", R.drawable.video);
        mMap.put("divx", R.drawable.video);
        mMap.put("mpg", R.drawable.video);
        mMap.put("wmv", R.drawable.audio);
        mMap.put("wma", R.drawable.audio);
        mMap.put("acc", R.drawable.acc);
        mMap.put("ai", R.drawable.ai);
        mMap.put("exe", R.drawable.exe);
        mMap.put("fla", R.drawable.fla);
        mMap.put("idn", R.drawable.idn);
        mMap.put("iso", R.drawable.iso);
        mMap.put("js", R.drawable.code);
        mMap.put("xml", R.drawable.code);
        mMap.put("psd", R.drawable.psd);
        mMap.put("swf", R.drawable.swf);
        mMap.put("rar", R.drawable.zip);
        mMap.put("swf", R.drawable.swf);
        mMap.put("ttf", R.drawable.ttf);
        mMap.put("tar", R.drawable.zip);
        mMap.put("zip", R.drawable.zip);
        mMap.put("gz", R.drawable.zip);
        mMap.put("tgz", R.drawable.zip);
        mMap.put("tbz", R.drawable.zip);
        mMap.put("bz2", R.drawable.zip);
        mMap.put("7z", R.drawable.zip);
    }

    /**
     * For example, Report.DOCX has its last dot at index 6, gives the ext docx and returns the doc
     * icon. The names notes (index -1) and .bashrc (index 0) skip the lookup and return xxx. A
     * null name throws NullPointerException.
     */
    public int getIconIdByFileName(String fileName) {
        int iconId = R.drawable.xxx;
        int index = fileName.lastIndexOf(".");
        // Requiring an index above zero means a name whose only dot is its first character is
        // treated as having no extension.
        if (index > 0) {
            // Locale.US keeps lowercasing the same on every device; under a Turkish locale, GIF
            // would lowercase with a dotless i and miss its key.
            String ext = fileName.substring(index + 1).toLowerCase(Locale.US);
            if (mMap.containsKey(ext)) {
                // The containsKey check makes unboxing the result of get safe; a name ending in a
                // dot gives an empty ext, which has no key.
                iconId = mMap.get(ext);
            }
        }
        return iconId;
    }
}
