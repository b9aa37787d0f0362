/*
 * Shows one saved version of a note, read-only, in a dialog, and lets the user restore that
 * version or copy it into a new note. onCreateView builds a toolbar header and a WebView that
 * loads a local page; when that page finishes loading, fetchNote downloads the version in the
 * background and parseNote turns it into a HistoricalNote. The title and body are pushed into the
 * page through JavaScript. An encrypted body is first decrypted, then a token is created, and only
 * then is it shown. The page calls back through a JavaScript bridge with the image references it
 * needs, and handleInlineImages answers with one download request per reference. Each background
 * task lives in a field and is aborted before it is replaced; onDestroy deletes the token.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.devspark.progressfragment.ProgressDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.CertificateManageActivity;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.tasks.CopyToNewNoteTask;
import com.zalvono.dsnote.tasks.CreateTokenTask;
import com.zalvono.dsnote.tasks.DecryptNoteTask;
import com.zalvono.dsnote.tasks.DeleteTokenTask;
import com.zalvono.dsnote.tasks.FetchNoteTask;
import com.zalvono.dsnote.tasks.RestoreNoteTask;
import com.zalvono.dsnote.utils.JavascriptHandler;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.WebViewInflationHelper;
import com.zalvono.dsnote.utils.YoutubeRefererHelper;
import com.zalvono.dsnote.views.TempAttachmentView;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Because this extends ProgressDialogFragment, views are built in onCreateView but handed to the
 * parent in onActivityCreated. The parent's showProgress and hideProgress switch between a spinner
 * and the content. Failure paths call hideProgress(true) and success paths call
 * hideProgress(false).
 */
public class NoteDialogFragment extends ProgressDialogFragment {

    public static final String TAG = NoteDialogFragment.class.getSimpleName();

    /**
     * This local page renders the note. It is also the one URL the WebViewClient lets the WebView
     * load itself, and the page finishing at this URL is what starts the fetch.
     */
    private static final String READONLY_URL = "file:///android_asset/editor/readonly.html";

    private String mNoteId;

    private String mVersion;

    /**
     * The modification time given to newInstance. It is used only when copying this version to a
     * new note.
     */
    private long mtime;

    private Callbacks mCallbacks;

    private Activity mActivity;

    /**
     * Null until a fetch completes and parses. After that, link handling, image lookup and the
     * decrypt completion all read or update it.
     */
    private HistoricalNote mHistoricalNote;

    private View mHeaderView;

    private View mView;

    private WebView mWebView;

    private TempAttachmentView mAttach;

    private FetchNoteTask mFetchNoteTask;

    private DecryptNoteTask mDecryptTask;

    private RestoreNoteTask mRestoreNoteTask;

    private CopyToNewNoteTask mCopyToNewNoteTask;

    private CreateTokenTask mCreateTokenTask;

    private DeleteTokenTask mDeleteTokenTask;

    /**
     * Set only by a completed CreateTokenTask, which runs only for encrypted notes. For a plain
     * note it stays null, so image requests carry no token. onDestroy passes it to deleteToken
     * whatever its value.
     */
    private String mToken;

    public NoteDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle under the keys "noteId", "version" and "mtime", so
     * they survive fragment recreation. onCreate reads them back under the same keys.
     */
    public static NoteDialogFragment newInstance(String noteId, String version, long mtime) {
        NoteDialogFragment fragment = new NoteDialogFragment();
        Bundle args = new Bundle();
        args.putString("noteId", noteId);
        args.putString("version", version);
        args.putLong("mtime", mtime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
        mNoteId = getArguments().getString("noteId");
        mVersion = getArguments().getString("version");
        mtime = getArguments().getLong("mtime");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating from the container's context means the layouts pick up that context's theme
        // rather than the inflater's.
        if (container != null) {
            inflater = LayoutInflater.from(container.getContext());
        }

        mHeaderView = inflater.inflate(R.layout.fragment_dialog_note_hd, container, false);

        Toolbar toolbar = mHeaderView.findViewById(R.id.toolbar);
        // The toolbar arrow sends a Back key down and then up to the root view. This makes the
        // arrow go through the same key handling as the hardware Back key instead of calling
        // dismiss directly.
        toolbar.setNavigationOnClickListener(v -> {
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(android.view.KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        ImageView options = mHeaderView.findViewById(R.id.options);
        // The overflow menu offers two actions, restore and copy to a new note. Both always act on
        // the version this dialog was created for.
        options.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(mActivity, v);
            MenuInflater menuInflater = new MenuInflater(mActivity);
            menuInflater.inflate(R.menu.option_history, menu.getMenu());
            menu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.recover) {
                    recover(mNoteId, mVersion);
                } else if (item.getItemId() == R.id.copy_to_new_note) {
                    copyToNewNote(mNoteId, mVersion, mtime);
                }
                menu.dismiss();
                return true;
            });
            menu.show();
        });

