/*
 * Bridges a page-side rich-text editor and native code in both directions. Native callers use the
 * static builder to turn an API constant and string arguments into a javascript: URL that calls
 * the matching editor function. The page calls the annotated methods on an instance that has been
 * added to a WebView as a JavaScript interface. Each such call is moved to the Activity's UI
 * thread and passed, as an unparsed JSON string, to the single Listener given at construction.
 */
package com.zalvono.dsnote.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import org.apache.commons.lang3.StringEscapeUtils;

public class JavascriptHandler {
    private static final String TAG = JavascriptHandler.class.getSimpleName();
    private final Context mContext;
    private final Listener mListener;

    /**
     * Each constant holds the exact function name that buildCommand appends after the editor
     * object prefix, so changing a string here changes which page function gets called.
     */
    public enum API {
        EXEC_COMMAND("execCommand"),
        GET_SELECTION("getSelection"),
        GET_HTML("getHTML"),
        GET_MODIFIED_HTML("getModifiedHTML"),
        GET_MAIL_TEXT("getMailText"),
        GET_MAIL_HTML("getMailHTML"),

        SET_HTML("setHTML"),
        SET_TITLE("setTitle"),
        TRIGGER_EVENT("triggerEvent"),
        REMOVE_IMAGE("removeImage"),
        UPDATE_IMAGE("updateImage"),
        FOCUS_REF("focusRef"),
        SAVE_SELECTION("saveSelection"),
        RESTORE_SELECTION("restoreSelection"),
        SET_DEFAULT_FONT_SIZE("setDefaultFontSize"),
        SEARCH("search"),
        FIND_NEXT("findNext"),
        FIND_PREV("findPrev"),
        RESET_SEARCH("resetSearch"),
        GET_SCROLL_TOP("getScrollTop"),
        SCROLL_TO("scrollTo"),
        RELOAD_IMAGES("reloadImages");

        API(String cmd) {
            command = cmd;
        }

        private final String command;

        public String getCommand() {
            return command;
        }
    }

    public interface Listener {
        void onCommandStateChanged(String jsonStr);

        void onImageStatusChanged(String jsonStr);

        void onImageTapped(String jsonStr);

        void onPaintingTapped(String jsonStr);
    }

    public JavascriptHandler(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Every argument is escaped for ECMAScript and wrapped in single quotes, so quotes or
     * backslashes in user text cannot end the string literal. For SET_TITLE with "a" and "b" the
     * result is the prefix followed by setTitle('a','b'), and with no arguments it ends in "()".
     * Arguments always arrive on the page as string literals, even numeric ones.
     */
    public static String buildCommand(API api, String... params) {
        StringBuilder builder = new StringBuilder("javascript:SynoEditor.");
        builder.append(api.getCommand()).append("(");
        if (params != null && params.length > 0) {
            builder.append("'");
            for (int i = 0; i < params.length; i++) {
                if (i != 0) {
                    builder.append("','");
                }
                String param = StringEscapeUtils.escapeEcmaScript(params[i]);
                builder.append(param);
            }
            builder.append("'");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * The page invokes this on a WebView background thread, not the main thread, so the callback
     * is posted with runOnUiThread. This requires the Context passed to the constructor to be an
     * Activity, or the cast throws. A null listener makes the call a no-op, and the same holds for
     * the three methods below.
     */
    @JavascriptInterface
    public void updateCommandState(final String jsonStr) {
        if (mListener != null) {
            ((Activity) mContext).runOnUiThread(() -> mListener.onCommandStateChanged(jsonStr));
        }
    }

    @JavascriptInterface
    public void updateImageStatus(final String jsonStr) {
        if (mListener != null) {
            ((Activity) mContext).runOnUiThread(() -> mListener.onImageStatusChanged(jsonStr));
        }
    }

    @JavascriptInterface
    public void tapImage(final String jsonStr) {
        if (mListener != null) {
            ((Activity) mContext).runOnUiThread(() -> mListener.onImageTapped(jsonStr));
        }
    }

    @JavascriptInterface
    public void tapPainting(final String jsonStr) {
        if (mListener != null) {
            ((Activity) mContext).runOnUiThread(() -> mListener.onPaintingTapped(jsonStr));
        }
    }
}
