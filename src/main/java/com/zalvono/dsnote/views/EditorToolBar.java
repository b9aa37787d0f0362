/*
 * Turns a strip of formatting buttons into a remote control for a rich-text editor running inside
 * a WebView, and keeps the buttons in step with the editor's state. Commands go out through
 * execJS, which builds a script with JavascriptHandler and evaluates it in the attached WebView.
 * State comes back as JSON through the "SYNOHandler" bridge into mJsCallbacks, which updates the
 * toggles and caches selection, link, font size, block format and colour values in fields. The
 * chooser dialogs read those cached fields to preselect the current choice, and they write them
 * again right after sending a command. attachWebView must run before any button sends a command,
 * because execJS uses mWebView.
 */
package com.zalvono.dsnote.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.appyvet.rangebar.RangeBar;
import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.NoteLinkDialogFragment;
import com.zalvono.dsnote.utils.JavascriptHandler;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.html.ImageVo;
import com.zalvono.dsnote.vos.html.RangeStateVo;
import com.zalvono.dsnote.vos.html.RangeStateVo.StateVo;
import com.zalvono.dsnote.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.dsnote.widgets.NewQuickAction3D.QuickAction;
import com.zalvono.lib.widget.ToggleImageButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EditorToolBar extends LinearLayout implements View.OnClickListener {

    /**
     * State values arrive as strings, so a command's active state is tested by comparing its value
     * to this text and not by parsing a boolean.
     */
    public static final String TRUE = "true";
    /**
     * Compared with the build string from NetUtils using String.compareTo, character by character;
     * for example "0308" sorts before "0309", so the note-link button is hidden for that build.
     */
    public static final String NS_BUILD_VERSION_SUPPORT_NOTE_LINK = "0309";


    /**
     * Host-side hooks for actions the toolbar cannot finish alone; each is called from a click
     * handler or from the JavaScript bridge listener.
     */
    public interface Callbacks {

        /**
         * Receives the request code chosen by the click handler; the painter button passes 106.
         */
        void onAddAttachmentClicked(int reqCode);

        /**
         * Receives the tapped image's src and ref from the bridge, and only after the local image
         * file has been found to exist.
         */
        void onImageTapped(String path, String fileName);

        void onPainterTapped(String path, String fileName);

        void onShowCreateAttachment();

        /**
         * Receives the last selection text reported by the editor, which may be stale or empty if
         * no state update has arrived.
         */
        void onTodoSelected(String selection);
    }

    private final Context mContext;

    private final ImageButton mAttachmentButton;
    private final ImageButton mJustifyButton;
    private final ToggleImageButton mUnorderedListButton;
    private final ToggleImageButton mOrderedListButton;
    private final ImageButton mCheckboxButton;
    private final ImageButton mTodoButton;
    private final ImageButton mIndentButton;
    private final ImageButton mOutdentButton;
    private final ImageButton mPainterButton;
    private final ImageButton mFontColorButton;
    private final ImageButton mBackColorButton;
    private final ImageButton mFormatBlockButton;
    private final ImageButton mSynoFontSizeButton;
    private final ToggleImageButton mBoldButton;
    private final ToggleImageButton mItalicButton;
    private final ToggleImageButton mUnderlineButton;
    private final ToggleImageButton mStrikeThroughButton;
    private final ImageButton mCreateLinkButton;
    private final ImageButton mNoteLinkButton;
    private final ToggleImageButton mSubScriptButton;
    private final ToggleImageButton mSuperScriptButton;
    private final ImageButton mRemoveFormatButton;
    private final ImageButton mInsertHLineButton;
    /**
     * Maps editor command names to the views that show them; the justify button is stored under
     * four keys, one per alignment command.
     */
    private final Map<String, View> mCommandViewMap;
    private final Gson mGson;

    /**
     * Set in attachWebView; several handlers test it for null before use, so clicks before
     * attachment do nothing there.
     */
    private Callbacks mCallbacks;
    private WebView mWebView;

    private String mSelection;
    private String mLink;
    private String mLinkText;
    /**
     * These fields hold the latest editor state and are also overwritten by the choosers right
     * after a command is sent, so reopening a chooser preselects the new value before the next
     * state report arrives.
     */
    private String mFontSizeClass;
    private String mForeColor;
    private String mHighLightColor;
    private String mFormatBlock;

    /**
     * Receives callbacks from the JavaScript bridge once attachWebView has registered it; each
     * method gets a JSON string and parses it with the shared Gson.
     */
    private final JavascriptHandler.Listener mJsCallbacks = new JavascriptHandler.Listener() {

        @Override
        public void onCommandStateChanged(String jsonStr) {
            RangeStateVo data = mGson.fromJson(jsonStr, RangeStateVo.class);

            // Returns without touching any button when parsing yields no object.
            if (data == null) {
                return;
            }

            // get selected text
            String selection = data.getSelection();
            mSelection = selection;
            mTodoButton.setEnabled(!TextUtils.isEmpty(selection));

            // execCommand state
            HashMap<String, StateVo> stateMap = data.getState();


            if (stateMap == null) {
                return;
            }

            for (RangeStateVo.StateVo state: stateMap.values()) {
                String key = state.getName();
                String val = state.getValue();
                View view = mCommandViewMap.get(key);
                if (view != null) {
                    // Only toggle buttons are set here, so the justify button, a plain ImageButton
                    // stored under four keys, is skipped and handled by the icon choice below. A
                    // value other than "true" (ignoring case) parses to false.
                    if (view instanceof ToggleImageButton) {
                        boolean isChecked = Boolean.parseBoolean(val);
                        ((ToggleImageButton) view).setChecked(isChecked);
                    }
                }
            }

            // synofontsize
            StateVo synofontsize = stateMap.get("synofontsize");
            // The font size, block format and colour values are cached as they come so the chooser
            // dialogs can mark the current choice.
            mFontSizeClass = synofontsize.getValue();

            // formatblock
            StateVo formatblock = stateMap.get("formatblock");
            mFormatBlock = formatblock.getValue();

            // forecolor
            StateVo forecolor = stateMap.get("forecolor");
            mForeColor = forecolor.getValue();

            // backcolor
            StateVo bgcolor = stateMap.get("backcolor");
            mHighLightColor = bgcolor.getValue();


            // unordered list and ordered list
            StateVo olState = stateMap.get("insertorderedlist");
            StateVo ulState = stateMap.get("insertunorderedlist");

            // The ordered list wins when both list states report true, so at most one list button
            // ends up checked.
            if (olState.getValue().equals(TRUE)) {
                mUnorderedListButton.setChecked(false);
                mOrderedListButton.setChecked(true);
            } else if (ulState.getValue().equals(TRUE)) {
                mUnorderedListButton.setChecked(true);
                mOrderedListButton.setChecked(false);
            } else {
                mUnorderedListButton.setChecked(false);
                mOrderedListButton.setChecked(false);
            }

            // justify mode
            StateVo justifyCenter = stateMap.get("justifycenter");
            StateVo justifyFull = stateMap.get("justifyfull");
            StateVo justifyLeft = stateMap.get("justifyleft");
            StateVo justifyRight = stateMap.get("justifyright");


            // Checked in the order center, full, left, right; the first true state picks the icon,
            // and if none is true the icon stays as it was.
            if (justifyCenter.getValue().equals(TRUE)) {
                mJustifyButton.setImageResource(R.drawable.chk_justify_center_bg);
            } else if (justifyFull.getValue().equals(TRUE)) {
                mJustifyButton.setImageResource(R.drawable.chk_justify_full_bg);
            } else if (justifyLeft.getValue().equals(TRUE)) {
                mJustifyButton.setImageResource(R.drawable.ib_justify_left_bg);
            } else if (justifyRight.getValue().equals(TRUE)) {
                mJustifyButton.setImageResource(R.drawable.chk_justify_right_bg);
            }

            // create link state and link text
            mCreateLinkButton.setActivated(false);
            mNoteLinkButton.setActivated(false);
            StateVo createLinkState = stateMap.get("createlink");
            mLink = createLinkState.getValue();
            if (!TextUtils.isEmpty(mLink)) {
                if(mLink.startsWith("notestation://")) {
                    mNoteLinkButton.setActivated(true);
                } else {
                    mCreateLinkButton.setActivated(true);
                }
            }

            StateVo linktext = stateMap.get("linktext");
            // A missing "linktext" entry becomes an empty string so the link dialog can fall back
            // to it.
            mLinkText = linktext != null ? linktext.getValue() : "";

        }

        @Override
        public void onImageStatusChanged(String state) {

        }

        @Override
        public void onImageTapped(String jsonStr) {
            // Tapped images are forwarded only when NetUtils reports that the note API is
            // supported at version 2.
            boolean attachmentSupported = NetUtils.supportApi(getContext(), "SYNO.NoteStation.Note", 2);

            if (!attachmentSupported) {
                return;
            }

            final ImageVo data = mGson.fromJson(jsonStr, ImageVo.class);

            // The tap is dropped when no local file is resolved for the image or the file does not
            // exist yet, so the host is only sent images it can open.
            File file = Utils.getTappedImageFile(data);

            if (file == null) {
                return;
            }

            if (!file.exists()) {
                return;
            }

            if (mCallbacks != null) {
                mCallbacks.onImageTapped(data.getSrc(), data.getRef());
            }
        }

        @Override
        public void onPaintingTapped(String jsonStr) {
            // Same checks as for a tapped image, but the result goes to onPainterTapped.
            boolean attachmentSupported = NetUtils.supportApi(getContext(), "SYNO.NoteStation.Note", 2);

            if (!attachmentSupported) {
                return;
            }

            final ImageVo data = mGson.fromJson(jsonStr, ImageVo.class);

            File file = Utils.getTappedImageFile(data);

            if (file == null) {
                return;
            }

            if (!file.exists()) {
                return;
            }

            if (mCallbacks != null) {
                mCallbacks.onPainterTapped(data.getSrc(), data.getRef());
            }
        }
    };

    public EditorToolBar(final Context context) {
        // Delegates with null attributes, so a toolbar built in code gets the same layout and
        // wiring as one from XML.
        this(context, null);
    }

    public EditorToolBar(final Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // With attachToRoot set to true, inflate returns this toolbar, so every lookup below
        // searches the inflated children.
        View v = LayoutInflater.from(context).inflate(R.layout.widget_editor_toolbar, this, true);

        mAttachmentButton = (ImageButton) v.findViewById(R.id.attachment);
        mJustifyButton = (ImageButton) v.findViewById(R.id.justify);
        mUnorderedListButton = (ToggleImageButton) v.findViewById(R.id.insert_unordered_list);
        mOrderedListButton = (ToggleImageButton) v.findViewById(R.id.insert_ordered_list);
        mCheckboxButton = (ImageButton) v.findViewById(R.id.checkbox);
        mTodoButton = (ImageButton) v.findViewById(R.id.todo);
        mIndentButton = (ImageButton) v.findViewById(R.id.indent);
        mOutdentButton = (ImageButton) v.findViewById(R.id.outdent);
        mPainterButton = (ImageButton) v.findViewById(R.id.painter);
        mFontColorButton = (ImageButton) v.findViewById(R.id.font_color);
        mBackColorButton = (ImageButton) v.findViewById(R.id.back_color);
        mFormatBlockButton = (ImageButton) v.findViewById(R.id.format_block);
        mSynoFontSizeButton = (ImageButton) v.findViewById(R.id.font_size);
        mBoldButton = (ToggleImageButton) v.findViewById(R.id.bold);
        mItalicButton = (ToggleImageButton) v.findViewById(R.id.italic);
        mUnderlineButton = (ToggleImageButton) v.findViewById(R.id.underline);
        mStrikeThroughButton = (ToggleImageButton) v.findViewById(R.id.strike_through);
        mCreateLinkButton = (ImageButton) v.findViewById(R.id.create_link);
        mNoteLinkButton = (ImageButton) v.findViewById(R.id.note_link);
        mSubScriptButton = (ToggleImageButton) v.findViewById(R.id.subscript);
        mSuperScriptButton = (ToggleImageButton) v.findViewById(R.id.superscript);
        mRemoveFormatButton = (ImageButton) v.findViewById(R.id.remove_format);
        mInsertHLineButton = (ImageButton) v.findViewById(R.id.horizontal_line);

        // Builds older than NS_BUILD_VERSION_SUPPORT_NOTE_LINK lose the note-link button; the view
        // is removed from layout, not just disabled.
        if(NetUtils.getNSBuildVersion(context).compareTo(NS_BUILD_VERSION_SUPPORT_NOTE_LINK) < 0) {
            mNoteLinkButton.setVisibility(View.GONE);
        }

        // The map must exist before initCallbacks, which fills it and registers listeners from it.
        mCommandViewMap = new HashMap<>();
        mGson = new Gson();

        initCallbacks();
    }

    /**
     * Registers the bridge under the name "SYNOHandler", which page scripts use to reach
     * mJsCallbacks, and keeps the WebView for execJS.
     */
    public void attachWebView(WebView view, Callbacks callbacks) {
        mWebView = view;

        // bridge callbacks
        view.addJavascriptInterface(new JavascriptHandler(mContext, mJsCallbacks), "SYNOHandler");
        mCallbacks = callbacks;
    }

    /**
     * Buttons that open dialogs or call the host are registered one by one; toggle and justify
     * buttons get the same listener through the command map.
     */
    private void initCallbacks() {
        mAttachmentButton.setOnClickListener(this);
        mPainterButton.setOnClickListener(this);
        mFormatBlockButton.setOnClickListener(this);
        mSynoFontSizeButton.setOnClickListener(this);
        mFontColorButton.setOnClickListener(this);
        mBackColorButton.setOnClickListener(this);
        mIndentButton.setOnClickListener(this);
        mOutdentButton.setOnClickListener(this);
        mRemoveFormatButton.setOnClickListener(this);
        mCheckboxButton.setOnClickListener(this);
        mTodoButton.setOnClickListener(this);
        mCreateLinkButton.setOnClickListener(this);
        mNoteLinkButton.setOnClickListener(this);
        mInsertHLineButton.setOnClickListener(this);

        mCommandViewMap.put("justifycenter", mJustifyButton);
        mCommandViewMap.put("justifyfull", mJustifyButton);
        mCommandViewMap.put("justifyleft", mJustifyButton);
        mCommandViewMap.put("justifyright", mJustifyButton);
        mCommandViewMap.put("insertunorderedlist", mUnorderedListButton);
        mCommandViewMap.put("insertorderedlist", mOrderedListButton);
        mCommandViewMap.put("bold", mBoldButton);
        mCommandViewMap.put("italic", mItalicButton);
        mCommandViewMap.put("underline", mUnderlineButton);
        mCommandViewMap.put("strikethrough", mStrikeThroughButton);
        mCommandViewMap.put("subscript", mSubScriptButton);
        mCommandViewMap.put("superscript", mSuperScriptButton);


        // command buttons share this click handler
        for (Map.Entry<String, View> entry : mCommandViewMap.entrySet()) {
            // The justify button appears under four keys, so its listener is set four times with
            // the same handler.
            entry.getValue().setOnClickListener(this);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.attachment) {
            if (mCallbacks != null) {
                mCallbacks.onShowCreateAttachment();
            }
        } else if (view.getId() == R.id.justify) {
            showJustifyChooser();
        } else if (view.getId() == R.id.insert_unordered_list) {
            // The opposite list button is unchecked only after the script has run, in the
            // evaluation callback, so the two list toggles do not both show as checked.
            execJS(JavascriptHandler.API.EXEC_COMMAND, state -> mOrderedListButton.setChecked(false), "insertunorderedlist");
        } else if (view.getId() == R.id.insert_ordered_list) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, state -> mUnorderedListButton.setChecked(false), "insertorderedlist");
        } else if (view.getId() == R.id.indent) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "indent");
        } else if (view.getId() == R.id.outdent) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "outdent");
        } else if (view.getId() == R.id.format_block) {
            showFormatBlockChooser();
        } else if (view.getId() == R.id.font_size) {
            showFontSizeChooser();
        } else if (view.getId() == R.id.painter) {
            // Passes request code 106 to the host.
            mCallbacks.onAddAttachmentClicked(106);
        } else if (view.getId() == R.id.font_color) {
            showFontColorChooser();
        } else if (view.getId() == R.id.back_color) {
            showBackColorChooser();
        } else if (view.getId() == R.id.bold) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "bold");
        } else if (view.getId() == R.id.italic) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "italic");
        } else if (view.getId() == R.id.underline) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "underline");
        } else if (view.getId() == R.id.strike_through) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "strikethrough");
        } else if (view.getId() == R.id.subscript) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "subscript");
        } else if (view.getId() == R.id.superscript) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "superscript");
        } else if (view.getId() == R.id.remove_format) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "removeformat");
        } else if (view.getId() == R.id.checkbox) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "checkbox");
        } else if (view.getId() == R.id.todo) {
            if (mCallbacks != null) {
                mCallbacks.onTodoSelected(mSelection);
            }
        } else if (view.getId() == R.id.create_link) {
            // True means an existing link is prefilled only when it starts with "http".
            showCreateLinkChooser(true);
        } else if (view.getId() == R.id.note_link) {
            showNoteLinkChooser();
        } else if (view.getId() == R.id.horizontal_line) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "inserthorizontalrule");
        } else if (view.getId() == R.id.undo) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "undo");
        } else if (view.getId() == R.id.redo) {
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "redo");
        }
    }


    /**
     * Shows a range bar of seven sizes whose right pin picks the size; the left pin is fixed at 0.
     */
    private void showFontSizeChooser() {
        Context context = getContext();

        // classNames and labels are parallel arrays: index i pairs a size class sent to the editor
        // with the sp size used for the preview text.
        String[] classNames = new String[] {
                "syno-fontsize-xx-small",
                "syno-fontsize-x-small",
                "syno-fontsize-small",
                "syno-fontsize-normal",
                "syno-fontsize-large",
                "syno-fontsize-x-large",
                "syno-fontsize-xx-large",
        };

        int[] labels = new int[] {
                14,
                18,
                20,
                24,
                28,
                36,
                48
        };

        View view  = View.inflate(context, R.layout.dialog_font_size, null);

        final TextView txt = (TextView) view.findViewById(R.id.font_size);
        final RangeBar rangeBar = (RangeBar) view.findViewById(R.id.rangebar);
        // Moving the right pin resizes the preview; for example index 3 shows the text at 24 sp.
        rangeBar.setOnRangeBarChangeListener((bar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            int labelSize = labels[rightPinIndex];
            float fontSize = labelSize;
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        });


        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.font_family)
                .setView(view)
                .setPositiveButton(R.string.str_ok, (dialog1, which) -> {
                    // OK sends the class at the right pin's index; index 3 sends
                    // "syno-fontsize-normal" as the argument of the "synofontsize" command.
                    int rightIndex = rangeBar.getRightIndex();
                    String fontSize = classNames[rightIndex];
                    execJS(JavascriptHandler.API.EXEC_COMMAND, null, "synofontsize", fontSize);

                    mFontSizeClass = fontSize;
                })
                .create();

        // find the check index
        for (int i = 0; i < 7; i++) {
            String className = classNames[i];

            // The cached class is matched without regard to case; when nothing matches, for
            // example before any state update, the bar and preview keep their layout defaults.
            if (className.equalsIgnoreCase(mFontSizeClass)) {
                rangeBar.setRangePinsByIndices(0, i);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, labels[i]);
                break;
            }
        }

        dialog.show();
    }

    /**
     * Lists seven block formats, each row tagged with its block tag name; picking one sends that
     * tag as the "formatblock" argument and closes the dialog.
     */
    private void showFormatBlockChooser() {
        Context context = getContext();

        View view  = View.inflate(context, R.layout.dialog_font_format, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.font_format)
                .setView(view)
                .create();


        // Declared after the dialog is created so the lambda can dismiss it.
        View.OnClickListener onFormatSelected = view1 -> {
            String formatBlock = (String) view1.getTag();
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "formatblock", formatBlock);

            mFormatBlock = formatBlock;
            dialog.dismiss();
        };

        int[] ids = new int[] {
                R.id.content,
                R.id.h1,
                R.id.h2,
                R.id.h3,
                R.id.h4,
                R.id.h5,
                R.id.h6
        };

        final int idsLength = ids.length;

        for (int i = 0; i < idsLength; i++) {
            int id = ids[i];
            final TextView txt = (TextView) view.findViewById(id);
            String text = txt.getText().toString();
            String tag = (String) txt.getTag();

            // Each label is wrapped in its own tag and rendered as HTML so it previews the format;
            // a row tagged "h1" with text "Heading" becomes "<h1>Heading</h1>".
            text = "<" + tag + ">" + text + "</" + tag + ">";

            txt.setText(Html.fromHtml(text));
            txt.setOnClickListener(onFormatSelected);
        }

        for (int i = 0; i < idsLength; i++) {
            int id = ids[i];
            CheckBox cbx = (CheckBox) view.findViewById(id);
            // The row whose tag equals the cached block format is checked; the match is exact, and
            // at most one row is marked because of the break.
            if (cbx.getTag().equals(mFormatBlock)) {
                cbx.setChecked(true);
                break;
            }
        }

        dialog.show();
    }

    /**
     * Shows a grid of swatches whose tags are sent as the "backcolor" argument; picking one also
     * caches it and closes the dialog.
     */
    private void showBackColorChooser() {
        Context context = getContext();

        final View view  = View.inflate(context, R.layout.dialog_back_color, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();


        // Every swatch shares this handler and reads the command argument from the clicked view's
        // tag, so the tag, not the id, decides what is sent.
        View.OnClickListener onColorSelected = view1 -> {
            String backColor = (String) view1.getTag();
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "backcolor", backColor);

            mHighLightColor = backColor;
            dialog.dismiss();
        };

        int[] ids = new int[] {
                R.id.cb_d61e18,
                R.id.cb_ff7400,
                R.id.cb_8cc812,
                R.id.cb_009cd0,
                R.id.cb_0052b8,
                R.id.cb_601ab6,
                R.id.cb_c0504e,
                R.id.cb_f69646,
                R.id.cb_9bba5a,
                R.id.cb_4bacc6,
                R.id.cb_548cd4,
                R.id.cb_8064a2,
                R.id.cb_fff,
                R.id.cb_c6c7c8,
                R.id.cb_a0a1a2,
                R.id.cb_646566,
                R.id.cb_3e3f40,
                R.id.cb_000
        };

        final int idsLength = ids.length;

        for (int i = 0; i < idsLength; i++) {
            int id = ids[i];
            view.findViewById(id).setOnClickListener(onColorSelected);
        }

        for (int i = 0; i < idsLength; i++) {
            int id = ids[i];
            CheckBox cbx = (CheckBox) view.findViewById(id);
            // Marks the swatch whose tag exactly equals the cached highlight value; if none
            // matches, nothing is checked.
            if (cbx.getTag().equals(mHighLightColor)) {
                cbx.setChecked(true);
                break;
            }
        }

        dialog.show();
    }

    /**
     * Same swatch layout and flow as the background chooser, but the tag is sent with "forecolor"
     * and cached in mForeColor.
     */
    private void showFontColorChooser() {
        Context context = getContext();

        final View view  = View.inflate(context, R.layout.dialog_font_color, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();


        View.OnClickListener onColorSelected = view1 -> {
            String foreColor = (String) view1.getTag();
            execJS(JavascriptHandler.API.EXEC_COMMAND, null, "forecolor", foreColor);

            mForeColor = foreColor;
            dialog.dismiss();
        };

        int[] ids = new int[] {
                R.id.cb_d61e18,
                R.id.cb_ff7400,
                R.id.cb_8cc812,
                R.id.cb_009cd0,
                R.id.cb_0052b8,
                R.id.cb_601ab6,
                R.id.cb_c0504e,
                R.id.cb_f69646,
                R.id.cb_9bba5a,
                R.id.cb_4bacc6,
                R.id.cb_548cd4,
                R.id.cb_8064a2,
                R.id.cb_fff,
                R.id.cb_c6c7c8,
                R.id.cb_a0a1a2,
                R.id.cb_646566,
                R.id.cb_3e3f40,
                R.id.cb_000
        };

        final int idsLength = ids.length;

        for (int i = 0; i < idsLength; i++) {
            int id = ids[i];
            view.findViewById(id).setOnClickListener(onColorSelected);
        }

        for (int i = 0; i < idsLength; i++) {
            int id = ids[i];
            CheckBox cbx = (CheckBox) view.findViewById(id);
            // Preselection needs the cached foreground value in exactly the form of a swatch tag.
            if (cbx.getTag().equals(mForeColor)) {
                cbx.setChecked(true);
                break;
            }
        }

        dialog.show();
    }


    /**
     * Opens a popup anchored to the justify button with four alignment items.
     */
    private void showJustifyChooser() {
        QuickAction quickAction = new QuickAction(getContext(), 0);

        // Action ids 0 to 3 are the values tested in the switch below; changing one means changing
        // both.
        ActionItem leftItem = new ActionItem(0, R.drawable.ib_justify_left_bg);
        ActionItem centerItem = new ActionItem(1, R.drawable.chk_justify_center_bg);
        ActionItem rightItem = new ActionItem(2, R.drawable.chk_justify_right_bg);
        ActionItem fullItem = new ActionItem(3, R.drawable.chk_justify_full_bg);


        quickAction.addActionItem(leftItem);
        quickAction.addActionItem(centerItem);
        quickAction.addActionItem(rightItem);
        quickAction.addActionItem(fullItem);

        //setup the action item click listener
        quickAction.setOnActionItemClickListener((quickAction1, pos, actionId) -> {
            // The icon is changed right away, before the editor reports back, and the next state
            // update sets it again from the real alignment.
            switch (actionId) {
                case 0: {
                    mJustifyButton.setImageResource(R.drawable.ib_justify_left_bg);
                    execJS(JavascriptHandler.API.EXEC_COMMAND, null, "justifyleft");
                    break;
                }
                case 1: {
                    mJustifyButton.setImageResource(R.drawable.chk_justify_center_bg);
                    execJS(JavascriptHandler.API.EXEC_COMMAND, null, "justifycenter");
                    break;
                }
                case 2: {
                    mJustifyButton.setImageResource(R.drawable.chk_justify_right_bg);
                    execJS(JavascriptHandler.API.EXEC_COMMAND, null, "justifyright");
                    break;
                }
                case 3: {
                    mJustifyButton.setImageResource(R.drawable.chk_justify_full_bg);
                    execJS(JavascriptHandler.API.EXEC_COMMAND, null, "justifyfull");
                    break;
                }
            }
        });

        quickAction.setOnDismissListener((QuickAction.OnDismissListener) () -> {

        });

        quickAction.setAnimStyle(3);
        quickAction.show(mJustifyButton);
    }

    /**
     * Opens the link dialog; showLastUrl true comes from the plain link button and false from the
     * note-link button when the cursor is on a note link.
     */
    private void showCreateLinkChooser(boolean showLastUrl) {
        Context context = getContext();

        View view = View.inflate(context, R.layout.dialog_create_link, null);

        TextView url = (TextView) view.findViewById(R.id.url);
        TextView desc = (TextView) view.findViewById(R.id.desc);

        // when showLastUrl is set, only an existing http(s) link is prefilled
        boolean showHttpLink = !showLastUrl || (!TextUtils.isEmpty(mLink) && mLink.startsWith("http"));

        // With showLastUrl false, the cached link is prefilled whatever its scheme, which lets an
        // existing note link be edited. The description prefers the current selection over the
        // link's text.
        if(showHttpLink) {
            url.setText(mLink);
            desc.setText(!TextUtils.isEmpty(mSelection) ? mSelection : mLinkText);
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.insert_edit_link)
                .setView(view)
                .setPositiveButton(R.string.str_ok, (dialog12, which) -> {
                    // Fields are read back through the dialog because the view was given to the
                    // builder and is searched from the shown dialog.
                    Dialog dialog = (Dialog) dialog12;
                    TextView url1 = (TextView) dialog.findViewById(R.id.url);
                    TextView desc1 = (TextView) dialog.findViewById(R.id.desc);
                    String urlStr = url1.getText().toString();
                    String descStr = desc1.getText().toString();

                    // An empty URL closes the dialog without sending anything.
                    if (TextUtils.isEmpty(urlStr)) {
                        return;
                    }

                    // An empty description falls back to the URL, so the inserted link always has
                    // visible text.
                    if (TextUtils.isEmpty(descStr)) {
                        descStr = urlStr;
                    }

                    if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://") && !urlStr.startsWith("notestation://")) {
                        urlStr = "http://" + urlStr;
                    }

                    execJS(JavascriptHandler.API.EXEC_COMMAND, null, "createlink",
                            urlStr, descStr);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showNoteLinkChooser() {
        if(!TextUtils.isEmpty(mLink) && mLink.startsWith("notestation://")) {
            showCreateLinkChooser(false);
        } else {
            NoteLinkDialogFragment dialogFragment = NoteLinkDialogFragment.newInstance();

            dialogFragment.setCallbacks((notebookId, isSmartNotebook, note) -> {
                String noteId = note.getNoteId();
                String noteTitle = note.getTitle();
                String url;

                // Smart notebooks put the notebook id into the path before the note id; other
                // notes use only the note id under "self". The note title becomes the link text.
                if(isSmartNotebook) {
                    url = "notestation://local/smart/" + notebookId + "/" + noteId;
                } else {
                    url = "notestation://local/self/" + noteId;
                }

                execJS(JavascriptHandler.API.EXEC_COMMAND, null, "createlink", url, noteTitle);
            });

            // Needs the context to be an AppCompatActivity to reach its fragment manager.
            dialogFragment.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), NoteLinkDialogFragment.TAG);
        }
    }

    /**
     * Sends one editor command; args are handed to JavascriptHandler.buildCommand, and callback,
     * which may be null, gets the script's result. Needs attachWebView to have run and mContext to
     * be an Activity.
     */
    public void execJS(JavascriptHandler.API api, ValueCallback<String> callback, String... args) {
        // The script is built on the calling thread, and evaluateJavascript runs through
        // runOnUiThread, which runs at once on the UI thread or posts otherwise, since WebView
        // calls belong on that thread.
        final String loadJS = JavascriptHandler.buildCommand(api, args);
        ((Activity)mContext).runOnUiThread(() -> mWebView.evaluateJavascript(loadJS, callback));
    }
}