        final LayoutInflater inf = inflater;
        mView = WebViewInflationHelper.runWithRetries(TAG, "inflate fragment_dialog_note",
                () -> inf.inflate(R.layout.fragment_dialog_note, container, false));
        mWebView = mView.findViewById(R.id.webview);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on because the page is driven through evaluateJavascript and calls
        // back through the bridge below. File access lets it load the page from android_asset.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
        // thread. The bridge therefore hands the work to the UI thread, because handleInlineImages
        // reads fragment state and calls the WebView. The page sees this object under the name
        // SYNOHandler.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void updateImageStatus(String serializedFileArray) {
                mActivity.runOnUiThread(() -> {
                    handleInlineImages(serializedFileArray);
                });
            }
        }, "SYNOHandler");

        mWebView.getSettings().setBuiltInZoomControls(true);

        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                String sourceURL = mHistoricalNote.getSourceURL();

                if (!url.equals(READONLY_URL)) {
                    if (url.startsWith("file:///android_asset") && !TextUtils.isEmpty(sourceURL)) {
                        url = url.replace("file:///android_asset", sourceURL);
                    }

                    Uri uri = Uri.parse(url);

                    // Links using the notestation scheme, matched without regard to case, cannot
                    // be followed from a history view. They produce an error dialog instead of an
                    // Intent.
                    if ("notestation".equalsIgnoreCase(uri.getScheme())) {
                        new ErrMsg(mActivity).setTitle(R.string.note_link)
                                .setMessage(R.string.error_cannot_open_note_link_in_histories)
                                .setPositiveButton(R.string.str_ok, null).show();
                    } else {
                        // Any other URL goes to whatever app handles ACTION_VIEW. If no app can
                        // handle it, the error dialog shows the URL.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            new ErrMsg(mActivity).setTitle(R.string.error_invalid_url).setMessage(url)
                                    .setPositiveButton(R.string.str_ok, null).show();
                        }
                    }

                    // Returning true tells the WebView not to load the URL itself. Only
                    // READONLY_URL reaches the false branch.
                    return true;
                }

                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // YoutubeRefererHelper may return its own response for a request. When it returns
                // null, the request falls through to the default WebView loading.
                WebResourceResponse resp = YoutubeRefererHelper.intercept(request);
                if (resp != null) {
                    return resp;
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                NetUtils.handleWebViewSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The fetch waits for the page because its results are delivered as JavaScript
                // calls, such as SET_TITLE and SET_HTML. Those calls need the page's script in
                // place first.
                if (url.equals(READONLY_URL)) {
                    fetchNote();
                }
            }
        });

        mWebView.loadUrl(READONLY_URL);

        mAttach = mView.findViewById(R.id.attach);

        // The layout returned here is only the progress container. The real header and note view
        // are attached in onActivityCreated through setHeaderView and setContentView.
        return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps its fields, the running tasks and the token, across a
        // configuration change instead of being rebuilt.
        setRetainInstance(true);
        setHeaderView(mHeaderView);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onDestroyView() {
        /* detach the dismiss listener of a retained dialog before its view goes away */
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity. The reference is used for dialogs, tasks and
        // runOnUiThread throughout.
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The delete is started even when no token was ever created. In that case mToken is still
        // null when it is passed on.
        deleteToken(mNoteId, mToken);

        // Unfinished restore, decrypt, token and copy tasks are aborted so their listeners do no
        // further work once the fragment is destroyed.
        if (mRestoreNoteTask != null && !mRestoreNoteTask.isComplete()) {
            mRestoreNoteTask.abort();
        }

        if (mDecryptTask != null && !mDecryptTask.isComplete()) {
            mDecryptTask.abort();
        }

        if (mCreateTokenTask != null && !mCreateTokenTask.isComplete()) {
            mCreateTokenTask.abort();
        }

        if (mCopyToNewNoteTask != null && !mCopyToNewNoteTask.isComplete()) {
            mCopyToNewNoteTask.abort();
        }

        if (mAttach != null) {
            mAttach.destroy();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Takes a JSON array of image references from the page, such as ["r1","r2"], and sends one
     * UPDATE_IMAGE call per reference. Each call carries a download query for the note's remote
     * object id and for the attachment whose ref matches. Input that Gson parses to null, such as
     * the JSON literal null, sends nothing.
     */
    private void handleInlineImages(String serializedFileArray) {
        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        List<String> refList = gson.fromJson(serializedFileArray, listType);

        if (refList != null) {
            for (String ref : refList) {
                ApiNSNote api = new ApiNSNote(mActivity);
                api.setApiName("SYNO.NoteStation.Note");
                api.setApiMethod(ApiNSNote.Method.DOWNLOAD);
                api.setApiVersion(1);
                // Every parameter is encoded with Gson, so strings arrive quoted: abc is sent as
                // "abc" and true as true. A ref with no matching attachment makes
                // getRemoteTempFileId return null, which is encoded as null.
                api.putParam("object_id", gson.toJson(Utils.getRemoteNoteId(mActivity, mNoteId)));
                api.putParam("file_id", gson.toJson(getRemoteTempFileId(ref)));
                api.putParam("format", gson.toJson("raw"));
                api.putParam("thumb", gson.toJson(true));
                // The token is added only after an encrypted note has been decrypted and the token
                // created. Without it, images attached to an encrypted history are not served.
                if (!TextUtils.isEmpty(mToken)) {
                    api.putParam("token", gson.toJson(mToken));
                }
                URL api_url = NetUtils.getConnectURL(mActivity);
                String sid = WebAPI.getInstance(mActivity).getSessionId(api_url);
                // The session id for the current server address is appended as a quoted _sid
                // parameter. The page then gets the finished query string together with the ref it
                // belongs to.
                execJS(JavascriptHandler.API.UPDATE_IMAGE, ref, api.toString() + "&_sid=\"" + sid + "\"");
            }
        }
    }

    /**
     * Builds the command string right away, then evaluates it on the UI thread, because
     * evaluateJavascript must be called there. This makes it safe to call from the bridge and from
     * task listeners alike.
     */
    private void execJS(JavascriptHandler.API api, String... args) {
        final String cmd = JavascriptHandler.buildCommand(api, args);
        mActivity.runOnUiThread(() -> {
            mWebView.evaluateJavascript(cmd, null);
        });
    }

    /**
     * An unfinished earlier fetch is aborted first, so only one fetch task can report back. The
     * task runs on the shared thread pool, which lets it run in parallel with other AsyncTasks
     * instead of waiting behind them.
     */
    private void fetchNote() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }
        mFetchNoteTask = new FetchNoteTask(mActivity);

        mFetchNoteTask.setNoteId(mNoteId);

        mFetchNoteTask.setVersion(mVersion);

        mFetchNoteTask.setOnGenericExceptionListener(e -> {
            // Results can arrive after the fragment has been detached. Touching progress views or
            // showing dialogs at that point would fail, so the listener returns early.
            if (!isAdded()) {
                return;
            }
            hideProgress(true);
            handleError(e);
        });

        mFetchNoteTask.setOnCompleteListener(note -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(false);

            // A null note, or one without data, gives a null HistoricalNote. The listener then
            // stops with the progress hidden and nothing rendered.
            mHistoricalNote = parseNote(note);

            if (mHistoricalNote == null) {
                return;
            }

            execJS(JavascriptHandler.API.SET_TITLE, mHistoricalNote.getTitle());

            String content = mHistoricalNote.getContent();

            // A saved password for this note is tried first. The password dialog appears only when
            // none is stored. Either way the body is not shown here, because createToken renders
            // it later.
            if (mHistoricalNote.isEncrypt()) {
                String pass = NetUtils.getNotePassword(mActivity, mNoteId);
                if (TextUtils.isEmpty(pass)) {
                    showPasswordInput(content);
                } else {
                    decryptNote(content, pass);
                }
            } else {
                setContent(content);
            }

            // Attachments are listed right away, even while an encrypted body is still waiting for
            // its password. The strip is hidden when there are none.
            mAttach.setAttachments(mHistoricalNote);

            if (mAttach.size() > 0) {
                mAttach.notifyDataSetChanged();
                mAttach.setVisibility(View.VISIBLE);
            } else {
                mAttach.setVisibility(View.GONE);
            }
        });

        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showProgress();
    }

    /**
     * Copies the response fields into a HistoricalNote. It returns null when the response or its
     * data section is missing.
     */
    private HistoricalNote parseNote(NoteVo note) {
        if (note == null) {
            return null;
        }
        NoteVo.NoteDataVo data = note.getData();
        if (data == null) {
            return null;
        }
        HistoricalNote his = new HistoricalNote();
        his.setRemoteObjId(data.getObjectId());
        his.setVersion(data.getVer());
        his.setTitle(data.getTitle());
        his.setContent(data.getContent());
        his.setEncrypt(data.isEncrypt());
        his.setLinkId(data.getLinkId());
        his.setSourceURL(data.getSourceURL());
        his.setAttachments(parseAttachment(his, data.getAttachment()));
        return his;
    }

    /**
     * Each map key is the remote file id, stored alongside the attachment's ref. The list order
     * follows HashMap iteration, so it is not guaranteed. A null map gives a null list, and
     * getRemoteTempFileId allows for that.
     */
    private List<HistoricalAttachment> parseAttachment(HistoricalNote note, HashMap<String, AttachmentVo> attach) {
        if (attach == null) {
            return null;
        }

        List<HistoricalAttachment> attachments = new ArrayList<>();
        for (Map.Entry<String, AttachmentVo> entry : attach.entrySet()) {
            String fieldId = entry.getKey();
            AttachmentVo attachmentVo = entry.getValue();

            HistoricalAttachment attachment = new HistoricalAttachment();
            attachment.setRemoteFileId(fieldId);
            attachment.setName(attachmentVo.getName());
            attachment.setCtime(attachmentVo.getCtime());
            attachment.setRef(attachmentVo.getRef());
            attachment.setSize(attachmentVo.getSize());
            attachments.add(attachment);
        }

        return attachments;
    }

    /* show password dialog */
    private void showPasswordInput(final String cipher) {
        // OK reads the password field and tries to decrypt, even if the field is empty. Cancel
        // dismisses the whole history dialog, not just this prompt.
        View root = View.inflate(mActivity, R.layout.dialog_enter_passwd, null);
        new AlertDialog.Builder(mActivity).setTitle(R.string.login_password).setView(root)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    AlertDialog ad = (AlertDialog) dialog;
                    EditText edt_pwd = ad.findViewById(R.id.password);
                    String pass = edt_pwd.getText().toString();
                    decryptNote(cipher, pass);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismiss())
                .show();
    }

    /**
     * A failure, such as a wrong password, goes to showDecryptFailed, which asks again. A success
     * stores the password and moves on to createToken. Progress is not hidden here, so the spinner
     * stays up until the token step finishes.
     */
    private void decryptNote(String cipher, String password) {
        if (mDecryptTask != null && !mDecryptTask.isComplete()) {
            mDecryptTask.abort();
        }
        mDecryptTask = new DecryptNoteTask();
        mDecryptTask.setCipherText(cipher);
        mDecryptTask.setKey(password);

        mDecryptTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(true);
            showDecryptFailed(cipher);
        });

        mDecryptTask.setOnCompleteListener(content -> {
            if (!isAdded()) {
                return;
            }
            mHistoricalNote.setPassword(password);
            createToken(content, password);
        });

        mDecryptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showProgress();
    }

    /*
     * Encrypted history, decrypted content and create token.
     * We can retrieve token attached history images otherwise not.
     * Only used in decrypting history.
     */
    private void createToken(final String content, String password) {
        // This step has no showProgress call of its own; it relies on the spinner that decryptNote
        // showed. If token creation fails, the decrypted content is never rendered and only the
        // error is shown.
        if (mCreateTokenTask != null && !mCreateTokenTask.isComplete()) {
            mCreateTokenTask.abort();
        }
        mCreateTokenTask = new CreateTokenTask(mActivity);

        mCreateTokenTask.setNoteId(mNoteId);

        mCreateTokenTask.setPassword(password);

        mCreateTokenTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(true);
            handleError(e);
        });

        mCreateTokenTask.setOnCompleteListener(token -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(false);
            mToken = token;
            setContent(content);
        });

        mCreateTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both listeners are empty because this runs from onDestroy, when there is no UI left to
     * update. Its result and any error are ignored.
     */
    private void deleteToken(String noteId, String token) {
        if (mDeleteTokenTask != null && !mDeleteTokenTask.isComplete()) {
            mDeleteTokenTask.abort();
        }
        mDeleteTokenTask = new DeleteTokenTask(mActivity);

        mDeleteTokenTask.setNoteId(noteId);

        mDeleteTokenTask.setToken(token);

        mDeleteTokenTask.setOnGenericExceptionListener(e -> {
            // do nothing
        });

        mDeleteTokenTask.setOnCompleteListener(x -> {
            // do nothing
        });

        mDeleteTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * After the error is acknowledged, the password prompt opens again. The user keeps cycling
     * through prompt and error until the password works or they cancel.
     */
    private void showDecryptFailed(final String cipher) {
        new AlertDialog.Builder(mActivity).setTitle(R.string.decrypt).setMessage(R.string.error_password)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    showPasswordInput(cipher);
                }).show();
    }

    /**
     * The body is rendered with the user's font-size preference, falling back to the default class
     * when none is set. Text direction is chosen from the current locale's language: a code listed
     * in Common.RTL_LANG gives "rtl", and anything else gives "ltr".
     */
    private void setContent(String content) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String fontSize = sp.getString("default_font_size", "syno-fontsize-xx-small");

        String lang = getResources().getConfiguration().locale.getLanguage();
        String dir = "ltr";
        for (String item : Common.RTL_LANG) {
            if (lang.equals(item)) {
                dir = "rtl";
                break;
            }
        }

        execJS(JavascriptHandler.API.SET_HTML, content, fontSize, dir);
    }

    /**
     * Searches the attachments in order and returns the remote file id of the first one whose ref
     * equals the argument. It returns null when there are no attachments or nothing matches.
     */
    private String getRemoteTempFileId(String ref) {
        List<HistoricalAttachment> images = mHistoricalNote.getAttachments();
        if (images == null) {
            return null;
        }
        for (HistoricalAttachment tmpFile : images) {
            if (tmpFile.getRef() != null && tmpFile.getRef().equals(ref)) {
                return tmpFile.getRemoteFileId();
            }
        }
        return null;
    }

    /**
     * Restores this version on the server, with a spinner while it runs. On success it reports
     * mVersion to the callbacks, if any are set, and closes the dialog. On failure it shows the
     * error and leaves the dialog open.
     */
    private void recover(String noteId, String version) {
        if (mRestoreNoteTask != null && !mRestoreNoteTask.isComplete()) {
            mRestoreNoteTask.abort();
        }
        mRestoreNoteTask = new RestoreNoteTask(mActivity);

        mRestoreNoteTask.setNoteId(noteId);

        mRestoreNoteTask.setVersion(version);

        mRestoreNoteTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(true);
            handleError(e);
        });

        mRestoreNoteTask.setOnCompleteListener(isRestore -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(false);

            if (mCallbacks != null) {
                mCallbacks.onRestoreCompleted(mVersion);
            }

            dismiss();
        });

        mRestoreNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showProgress();
    }

    /**
     * Copies this version, with its modification time, into a new note. Success notifies the
     * callbacks, if set, and dismisses the dialog; failure shows the error and keeps the dialog
     * open.
     */
    private void copyToNewNote(String noteId, String version, long mtime) {
        if (mCopyToNewNoteTask != null && !mCopyToNewNoteTask.isComplete()) {
            mCopyToNewNoteTask.abort();
        }
        mCopyToNewNoteTask = new CopyToNewNoteTask(mActivity);

        mCopyToNewNoteTask.setNoteId(noteId);

        mCopyToNewNoteTask.setVersion(version);

        mCopyToNewNoteTask.setMtime(mtime);

        mCopyToNewNoteTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(true);
            handleError(e);
        });

        mCopyToNewNoteTask.setOnCompleteListener(isCopy -> {
            if (!isAdded()) {
                return;
            }
            hideProgress(false);

            if (mCallbacks != null) {
                mCallbacks.onCopyToNewCompleted();
            }

            dismiss();
        });

        mCopyToNewNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showProgress();
    }

    /**
     * An SSLException goes to the certificate handler, together with the server address and the
     * certificate management screen, and no error dialog is shown. Other errors are turned into a
     * message: an ErrorCodeException uses its code's string, and anything else is mapped by
     * HttpConnectException.
     */
    private void handleError(Exception e) {
        if (e instanceof SSLException) {
            CertificateUtil.INSTANCE.handleCertificateError(NetUtils.getAddress(requireContext()), e,
                    requireActivity(), null, null, CertificateManageActivity.class);
            return;
        }
        int resId = (e instanceof ErrorCodeException)
                ? ((ErrorCodeException) e).getCode().getResId()
                : HttpConnectException.getResId(e);
        new ErrMsg(mActivity).setTitle(R.string.note).setMessage(resId).setPositiveButton(R.string.str_ok, null)
                .show();
    }

    /* callbacks when restoring or copying a history completes */
    public interface Callbacks {
        /**
         * Called after a successful restore with the version that was restored. Callbacks are set
         * through setCallbacks, and a null value is allowed because every caller checks for it.
         */
        void onRestoreCompleted(String version);

        void onCopyToNewCompleted();
    }

    /**
     * A plain holder filled by parseNote. The password field is set only after a successful
     * decryption.
     */
    public static class HistoricalNote {

        private String remoteObjId;

        private String version;

        private String title;

        private String content;

        private String link_id;

        private boolean encrypt;

        private String password;

        private String sourceURL;

        private List<HistoricalAttachment> attachments;

        public String getRemoteObjId() {
            return remoteObjId;
        }

        public void setRemoteObjId(String remoteObjId) {
            this.remoteObjId = remoteObjId;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isEncrypt() {
            return encrypt;
        }

        public void setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getLinkId() {
            return link_id;
        }

        public void setLinkId(String linkId) {
            this.link_id = linkId;
        }

        public String getSourceURL() {
            return sourceURL;
        }

        public void setSourceURL(String sourceURL) {
            this.sourceURL = sourceURL;
        }

        public List<HistoricalAttachment> getAttachments() {
            return attachments;
        }

        public void setAttachments(List<HistoricalAttachment> attachments) {
            this.attachments = attachments;
        }
    }

    /**
     * Describes one attachment of a historical note. ref links an image in the body to
     * remoteFileId, the key it had in the response map. parseAttachment never sets url or
     * filePath.
     */
    public static class HistoricalAttachment {

        private String remoteFileId;

        private String name;

        private String ref;

        /**
         * Because the field is transient, Gson leaves the local file path out when it serializes
         * or deserializes this object.
         */
        private transient String filePath;

        private long ctime;

        private long size;

        private String url;

        public String getRemoteFileId() {
            return remoteFileId;
        }

        public void setRemoteFileId(String remoteFileId) {
            this.remoteFileId = remoteFileId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public long getCtime() {
            return ctime;
        }

        public void setCtime(long ctime) {
            this.ctime = ctime;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getURL() {
            return url;
        }

        public void setURL(String url) {
            this.url = url;
        }

    }
}
