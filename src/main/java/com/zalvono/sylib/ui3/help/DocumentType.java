/*
 * Maps each help-style document kind to its local asset URL template, its optional online URL
 * template and its title string resource. getType turns a case-insensitive name into a constant,
 * and checkUrlExist tests whether a local file URL points at an existing packaged asset. The
 * templates keep their bracketed placeholders; nothing in this enum fills them in.
 */
package com.zalvono.sylib.ui3.help;

import android.content.Context;
import android.content.res.AssetManager;

import com.zalvono.sylib.ui3.R;

import java.io.IOException;

/**
 * Document type, the url template constants of every document types are defined in this enum.
 */

public enum DocumentType {

    /**
     * Returned by getType for any unmatched name, and given the asset root, no online template and
     * title id 0.
     */
    Unknown,
    Help,
    About,
    WhatsNew,
    Faq;

    public static final String HELP = "Help";
    public static final String ABOUT = "About";
    public static final String WHATS_NEW = "WhatsNew";
    /**
     * Compared case-insensitively, so "FAQ", "faq" and "Faq" all map to Faq.
     */
    public static final String FAQ = "FAQ";
    private static final String ONLINE_WHATS_NEW_URL = "https://mobile.vendor.example/mnews/[VERSION]/Android-[APP_NAME]/[LOCALE]/whats_new.html";
    private static final String ONLINE_FAQ_URL = "https://mobile.vendor.example/mfaq/Android-[APP_NAME]/[LOCALE]/faq.html";

    public boolean hasOnline() {
        // Only WhatsNew and Faq have an online template; every other constant gets an empty string
        // from getOnlineUrlTemplate.
        return WhatsNew.equals(this) || Faq.equals(this);
    }

    public String getOnlineUrlTemplate() {
        if (WhatsNew.equals(this)) {
            return ONLINE_WHATS_NEW_URL;
        } else if (Faq.equals(this)) {
            return ONLINE_FAQ_URL;
        }

        return "";
    }

    private static final String DEFAULT_URL = "file:///android_asset/";
    private static final String DEFAULT_WHATS_NEW_URL = "file:///android_asset/data/[LOCALE]/whats_new.html";
    private static final String DEFAULT_HELP_URL = "file:///android_asset/data/[LOCALE]/help.html";
    private static final String DEFAULT_ABOUT_URL = "file:///android_asset/data/[LOCALE]/about.html";
    private static final String DEFAULT_FAQ_URL = "file:///android_asset/data/[LOCALE]/faq.html";

    public String getLocalUrlTemplate() {
        if (WhatsNew.equals(this)) {
            return DEFAULT_WHATS_NEW_URL;
        } else if (Help.equals(this)) {
            return DEFAULT_HELP_URL;
        } else if (About.equals(this)) {
            return DEFAULT_ABOUT_URL;
        } else if (Faq.equals(this)) {
            return DEFAULT_FAQ_URL;
        }

        // Unknown falls back to the bare asset root rather than a specific page.
        return DEFAULT_URL;
    }

    public int getTitleId() {

        if (WhatsNew.equals(this)) {
            return R.string.str_whatsnew;
        } else if (Help.equals(this)) {
            return R.string.str_help;
        } else if (About.equals(this)) {
            return R.string.str_about;
        } else if (Faq.equals(this)) {
            return R.string.str_faq;
        }

        // Zero is not a valid string resource id, so callers must check for it before resolving a
        // title for Unknown.
        return 0;
    }

    public static DocumentType getType(String type) {
        DocumentType docType = DocumentType.Unknown;
        // A null name matches none of the branches and yields Unknown.
        if (HELP.equalsIgnoreCase(type)) {
            docType = DocumentType.Help;
        } else if (ABOUT.equalsIgnoreCase(type)) {
            docType = DocumentType.About;
        } else if (WHATS_NEW.equalsIgnoreCase(type)) {
            docType = DocumentType.WhatsNew;
        } else if (FAQ.equalsIgnoreCase(type)) {
            docType = DocumentType.Faq;
        }
        return docType;
    }

    public static boolean checkUrlExist(Context context, String url) {
        AssetManager assetManager = context.getAssets();
        url = url.substring(DEFAULT_URL.length());

        try {
            // Success of open is taken as proof that the asset exists; an IOException means it
            // does not.
            assetManager.open(url);
        } catch (IOException e) {
            return false;
        }

        return true;
    }
}
