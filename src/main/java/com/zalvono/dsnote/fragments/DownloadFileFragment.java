/*
 * Downloads one image attachment of a note into a fixed temporary file while a progress dialog is
 * shown. The result is posted as a sticky DownloadEvent on the default EventBus. After
 * onActivityCreated validates the arguments, startDownload runs on an IO thread: checkLink tests
 * the connection, getRemoteNotebookIdAndToken reads the note row from the content provider and
 * gets a token for encrypted notes, and downloadRawFile streams the response body to disk. The
 * worker thread writes mCurrentBytes and mTotalBytes and posts Handler messages so that updateUI
 * reads them on the main thread. The Cancel button only sets a flag that the copy loop polls.
 */
package com.zalvono.dsnote.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.LinkFailException;
import com.zalvono.dsnote.exceptions.NoteNotFoundException;
import com.zalvono.dsnote.net.ApiEncrypt;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSNoteEncrypt;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.ApiVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.dsnote.vos.api.TokenVo;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DownloadFileFragment extends DialogFragment implements Handler.Callback {
    private static final String TAG = "DownloadFileFragment";

    // For argument
    private static final String ARG_FILENAME = "filename";
    private static final String ARG_PARENT_ID = "parent_id";
    private static final String ARG_FILE_ID = "file_id";

    // For API calling
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_FILE_ID = "file_id";
    private static final String SZ_FORMAT = "format";
    private static final String SZ_FORMAT_RAW = "raw";
    private static final String SZ_THUMB = "thumb";

    private static final String SZ_PASSWORD = "password";
    private static final String SZ_DURATION = "duration";
    private static final String SZ_TOKEN = "token";
    /**
     * Sent as the duration parameter when createToken requests a new token.
     */
    private static final int TOKEN_DURATION = 600;

    private static final String SZ_CONTENT_TYPE = "Content-Type";
    private static final String SZ_CONTENT_LENGTH = "Content-Length";

    private static final int MSG_UPDATE_UI = 1;

    /**
     * Built only through the three factory methods; userCancel and fail leave file and fileName
     * null.
     */
    public static class DownloadEvent {
        private boolean isSuccess = false;
        private boolean cancelByUser = false;
        private File file;
        private String fileName;

        public static DownloadEvent complete(File file, String fileName) {
            DownloadEvent event = new DownloadEvent();
            event.isSuccess = true;
            event.file = file;
            event.fileName = fileName;
            event.cancelByUser = false;
            return event;
        }

        public static DownloadEvent userCancel() {
            DownloadEvent event = new DownloadEvent();
            event.isSuccess = false;
            event.cancelByUser = true;
            return event;
        }

        public static DownloadEvent fail() {
            DownloadEvent event = new DownloadEvent();
            event.isSuccess = false;
            event.cancelByUser = false;
            return event;
        }

        private DownloadEvent() {
            // private constructor
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public boolean isCancelByUser() {
            return cancelByUser;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }
    }

    private WebAPI mWebapi = null;

    private ProgressBar mProgressBar;
    private TextView mPercentView;
    private TextView mReadView;

    private Handler mHandler;
    /**
     * Every download writes to this same name, so a new download overwrites the previous result.
     */
    private File mDownloadTempFile = new File(NoteUtils.getInternalDownloadFile(), "raw_image_temp");
    private final Gson mGson = new Gson();

    private long mTotalBytes = 0;
    private long mCurrentBytes = 0;

    private String mFileName;
    private String mParentId;
    private String mFileId;

    /**
     * Set only by the Cancel button. It decides whether a failure is reported as a user cancel and
     * whether the fail dialog is suppressed.
     */
    private boolean mCancelByUser = false;
    /**
     * Guards startDownload, because the retained instance can reach onActivityCreated again after
     * recreation.
     */
    private boolean mDownloadStarted = false;
    private boolean mAborted = false;

    private Disposable mDisposable;

    public static DownloadFileFragment newInstance(String filename, String parentId, String fileId) {
        Bundle args = new Bundle();
        args.putString(ARG_FILENAME, filename);
        args.putString(ARG_PARENT_ID, parentId);
        args.putString(ARG_FILE_ID, fileId);

        DownloadFileFragment fragment = new DownloadFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadFileFragment() {
        // need to have a public nullary constructor by DialogFragment
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mWebapi = WebAPI.getInstance(context.getApplicationContext());
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the dialog and the download need the three arguments set by newInstance.
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("No arguments in DownloadFileFragment");
        }

        @SuppressLint("InflateParams")
        View layout = View.inflate(requireContext(), R.layout.dialog_download_file, null);
        TextView titleView = layout.findViewById(R.id.filename);
        mProgressBar = layout.findViewById(R.id.progress);
        mPercentView = layout.findViewById(R.id.percent);
        mReadView = layout.findViewById(R.id.read);
        // The dialog is not cancelable, so its Cancel button is the only user way to stop the
        // download. Pressing it sets the flags that the copy loop checks.
        AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.str_downloading)
                .setView(layout)
                .setPositiveButton(R.string.str_cancel, (dialog, which) -> {
                    mCancelByUser = true;
                    abort();
                })
                .setCancelable(false)
                .create();

        mFileName = args.getString(ARG_FILENAME, null);
        mParentId = args.getString(ARG_PARENT_ID, null);
        mFileId = args.getString(ARG_FILE_ID, null);

        titleView.setText(mFileName);
        mProgressBar.setProgress(0);
        mPercentView.setText("0%");
        mReadView.setText("-- / --");

        setCancelable(false);
        return alertDialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        // The Handler must exist before startDownload, since downloadRawFile posts progress
        // messages to it. It is created on the main thread here, so handleMessage runs there.
        mHandler = new Handler(this);

        // With any argument missing, no download starts; the user sees the fail dialog and a plain
        // failure event is posted.
        if (TextUtils.isEmpty(mFileName) || TextUtils.isEmpty(mParentId) || TextUtils.isEmpty(mFileId)) {
            showFailDialog(R.string.str_download_note_error);
            callOnFail(false);
            return;
        }

        startDownload();
    }

    /**
     * Only sets a flag; a blocking read in downloadRawFile is not interrupted by it.
     */
    private void abort() {
        mAborted = true;
    }

    private boolean isAborted() {
        return mAborted;
    }

    private void startDownload() {
        if (mDownloadStarted) {
            return;
        }

        mDownloadStarted = true;

        // Defer runs checkLink on the IO thread at subscription rather than on the main thread at
        // assembly. A false result ends the chain as a LinkFailException.
        mDisposable = Single.defer(() -> {
                    boolean linkAlive = checkLink();
                    if (!linkAlive) {
                        // error occurs
                        return Single.error(new LinkFailException());
                    }
                    // mParentId is the local note id that the map step uses to look up the note
                    // row.
                    return Single.just(mParentId);
                })
                .subscribeOn(Schedulers.io())
                .map(noteId -> {
                    // get notebook id and token
                    Pair<String, String> notebookIdAndToken = getRemoteNotebookIdAndToken(noteId);
                    String remoteNotebookId = notebookIdAndToken.getFirst();
                    String token = notebookIdAndToken.getSecond();

                    // download raw file
                    File downloadedFile = downloadRawFile(remoteNotebookId, mFileId, token);
                    // A null from downloadRawFile becomes a FileNotFoundException. This covers a
                    // non-200 status, a non-image response and an aborted copy.
                    if (downloadedFile == null || !downloadedFile.exists()) {
                        throw new FileNotFoundException();
                    }
                    return downloadedFile;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(downloadedFile -> {
                    // on completed
                    callOnComplete(downloadedFile);

                    // avoid any exception (window leaked as an example) might be thrown from the dialog
                    dismissSilently();
                }, error -> {
                    // on error
                    int resId = 0;
                    // A user cancel also ends up here, since the aborted copy returns null. In
                    // that case resId stays 0, no dialog appears and only the cancel event is
                    // posted.
                    if (error instanceof FileNotFoundException) {
                        if (!mCancelByUser) {
                            resId = R.string.str_download_fail;
                        }
                    } else if (error instanceof LinkFailException) {
                        resId = R.string.str_download_link_fail;
                    } else if (error instanceof NoteNotFoundException){
                        resId = R.string.str_download_note_error;
                    } else {
                        // Unknown error type
                        resId = R.string.error_system;
                    }

                    if (resId != 0) {
                        showFailDialog(resId);
                    }
                    // Every error path posts an event, and mCancelByUser decides between the
                    // userCancel and fail variants.
                    callOnFail(mCancelByUser);
                });
    }

    private void dismissSilently() {
        try {
            dismiss();
        } catch (Exception e) {
            // DO NO THING
            // avoid any exception (window leaked as an example) might be thrown from the dialog
        }
    }

    private void callOnComplete(File downloadedFile) {
        // Sticky posting lets a subscriber that registers after the download still receive the
        // result.
        EventBus.getDefault().postSticky(DownloadEvent.complete(downloadedFile, mFileName));
    }

    private void callOnFail(boolean cancelByUser) {
        if (cancelByUser) {
            EventBus.getDefault().postSticky(DownloadEvent.userCancel());
        } else {
            EventBus.getDefault().postSticky(DownloadEvent.fail());
        }
    }

    /**
     * Dismissing this message dialog also dismisses the progress fragment through dismissSilently.
     */
    private void showFailDialog(int resId) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.str_download_fail_title)
                .setMessage(resId)
                .setPositiveButton(R.string.str_ok, null)
                .setOnDismissListener(dialog -> dismissSilently())
                .show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_UI:
                updateUI();
                break;
        }
        return true;
    }

    private void updateUI() {
        // Avoid any exception
        try {
            // The product is taken in long before conversion to float. For example, 5120 of 20480
            // bytes gives 25% and "5KB / 20KB".
            int percent = Math.round((float) (mCurrentBytes * 100) / mTotalBytes);
            mProgressBar.setProgress(percent);
            mPercentView.setText(percent + "%");
            mReadView.setText(String.format(Locale.getDefault(), "%dKB / %dKB", mCurrentBytes / 1024, mTotalBytes / 1024));
        } catch (Exception e) {
            // Error handling
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            // The user-cancel event is posted here only while the chain has not yet finished. A
            // finished chain has already posted its own event.
            if (mCancelByUser && !mDisposable.isDisposed()) {
                callOnFail(true);
            }
            mDisposable.dispose();
        }
    }

    private File downloadRawFile(String remoteNotebookId, String fileId, String token)
            throws IOException {
        // Each value is JSON-encoded with Gson, so strings are sent quoted and false is sent as
        // the literal false.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("api", "SYNO.NoteStation.Note");
        builder.add("method", ApiNSNote.Method.DOWNLOAD.toString());
        builder.add("version", Integer.toString(1));
        builder.add(SZ_OBJECT_ID, mGson.toJson(remoteNotebookId));
        builder.add(SZ_FILE_ID, mGson.toJson(fileId));
        builder.add(SZ_FORMAT, mGson.toJson(SZ_FORMAT_RAW));
        builder.add(SZ_THUMB, mGson.toJson(false));
        // Unencrypted notes arrive with a null token, so no token parameter is added.
        if (!TextUtils.isEmpty(token)) {
            builder.add(SZ_TOKEN, mGson.toJson(token));
        }

        ApiVo apiVo = mWebapi.fetchAPI("SYNO.NoteStation.Note", 1);
        URL url = mWebapi.getConnectURL(apiVo);
        final FormBody body = builder.build();

        // Prepare  acceptLanguage param
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String acceptLanguage;
        // For example, French in France gives "fr-FR, fr;q=0.8, en-US;q=0.6, en;q=0.4". French
        // with no country gives "fr, en-US;q=0.8, en;q=0.6".
        if (TextUtils.isEmpty(country)) {
            acceptLanguage = language + ", en-US;q=0.8, en;q=0.6";
        } else {
            acceptLanguage = language + "-" + country + ", " + language + ";q=0.8, en-US;q=0.6, en;q=0.4";
        }

        final Request request = new Request.Builder().url(url).post(body)
                .addHeader("Accept-Language", acceptLanguage)
                .build();
        Response response = mWebapi.getHttpClient().newCall(request).execute();
        if (response.code() != 200) {
            return null;
        }

        Headers headers = response.headers();
        String contentType = headers.get(SZ_CONTENT_TYPE);
        // Only responses with an image content type are saved. Anything else returns null and is
        // reported as a download failure.
        if (contentType == null || !contentType.startsWith("image/")) {
            return null;
        }

        mCurrentBytes = 0;
        // If Content-Length is missing or not a number, parseLong throws here, outside the try.
        // The error then reaches the generic system-error branch.
        mTotalBytes = Long.parseLong(headers.get(SZ_CONTENT_LENGTH));
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);

        InputStream in = null;
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(mDownloadTempFile);
            in = response.body().byteStream();

            byte[] buf = new byte[10 * 1024];
            int len;

            synchronized (this) {
                // Reads 10 KB chunks and posts one progress message per chunk. The abort flag is
                // checked only after a read returns. A cancel therefore takes effect at the next
                // chunk, and a cancel after the last chunk lets the download complete.
                while ((len = in.read(buf, 0, buf.length)) != -1) {
                    if (isAborted()) {
                        throw new InterruptedIOException();
                    }

                    out.write(buf, 0, len);
                    mCurrentBytes += len;
                    mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                }
            }
        } catch (Exception e) {
            // Any failure, including the abort's InterruptedIOException, deletes the partial file.
            // It then nulls the field so that null is returned to the caller.
            Log.e(TAG, "download raw image error", e);
            IOUtils.closeSilently(out);
            IOUtils.closeSilently(in);
            mDownloadTempFile.delete();
            mDownloadTempFile = null;
            return mDownloadTempFile;
        } finally {
            IOUtils.closeSilently(out);
            IOUtils.closeSilently(in);
        }

        return mDownloadTempFile;
    }

    private boolean checkLink() {
        int version = 1;
        // Uses the highest Info API version the server supports, checking 3, then 2, then 1.
        if (NetUtils.supportApi(requireContext(), "SYNO.NoteStation.Info", 3)) {
            version = 3;
        } else if (NetUtils.supportApi(requireContext(), "SYNO.NoteStation.Info", 2)) {
            version = 2;
        }

        try {
            ApiNSInfo apiNSInfo = new ApiNSInfo(requireContext());
            apiNSInfo.setApiName("SYNO.NoteStation.Info").setApiMethod(ApiNSInfo.Method.GET).setApiVersion(version);
            NsInfoVo infoVo = apiNSInfo.call(NsInfoVo.class);

            if (infoVo == null) {
                throw new IOException("empty value object");
            }

            // check error code in response
            BasicVo.ErrorCodeVo errorCodeVo = infoVo.getError();
            if (errorCodeVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "Check link", e);
            return false;
        }

        return true;
    }

    /**
     * Get remote id of notebook of specific note.
     *
     * @param noteId specify a local note
     * @return Pair of remote id of notebook and token
     * @throws IOException network broken or response wrong
     */
    private Pair<String, String> getRemoteNotebookIdAndToken(String noteId) throws IOException {
        int noteEncrypt = 0;
        String noteToken = null;
        String remoteParentId = null;

        ContentResolver resolver = requireContext().getContentResolver();
        Cursor cursor = null;
        try {
            // The query uses the local note id. If no row is found, the method returns a null
            // remote id and no token.
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            cursor = resolver.query(uri, new String[]{"encrypt", "token", "remote_object_id"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int encryptColIndex = cursor.getColumnIndex("encrypt");
                noteEncrypt = cursor.getInt(encryptColIndex);

                int tokenColIndex = cursor.getColumnIndex("token");
                noteToken = cursor.getString(tokenColIndex);

                int remoteParentIdColIndex = cursor.getColumnIndex("remote_object_id");
                remoteParentId = cursor.getString(remoteParentIdColIndex);
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // Unencrypted notes need no token.
        if (noteEncrypt == 0) {
            return new Pair<>(remoteParentId, null);
        }

        // encrypt note

        if (TextUtils.isEmpty(noteToken)) {
            // create a new token if no exist token
            noteToken = createToken(noteId, remoteParentId);
        } else {
            // check if current token is avaliable
            ApiNSNoteEncrypt encrypt = new ApiNSNoteEncrypt(requireContext());
            // An existing token is first checked with the server. A null response or a failed
            // check replaces it with a fresh one.
            encrypt.setApiName("SYNO.NoteStation.Note.Encrypt").setApiMethod(ApiNSNoteEncrypt.Method.CHECK).setApiVersion(1);
            encrypt.putParam(SZ_OBJECT_ID, mGson.toJson(remoteParentId));
            encrypt.putParam(SZ_TOKEN, mGson.toJson(noteToken));
            BasicVo basicVo = encrypt.call(BasicVo.class);
            // invalid token, create a new one
            if (basicVo == null || !basicVo.isSuccess()) {
                noteToken = createToken(noteId, remoteParentId);
            }
        }

        // A usable token is written back to the note row so later downloads can reuse it. When
        // createToken fails, the null token is neither saved nor sent.
        if (!TextUtils.isEmpty(noteToken)) {
            // new token not empty, save it to local database.
            ContentValues values = new ContentValues();
            values.put("token", noteToken);
            resolver.update(Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId), values, null, null);
        }

        return new Pair<>(remoteParentId, noteToken);
    }

    @Nullable
    private String createToken(String noteId, String remoteParentId) {
        // The note password is taken from NetUtils for the local note id.
        String pwd = NetUtils.getNotePassword(requireContext(), noteId);
        ApiEncrypt apiEncrypt = new ApiEncrypt(requireContext());
        apiEncrypt.setApiName("SYNO.API.Encryption").setApiMethod(ApiEncrypt.Method.GET_INFO)
                .setApiVersion(1);
        try {
            // The encryption info supplies the public key, cipher key, cipher token and server
            // time used below.
            EncryptVo encryptVo = apiEncrypt.call(EncryptVo.class);
            VoUtils.assertNotError(encryptVo);
            EncryptVo.CipherDataVo cipherDataVo = encryptVo.getData();
            if (cipherDataVo == null) {
                throw new IOException("cipherDataVo == null");
            }

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(SZ_OBJECT_ID, mGson.toJson(remoteParentId)));
            params.add(new Pair<>(SZ_PASSWORD, mGson.toJson(pwd)));
            params.add(new Pair<>(SZ_DURATION, mGson.toJson(TOKEN_DURATION)));
            CgiEncryption cgiEncryption = new CgiEncryption();
            cgiEncryption.setPublicKeyFromB64PKCS(cipherDataVo.getPublicKey());
            cgiEncryption.setCipherText(cipherDataVo.getCipherKey());
            cgiEncryption.setCipherToken(cipherDataVo.getCipherToken());
            // The offset turns the local clock into server time. For example, server 1000 and
            // local 990 give an offset of 10, so a local 991 at encryption yields 1001.
            int diffServerTime = cipherDataVo.getServerTime()
                    - (int) (System.currentTimeMillis() / 1000);
            params = cgiEncryption
                    .encryptFromParamList(params, (int) (System.currentTimeMillis() / 1000) + diffServerTime);

            ApiNSNoteEncrypt apiNSNoteEncrypt = new ApiNSNoteEncrypt(requireContext());
            apiNSNoteEncrypt.setApiName("SYNO.NoteStation.Note.Encrypt")
                    .setApiMethod(ApiNSNoteEncrypt.Method.CREATE)
                    .setApiVersion(1)
                    .addParams(params);

            // The encrypted object id, password and duration are sent to the create call, whose
            // response carries the token.
            TokenVo tokenVo = apiNSNoteEncrypt.call(TokenVo.class);
            VoUtils.assertNotError(tokenVo);
            TokenVo.TokenDataVo tokenDataVo = tokenVo.getData();
            if (tokenDataVo == null) {
                throw new IOException("tokenDataVo == null");
            }

            return tokenDataVo.getToken();
        } catch (Exception e) {
            Log.e(TAG, "Error when creating token", e);
        }
        return null;
    }
}
