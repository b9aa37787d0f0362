package com.zalvono.dsnote.callables;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.models.NoteCursorModel;
import com.zalvono.dsnote.models.NotebookCursorModel;
import com.zalvono.dsnote.models.SmartCursorModel;
import com.zalvono.dsnote.net.ApiEntryRequest;
import com.zalvono.dsnote.net.ApiInfo;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiNSNote;
import com.zalvono.dsnote.net.ApiNSSetting;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SearchProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Triple;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.ApiQueryVo;
import com.zalvono.dsnote.vos.api.AttachTextVo;
import com.zalvono.dsnote.vos.api.AttachmentVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.CompoundVo;
import com.zalvono.dsnote.vos.api.EncryptVo;
import com.zalvono.dsnote.vos.api.NoteListVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NotebookListVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.dsnote.vos.api.OwnerVo;
import com.zalvono.dsnote.vos.api.SettingVo;
import com.zalvono.dsnote.vos.api.ShortcutListVo;
import com.zalvono.dsnote.vos.api.SmartListVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.dsnote.vos.api.TagListVo;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.dsnote.vos.api.TodoListVo;
import com.zalvono.dsnote.vos.api.TodoVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.applog.core.SyLog;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * call() returns true only after every section and every queued note has been stored, returns
 * false when pending local changes await pushing or no account is linked, and throws on network,
 * API or parse failures. It uses mContext and mGson from SyncCallable, together with the
 * fetchEncrypt, auth and parseAuth helpers that re-authentication needs.
 */
public class SyncPullCallable extends SyncCallable {

    private static final String TAG = SyncPullCallable.class.getSimpleName();

    /**
     * Threshold for flushing a pending operation list. The checks use '>', so a chunk is applied
     * once it holds 201 operations, and each pass applies whatever is left at its end.
     */
    private static final int MAX_CONTENT_PROVIDER_OPERATION_SIZE = 200;
    /**
     * Progress runs on a 0 to 100 scale: 1 when the compound request is built, 10 after it
     * returns, up to 40 while sections are parsed, and 40 to 100 while changed notes are fetched
     * and stored.
     */
    private static final int STEP_PERCENTAGE_100 = 100;
    private static final int STEP_PERCENTAGE_BASE = 10;
    private static final int STEP_PERCENTAGE_NOTE_MAX = 60;
    private static final int STEP_PERCENTAGE_OTHER_MAX = 40;
    /**
     * Evaluates to (40 - 10) / 6 = 5, so each parsed section adds 5 points to the base of 10. With
     * every optional API present there are eight sections, and getOtherStepPercentage caps the
     * later ones at 40.
     */
    private static final float STEP_PERCENTAGE_OTHER_GAP
            = (float)(STEP_PERCENTAGE_OTHER_MAX - STEP_PERCENTAGE_BASE) / 6; // 5%

    /**
     * Keys and values for the compound request objects and note API parameters. SZ_SMART also tags
     * the notes that came from the joined smart list, and fetchNote later tests for that tag.
     */
    private static final String SZ_ARCHIVE = "archive";
    private static final String SZ_FIELD = "field";
    private static final String SZ_FILTER = "filter";
    private static final String SZ_FILE_ID = "file_id";
    private static final String SZ_INDIVIDUAL_JOINED = "individual_joined";
    private static final String SZ_INDIVIDUAL_SHARED = "individual_shared";
    private static final String SZ_NOT_OWNER = "not_owner";
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_OLD_PARENT_ID = "old_parent_id";
    private static final String SZ_PARENT_ID = "parent_id";
    private static final String SZ_PERM_FROM = "perm_from";
    private static final String SZ_QUERY = "query";
    private static final String SZ_SELF = "self";
    private static final String SZ_SMART = "smart";
    private static final String SZ_SMART_ID = "smart_id";

    /**
     * Private preferences file that holds the first-link flag. The flag is set back to false only
     * at the end of a pull that fully succeeded.
     */
    private final SharedPreferences mLinkPrefs;
    /**
     * Read once when the callable is built. When true, parseNoteList queues every existing note
     * for a full fetch whatever its version, so a failed pull leaves the flag set and the next
     * instance fetches everything again.
     */
    private final boolean mFirstLink;

    public SyncPullCallable(Context context) {
        super(context);
        mLinkPrefs = mContext.getSharedPreferences("pref_link", Context.MODE_PRIVATE);
        mFirstLink = mLinkPrefs.getBoolean("first_link", false);
    }

    /**
     * Posts a PULL progress event on the default EventBus. step is a percentage on the 0 to 100
     * scale, produced by the two helpers below or by the fixed constants.
     */
    private void updateProcess(float step) {
        SyncService.SyncProcessEvent event = new SyncService.SyncProcessEvent(SyncService.SyncProcessEvent.Type.PULL, step);
        EventBus.getDefault().post(event);
    }

    /**
     * Maps the number of sections parsed so far to progress between 10 and 40. currStep 1 gives
     * 15, 3 gives 25, and anything from 6 up gives 40 because of the min cap.
     */
    private float getOtherStepPercentage(int currStep) {
        return Math.min(STEP_PERCENTAGE_OTHER_MAX,
                (STEP_PERCENTAGE_BASE + currStep * STEP_PERCENTAGE_OTHER_GAP));
    }

    /**
     * Maps note work into the 40 to 100 range. call() passes totalStep as twice the number of
     * queued notes, one unit for the fetch and one for the store. With 3 notes and no early flush,
     * steps 1, 2 and 3 give 50, 60 and 70, and the final flush at 3 + 3 = 6 gives 100. call() uses
     * this only when totalStep is above zero.
     */
    private float getNoteStepPercentage(float currStep, float totalStep) {
        return Math.min(STEP_PERCENTAGE_100,
                (STEP_PERCENTAGE_OTHER_MAX + (currStep / totalStep) * STEP_PERCENTAGE_NOTE_MAX));
    }

    /**
     * Runs the whole pull inside a loop that normally makes one pass. It loops again only after a
     * permission or missing-session error has led to a single re-authentication. An
     * ErrorCodeException is captured and handled after the try block, while any other exception is
     * rethrown at once after the relay check.
     */
    @Override
    public Boolean call() throws Exception {
        // 0. check network
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            // Checked before any request, so an offline device fails fast with an IOException
            // instead of a request error.
            throw new IOException("No network");
        }

        long startTime = System.currentTimeMillis();
        SyLog.i("Pull start");

        // finished ends the loop on success. workingId holds the local id of the note being
        // fetched, so a failing note can be named in the error. reauthenticated limits
        // re-authentication to one attempt per call.
        boolean finished = false;
        ErrorCodeException exception;
        String workingId = null;
        boolean reauthenticated = false;
        while (!finished) {
            // Cleared on each pass so that an error code from the attempt before re-authentication
            // is not acted on again.
            exception = null;
            try {
                // check push queue first
                if (!isPushQueueEmpty()) {
                    Log.w(TAG, "Some modification needs to be pushed to server," +
                            " skip the pull this time");
                    // Pending local edits are pushed first, so the pull stops here before any
                    // server data is read into the local tables.
                    return false;
                }

                // A linked UID of zero or less means no account has been recorded, so there is
                // nothing to pull. The UID is also used below as the not_owner filter for the
                // joined lists.
                if (NetUtils.getLinkedUID(mContext) <= 0) {
                    return false;
                }

                // 1. fetch and parse NS info
                NsInfoVo nsInfo = fetchNSInfo();
                // parseNSInfo also stores the linked UID, owner name, admin flag and
                // precise-search flag, and may refresh the known API list. It therefore has to run
                // before the supportApi checks and the getLinkedUID calls that follow.
                String hash = parseNSInfo(nsInfo);
                Log.i(TAG, "hash: " + hash);

                // 2. fetch and parse NS setting
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Note", 4)) {
                    // Fetched only when note API version 4 is available. parseSetting stores the
                    // server's attachment-search flag, which gates handleAttachmentSearch near the
                    // end of the pull.
                    SettingVo setting = fetchNSSetting();
                    parseSetting(setting);
                }

                // All list sections travel in one batched request. The server returns one result
                // per added compound in the order they were added, and the parsing below relies on
                // that order.
                ApiEntryRequest entryRequest = new ApiEntryRequest(mContext);
                entryRequest.setApiName("SYNO.Entry.Request").setApiMethod(ApiEntryRequest.Method.REQUEST)
                        .setApiVersion(1);
                // 3. notebook list
                entryRequest.addCompound(generateNotebookListJsonObject());

                // The smart list and the joined smart notes are added under one condition. The
                // parsing block repeats the same condition, which keeps the result index aligned.
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Smart")) {
                    // 4. smart notebook list
                    entryRequest.addCompound(generateSmartListJsonObject());
                    // 5. joined notes in smart notebooks
                    entryRequest.addCompound(generateJoinedSmartNoteListJsonObject(
                            NetUtils.getLinkedUID(mContext)));
                }

                // 6. notes in self notebook
                entryRequest.addCompound(generateNoteListJsonObject());

                // 7. tag list
                entryRequest.addCompound(generateTagListJsonObject());

                // Joined tags need tag API version 2. The parse step below repeats this exact
                // check.
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Tag", 2)) {
                    // 8. joined tag list
                    entryRequest.addCompound(generateJoinedTagListJsonObject(
                            NetUtils.getLinkedUID(mContext)));
                }

                // 9. shortcut list
                entryRequest.addCompound(generateShortcutListJsonObject());

                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo")) {
                    // 10. todo list
                    entryRequest.addCompound((generateTodoListJsonObject()));
                }
                // Progress 1 marks that the request is about to be sent. STEP_PERCENTAGE_BASE is
                // posted once the response arrives.
                updateProcess(1);

                // Blocking call that returns the parsed compound envelope. A null result becomes
                // an IOException below, after the second push queue check.
                CompoundVo compound = entryRequest.call(CompoundVo.class);
                updateProcess(STEP_PERCENTAGE_BASE);

                // check push queue again
                if (!isPushQueueEmpty()) {
                    // Local edits may have been queued while the request was in flight. The pull
                    // is abandoned before any list is parsed, so older server state does not
                    // overwrite those edits.
                    Log.w(TAG, "Some modification needs to be pushed to server," +
                            " skip the pull this time");
                    return false;
                }

                if (compound == null) {
                    throw new IOException("compound is null");
                }

                // An error code at the envelope level is turned into an exception.
                // ErrorCodeException instances land in the catch below and may trigger
                // re-authentication.
                BasicVo.ErrorCodeVo errorCodeVo = compound.getError();
                if (errorCodeVo != null) {
                    throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
                }

                CompoundVo.CompoundDataVo dataVo = compound.getData();
                if (dataVo == null) {
                    throw new IOException("compound has no data");
                }

                List<JsonObject> jsonResultList = dataVo.getResult();
                if (jsonResultList == null) {
                    throw new IOException("compound data has no result");
                }

                // index walks jsonResultList in request order and is pre-incremented after each
                // section, so it also counts parsed sections for getOtherStepPercentage. Each
                // optional section must advance it only under the same supportApi condition used
                // when the request was built. Otherwise later sections would be parsed from the
                // wrong result.
                int index = 0;
                // 3. notebook list
                NotebookListVo notebookList = mGson.fromJson(jsonResultList.get(index),
                        NotebookListVo.class);
                // Notebooks are parsed first. parseNoteList maps each note's parent to a local
                // notebook id, and parseShortcutList looks up notebook rows.
                if (notebookList != null) {
                    SyLog.i("- parseNotebookList");
                    parseNotebookList(notebookList);
                }
                // First section done: index becomes 1 and progress 15.
                updateProcess(getOtherStepPercentage(++index));

                // Collects the note lists together with their source, smart first and then self.
                // parseNoteList merges them by object id, so a note present in both lists keeps
                // the self entry, which was added last.
                List<Pair<String, NoteListVo>> noteListVoList = new ArrayList<>();

                // 4. smart notebook list
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Smart")) {
                    SmartListVo smartList = mGson.fromJson(jsonResultList.get(index),
                            SmartListVo.class);
                    if (smartList != null) {
                        SyLog.i("- parseSmartNotebookList");
                        parseSmartNotebookList(smartList);
                    }
                    updateProcess(getOtherStepPercentage(++index));

                    // 5. joined notes in smart notebooks
                    NoteListVo noteListVo = mGson.fromJson(jsonResultList.get(index),
                            NoteListVo.class);
                    if (noteListVo != null) {
                        // The joined smart notes are held rather than parsed here. parseNoteList
                        // deletes local notes missing from the lists it is given, so both lists
                        // must be reconciled in one pass or each would delete the other's notes.
                        noteListVoList.add(new Pair<>(SZ_SMART, noteListVo));
                    }
                    updateProcess(getOtherStepPercentage(++index));
                }

                // 6. notes in self notebook
                NoteListVo noteListVo = mGson.fromJson(jsonResultList.get(index),
                        NoteListVo.class);
                if (noteListVo != null) {
                    noteListVoList.add(new Pair<>(SZ_SELF, noteListVo));
                }
                SyLog.i("- parseNoteList");
                // parseNoteList returns (local note id, source) pairs for notes whose full content
                // must be fetched. It runs before the tag lists because tag items are mapped from
                // remote to local note ids through the notes table.
                List<Pair<String, String>> needUpdateNoteIdList = parseNoteList(noteListVoList);
                updateProcess(getOtherStepPercentage(++index));

                // 7. tag list
                TagListVo tagList = mGson.fromJson(jsonResultList.get(index), TagListVo.class);
                if (tagList != null) {
                    SyLog.i("- parseTagList");
                    // false targets the owner's tag table. The joined pass below writes to the
                    // separate joined-tag table, so the two passes do not delete each other's
                    // rows.
                    parseTagList(tagList, false);
                }
                updateProcess(getOtherStepPercentage(++index));

                // Same condition as when the joined-tag entry was added. If this check and the
                // request-building check disagreed, the shortcut list would be parsed from the
                // joined-tag result.
                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Tag", 2)) {
                    // 8. joined tag list
                    tagList = mGson.fromJson(jsonResultList.get(index), TagListVo.class);
                    if (tagList != null) {
                        SyLog.i("- parseTagList joined");
                        parseTagList(tagList, true);
                    }
                    updateProcess(getOtherStepPercentage(++index));
                }

                // 9. shortcut list
                ShortcutListVo shortcutList = mGson.fromJson(jsonResultList.get(index),
                        ShortcutListVo.class);
                if (shortcutList != null) {
                    SyLog.i("- parseShortcutList");
                    // Shortcuts are parsed after notebooks, smart notebooks and notes because
                    // NOTEBOOK, SMART and NOTE shortcuts are stored only when the referenced row
                    // already exists locally.
                    parseShortcutList(shortcutList);
                }
                updateProcess(getOtherStepPercentage(++index));

                if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo")) {
                    // 10. todo list
                    TodoListVo todoList = mGson.fromJson(jsonResultList.get(index), TodoListVo.class);
                    if (todoList != null) {
                        SyLog.i("- parseTodoList");
                        parseTodoList(todoList);
                    }
                    updateProcess(getOtherStepPercentage(++index));
                }
                // Forces progress to 40 even when fewer sections were parsed. For example, with no
                // optional API the four sections reach only 10 + 4 × 5 = 30, and the note phase
                // still starts from 40.
                updateProcess(STEP_PERCENTAGE_OTHER_MAX);

                // base is the denominator for the note phase. Zero means no note needs fetching,
                // and progress jumps straight to 100.
                int base = needUpdateNoteIdList.size() * 2; // 1 get & 1 set
                if (base > 0) {
                    SyLog.i("- updating notes : " + needUpdateNoteIdList.size());
                    // workingId is set before each fetch, so an ErrorCodeException raised while
                    // fetching carries the note's local id.
                    workingId = null;
                    HashMap<String, NoteVo> noteMap = new HashMap<>();
                    String perm_from;
                    long sum = 0;
                    float step = 0;
                    for (Pair<String, String> pair : needUpdateNoteIdList) {
                        workingId = pair.first;
                        perm_from = pair.second;
                        // fetchNote returns null when the local id has no remote id, and such
                        // notes are skipped. Otherwise the note is kept in noteMap, and its
                        // getApproximateSize is added to sum until a flush.
                        NoteVo note = fetchNote(workingId, perm_from);
                        if (note != null) {
                            sum += note.getApproximateSize();
                            noteMap.put(workingId, note);
                        }

                        // flush the fetched notes once they reach 10 MB
                        if (sum >= 10 * 1024 * 1024) {
                            // On this path step grows by the number of notes just stored, the
                            // store half of each note's two units. The else branch adds one fetch
                            // unit per note.
                            SyLog.i("- parseNotes");
                            parseNotes(noteMap);
                            step += noteMap.size();
                            updateProcess(getNoteStepPercentage(step, base));
                            noteMap.clear();
                            sum = 0; // reset
                        } else {
                            ++step;
                            updateProcess(getNoteStepPercentage(step, base));
                        }
                    }
                    // Cleared so that errors after the fetch loop, including those from storing
                    // the last group or from attachment search, are not reported against the last
                    // note.
                    workingId = null;

                    // Writes the notes still below the 10 MB threshold. Progress uses step plus
                    // this group's size; with 3 notes and no earlier flush that is 3 + 3 = 6 of 6,
                    // which gives 100.
                    if (noteMap.size() > 0) {
                        SyLog.i("- parseNotes");
                        parseNotes(noteMap);
                        updateProcess(getNoteStepPercentage(step + noteMap.size(), base));
                    }
                } else {
                    updateProcess(STEP_PERCENTAGE_100);
                }

                // update attachment text search
                SharedPreferences nsSearchSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The server flag is the one parseSetting stored, and the app flag is the user's
                // own toggle. Both default to false, and attachment search runs only when both are
                // true.
                boolean nsAttachmentSearchSetting = nsSearchSettings.getBoolean("ns_enable_attachment_text_search", false);
                boolean appAttachmentSearchSetting = nsSearchSettings.getBoolean("enable_attachment_text_search", false);
                boolean attachmentSearch = nsAttachmentSearchSetting & appAttachmentSearchSetting;
                if (attachmentSearch) {
                    handleAttachmentSearch();
                }

                // Cleared only after everything has succeeded, so later instances stop forcing
                // full note fetches. A pull that threw leaves the flag set.
                mLinkPrefs.edit().putBoolean("first_link", false).apply();
                workingId = null;
                finished = true;
            } catch (ErrorCodeException e) {
                // Handled after the try block so that re-authentication can restart the loop with
                // continue.
                exception = e;
            } catch (Exception e) {
                // Before a failure without an error code is rethrown, the stored address is
                // checked as a relay ID. If RelayUtil reports any connectivity value other than 0
                // or 1, a broadcast limited to this package asks the relay layer to update its
                // record. The exception is rethrown either way.
                String quickConnectId = NetUtils.getAddress(mContext);
                if (RelayUtil.isQuickConnectId(quickConnectId)) {
                    RelayRecordKey key = RelayRecordKey.getInstance(quickConnectId,
                            NetUtils.isHttps(mContext));
                    int connectivity = RelayUtil.getConnectivity(key);
                    if (connectivity != 1 &&
                            connectivity != 0) {
                        SyLog.i("- reconnect QuickConnect");
                        Intent intent = new Intent("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                }

                SyLog.e("- fail", e);
                throw e;
            }

            if (exception != null) {
                // An error that asks for support gets the failing note's local id under
                // error_note_id, but only when it arose in the note fetch loop, where workingId is
                // set. Any other case falls through to the re-authentication check.
                if (exception.isNeedContactSupport() && workingId != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("error_note_id", workingId);
                    exception.addData(bundle);
                    SyLog.e("- fail need support : " + workingId);
                    throw exception;
                } else {
                    // A permission-denied or missing-session code gets one re-authentication using
                    // the stored account, password, OTP code and trust-device flag. The whole pull
                    // then restarts from the push queue check, and a second such error in the same
                    // call is rethrown.
                    if (!reauthenticated && (exception.getCode() ==  ApiRequest.ErrorCode.WEBAPI_ERR_NO_PERMISSION ||
                            exception.getCode() == ApiRequest.ErrorCode.WEBAPI_ERR_SID_NOT_FOUND)) {
                        // re-authentication and go again
                        EncryptVo encrypt = fetchEncrypt();
                        if (encrypt == null) {
                            // Without the encryption parameters the login cannot be built, so the
                            // pull fails as an IO error instead of retrying.
                            throw new IOException("empty value object");
                        }
                        String account = NetUtils.getAccount(mContext);
                        String password = NetUtils.getPassword(mContext);
                        String otpCode = NetUtils.getOTPCode(mContext);
                        boolean isTrustDevice = NetUtils.isTrustDevice(mContext);
                        SyLog.i("- re-authentication");
                        parseAuth(auth(encrypt, account, password, otpCode, isTrustDevice));
                        reauthenticated = true;
                        continue;
                    }

                    SyLog.e("- fail : code [" + exception.getCode() + "] working["+workingId+"]",
                            exception);
                    throw exception;
                }
            }
        }

        // Reached only after a pass set finished; logs the total time spent across all passes,
        // retries included.
        SyLog.i("- pull finished : " + (System.currentTimeMillis() - startTime) + " ms");
        return true;
    }

    /**
     * Counts rows waiting in the sync table with a count(*) projection. A null cursor or an empty
     * result leaves the answer true, so the pull goes ahead when the count cannot be read.
     */
    private boolean isPushQueueEmpty() {
        boolean isEmpty = true;
        ContentResolver resolver = mContext.getContentResolver();

        String[] projection = new String[] {"count(*) as count"};
        Cursor cursor = null;
        try {
            cursor = resolver.query(SyncProvider.CONTENT_URI_SYNCS, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                isEmpty = count <= 0;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        return isEmpty;
    }

    /**
     * Uses the highest supported version of the info API among 3, 2 and 1. A null response or an
     * error code becomes an exception, so parseNSInfo only sees a populated envelope.
     */
    private NsInfoVo fetchNSInfo() throws IOException {
        int version = 1;
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 3)) {
            version = 3;
        } else if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 2)){
            version = 2;
        }

        ApiNSInfo nsInfo = new ApiNSInfo(mContext);
        nsInfo.setApiName("SYNO.NoteStation.Info").setApiMethod(ApiNSInfo.Method.GET).setApiVersion(version);
        NsInfoVo vo = nsInfo.call(NsInfoVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return vo;
    }

    /**
     * Checks the info payload, saves account details and returns the server hash. A missing data
     * object, an empty hash or a missing version object ends the pull with an IOException.
     */
    private String parseNSInfo(NsInfoVo vo) throws IOException {
        if (vo == null) {
            throw new IOException("empty value object");
        }

        NsInfoVo.NsInfoDataVo data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        String hash = data.getHash();
        if (TextUtils.isEmpty(hash)) {
            throw new IOException("hash is empty");
        }

        String oldHash = NetUtils.getNSHash(mContext);
        // A hash that differs from the stored one is announced by a local broadcast that carries
        // the new hash. This method does not store the hash itself.
        if (!hash.equals(oldHash)) {
            Intent intent = new Intent("com.zalvono.dsnote.INVALID_NSHASH");
            intent.putExtra("hash", hash);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        long uid = data.getUid();
        String username = data.getUsername();
        boolean admin = data.isAdmin();
        boolean supportSearchPrecisely = data.isSupportSearchPrecisely();
        // These values are written on every pull, so later steps see the current account:
        // getLinkedUID, the not_owner filters and the default notebook lookup.
        NetUtils.setLinkedUID(mContext, uid);
        NetUtils.setOwner(mContext, uid, username);
        NetUtils.setIsAdmin(mContext, admin);
        NetUtils.setIsSupportPreciseSearch(mContext, supportSearchPrecisely);

        // refresh the known API list when the NoteStation build differs from the stored one
        NsInfoVo.VersionVo version = data.getVersion();
        if (version == null) {
            throw new IOException("empty version value object");
        }

        // oldVersion holds the build the server reports, and newVersion holds the build stored
        // locally. When the server build is empty or differs, the full API list is queried again,
        // and the new version is stored only if that query succeeds.
        String oldVersion = version.getBuild();
        String newVersion = NetUtils.getNSBuildVersion(mContext);
        if (TextUtils.isEmpty(oldVersion) || !oldVersion.equals(newVersion)) {
            // An IOException from the refresh is logged and the pull goes on with the API list
            // known before. The version is not stored in that case, so the refresh is tried again
            // on the next pull.
            try {
                queryAll();
                NetUtils.setNSFullVersion(mContext, version);
            } catch (IOException e) {
                // ignore it
                Log.e(TAG, "parseNSInfo failed: ", e);
            }
        }

        return hash;
    }

    /**
     * Asks the server for every API it exposes and hands the result to WebAPI.setKnownAPIs. A null
     * response or an error code becomes an exception, and nothing is stored.
     */
    private ApiQueryVo queryAll() throws IOException {
        ApiInfo info = new ApiInfo(mContext);
        info.setApiName("SYNO.API.Info").setApiMethod(ApiInfo.Method.QUERY)
                .setApiVersion(1).putParam(SZ_QUERY, "all");
        ApiQueryVo vo = info.call(ApiQueryVo.class);
        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        WebAPI.getInstance(mContext).setKnownAPIs(vo);
        return vo;
    }

    /**
     * Uses version 2 of the setting API. VoUtils.assertNotError checks the response before it is
     * returned.
     */
    private SettingVo fetchNSSetting() throws IOException {
        ApiNSSetting setting = new ApiNSSetting(mContext);
        setting.setApiName("SYNO.NoteStation.Setting").setApiMethod(ApiNSSetting.Method.GET).setApiVersion(2);
        SettingVo vo = setting.call(SettingVo.class);
        VoUtils.assertNotError(vo);
        return vo;
    }

    /**
     * A response without data leaves the stored flag unchanged. Otherwise the server's
     * attachment-search setting is copied into the default preferences, where call() reads it.
     */
    private void parseSetting(SettingVo vo) {
        SettingVo.SettingDataVo data = vo.getData();
        if (data == null) { return; }
        boolean isSearchAttachment = data.isSearchAttachment();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPreferences.edit().putBoolean("ns_enable_attachment_text_search", isSearchAttachment).apply();
    }

    /**
     * Builds the compound entry for the notebook list. Version 2 sends a filter with archive =
     * false, and version 1 sends no filter.
     */
    private JsonObject generateNotebookListJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Notebook");
        object.addProperty("method", "list");
        boolean needArchive = false;
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Notebook", 2)) {
            object.addProperty("version", 2);
            JsonObject filter = new JsonObject();
            filter.addProperty(SZ_ARCHIVE, needArchive);
            object.add(SZ_FILTER, filter);
        } else {
            object.addProperty("version", 1);
        }
        return object;
    }

    /**
     * Reconciles the notebooks table with the server list. It inserts notebooks missing locally,
     * updates the changed fields of existing ones, and deletes local rows whose remote id the
     * server did not list. It then records the default notebook id. Rows are matched on
     * remote_object_id.
     */
    private void parseNotebookList(NotebookListVo vo) throws IOException {
        // parse params
        if (vo == null) {
            throw new IOException("empty value object");
        }

        NotebookListVo.NotebooksDataVo data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        // get local notebook data
        HashMap<String, NotebookCursorModel> localDataSet = new HashMap<>();
        // Every local notebook is loaded into memory keyed by remote id. Entries are removed as
        // the server list matches them, so what remains afterwards is exactly the set to delete.
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    NotebookCursorModel model = NotebookCursorModel.fromCursor(cursor, mGson);
                    localDataSet.put(model.remoteNotebookId, model);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // check notebook list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<NotebookVo.NotebookDataVo> remoteDataSet = data.getNotebooks();
        // A missing list is treated as empty, which sends every local notebook into the delete
        // pass.
        if (remoteDataSet == null) {
            remoteDataSet = new ArrayList<>();
        }

        for (NotebookVo.NotebookDataVo remoteNotebook : remoteDataSet) {
            String remoteNotebookId = remoteNotebook.getObjectId();
            ContentValues values = new ContentValues();

            // A new notebook uses the remote id as both object_id and remote_object_id, and its
            // ACL is stored as Gson JSON.
            if (!localDataSet.containsKey(remoteNotebookId)) {
                values.put("object_id", remoteNotebook.getObjectId());
                values.put("remote_object_id", remoteNotebook.getObjectId());
                values.put("title", remoteNotebook.getTitle());
                values.put("acl", mGson.toJson(remoteNotebook.getAcl()));
                values.put("version", remoteNotebook.getVer());
                values.put("mtime", remoteNotebook.getMtime());
                values.put("ctime", remoteNotebook.getCtime());
                values.put("preset", remoteNotebook.isPreset());
                values.put("stack", remoteNotebook.getStack());
                values.put("archive", remoteNotebook.isArchive());

                // update user info
                OwnerVo ownerVo = remoteNotebook.getOwner();
                // Owner info is recorded through NetUtils.setOwner and also stored in the owner
                // column. Without an owner object the column is left unset.
                if (ownerVo != null) {
                    long uid = ownerVo.getUID();
                    String username = ownerVo.getDisplayName();
                    NetUtils.setOwner(mContext, uid, username);
                    values.put("owner", uid);
                }

                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(NoteProvider.CONTENT_URI_NOTEBOOKS).withValues(values).build();
                operations.add(operation);
            } else {
                NotebookCursorModel model = localDataSet.get(remoteNotebookId);

                // The update branch writes only fields whose values differ, so an unchanged
                // notebook produces no operation. Archive and owner are not compared here.
                if (!TextUtils.equals(model.title, remoteNotebook.getTitle())) {
                    values.put("title", remoteNotebook.getTitle());
                }

                // A local row without a parsed ACL always gets the server ACL written.
                if (model.acl == null || !model.acl.equals(remoteNotebook.getAcl())) {
                    // For accurate comparing, directly compare with acl object
                    values.put("acl", mGson.toJson(remoteNotebook.getAcl()));
                }

                if (!TextUtils.equals(model.version, remoteNotebook.getVer())) {
                    values.put("version", remoteNotebook.getVer());
                }

                if (model.mtime != remoteNotebook.getMtime()) {
                    values.put("mtime", remoteNotebook.getMtime());
                }

                if (model.ctime != remoteNotebook.getCtime()) {
                    values.put("ctime", remoteNotebook.getCtime());
                }

                if (model.preset != remoteNotebook.isPreset()) {
                    values.put("preset", remoteNotebook.isPreset());
                }

                if (!TextUtils.equals(model.stack, remoteNotebook.getStack())) {
                    values.put("stack", remoteNotebook.getStack());
                }

                if(values.size() > 0) {
                    ContentProviderOperation operation = ContentProviderOperation
                            .newUpdate(NoteProvider.CONTENT_URI_NOTEBOOKS).withValues(values)
                            .withSelection("remote_object_id = ? ",
                                    new String[] {remoteNotebookId}).build();
                    operations.add(operation);
                }

                localDataSet.remove(remoteNotebookId); // remove from local data set
            }

            // Operations are applied in chunks as the list grows. applyBatch logs and swallows
            // failures, so a failed chunk does not stop the chunks after it.
            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // check if there is any dirty data in local data set
        Set<Map.Entry<String, NotebookCursorModel>> entrySet = localDataSet.entrySet();
        for (Map.Entry<String, NotebookCursorModel> entry : entrySet) {
            String remoteNotebookId = entry.getKey();

            // delete dirty data
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(NoteProvider.CONTENT_URI_NOTEBOOKS)
                    .withSelection("remote_object_id = ? ",
                            new String[] {remoteNotebookId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }

        // find default notebook
        long uid = NetUtils.getLinkedUID(mContext);
        // The default notebook is the first local notebook that is flagged preset and owned by the
        // linked UID; if none matches, the stored default stays as it was. This runs after the
        // batches so that newly inserted notebooks are visible.
        String[] projection = new String[]{"object_id"};
        String selection = "preset = ? and owner = ? ";
        String[] selectionArgs = new String[] {"1", Long.toString(uid)};
        cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                    projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                NetUtils.setDefaultNotebookId(mContext, objectId);
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * Asks for smart notebooks with their query field, which parseSmartNotebookList stores as
     * JSON.
     */
    private JsonObject generateSmartListJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Smart");
        object.addProperty("method", "list");
        object.addProperty("version", 1);
        JsonObject field = new JsonObject();
        field.addProperty(SZ_QUERY, true);
        object.add(SZ_FIELD, field);
        return object;
    }

    /**
     * Same insert, update and delete reconciliation as the notebook list, applied to the smart
     * notebook table and matched on remote_object_id.
     */
    private void parseSmartNotebookList(SmartListVo smartListVo) throws IOException {
        // parse params
        if (smartListVo == null) {
            throw new IOException("empty value object");
        }

        SmartListVo.SmartListDataVo data = smartListVo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        // get local smart notebook data
        HashMap<String, SmartCursorModel> localDataSet = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SmartCursorModel model = SmartCursorModel.fromCursor(cursor, mGson);
                    localDataSet.put(model.remoteSmartNotebookId, model);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // check smart notebook list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<SmartVo.SmartDataVo> remoteDataSet = data.getSmarts();
        if (remoteDataSet == null) {
            remoteDataSet = new ArrayList<>();
        }

        for (SmartVo.SmartDataVo remoteSmartNotebook : remoteDataSet) {
            String remoteSmartNotebookId = remoteSmartNotebook.getObjectId();
            boolean existedInLocal = localDataSet.containsKey(remoteSmartNotebookId);
            ContentValues values = new ContentValues();

            if (!existedInLocal) {
                values.put("object_id", remoteSmartNotebookId);
                values.put("remote_object_id", remoteSmartNotebookId);
                values.put("link_id", remoteSmartNotebook.getLinkId());
                values.put("title", remoteSmartNotebook.getTitle());
                values.put("query", mGson.toJson(remoteSmartNotebook.getQuery()));

                // update user info
                OwnerVo ownerVo = remoteSmartNotebook.getOwner();
                if (ownerVo != null) {
                    long uid = ownerVo.getUID();
                    String username = ownerVo.getDisplayName();
                    values.put("owner", uid);
                    NetUtils.setOwner(mContext, uid, username);
                }

                values.put("category", remoteSmartNotebook.getCategory());
                values.put("ctime", remoteSmartNotebook.getCtime());
                values.put("mtime", remoteSmartNotebook.getMtime());
                values.put("perm", remoteSmartNotebook.getPerm());

                AclVo aclVo = remoteSmartNotebook.getAcl();
                values.put("acl", mGson.toJson(aclVo));

                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS).withValues(values).build();
                operations.add(operation);
            } else {
                SmartCursorModel model = localDataSet.get(remoteSmartNotebookId);

                if (!TextUtils.equals(model.linkId, remoteSmartNotebook.getLinkId())) {
                    values.put("link_id", remoteSmartNotebook.getLinkId());
                }

                if (!TextUtils.equals(model.title, remoteSmartNotebook.getTitle())) {
                    values.put("title", remoteSmartNotebook.getTitle());
                }

                // The query is written unconditionally, so every smart notebook that exists
                // locally gets an update operation even when nothing changed.
                values.put("query",
                        mGson.toJson(remoteSmartNotebook.getQuery()));

                if (model.mtime != remoteSmartNotebook.getMtime()) {
                    values.put("mtime", remoteSmartNotebook.getMtime());
                }

                if (model.ctime != remoteSmartNotebook.getCtime()) {
                    values.put("ctime", remoteSmartNotebook.getCtime());
                }

                if (!TextUtils.equals(model.perm, remoteSmartNotebook.getPerm())) {
                    values.put("perm", remoteSmartNotebook.getPerm());
                }

                if (model.aclVo == null || !model.aclVo.equals(remoteSmartNotebook.getAcl())) {
                    // For accurate comparing, directly compare with acl object.
                    values.put("acl",
                            mGson.toJson(remoteSmartNotebook.getAcl()));
                }

                if(values.size() > 0) {
                    ContentProviderOperation operation = ContentProviderOperation
                            .newUpdate(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS)
                            .withValues(values)
                            .withSelection("remote_object_id = ? ",
                                    new String[] {remoteSmartNotebookId}).build();
                    operations.add(operation);
                }

                localDataSet.remove(remoteSmartNotebookId); // remove from local data set
            }

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // check if there is any dirty data in local data set
        Set<Map.Entry<String, SmartCursorModel>> entrySet = localDataSet.entrySet();
        for (Map.Entry<String, SmartCursorModel> entry : entrySet) {
            String remoteSmartNotebookId = entry.getKey();

            // delete dirty data
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS)
                    .withSelection("remote_object_id = ? ",
                            new String[] {remoteSmartNotebookId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }
    }

    /**
     * Requests notes reachable through any smart notebook that the linked user does not own,
     * together with their joined and shared flags. The user's own notes come from the self list
     * instead.
     */
    private JsonObject generateJoinedSmartNoteListJsonObject(long uid) {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Note");
        object.addProperty("method", "list");
        object.addProperty("version", 3);
        object.addProperty(SZ_PERM_FROM, SZ_SMART);
        object.addProperty(SZ_SMART_ID, "*");
        JsonObject field = new JsonObject();
        field.addProperty(SZ_INDIVIDUAL_JOINED, true);
        field.addProperty(SZ_INDIVIDUAL_SHARED, true);
        object.add(SZ_FIELD, field);
        JsonObject filter = new JsonObject();
        filter.addProperty(SZ_NOT_OWNER, uid);
        object.add(SZ_FILTER, filter);
        return object;
    }

    /**
     * Self list request. It includes old_parent_id so parseNoteList can file recycled notes under
     * the notebook they came from.
     */
    private JsonObject generateNoteListJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Note");
        object.addProperty("method", "list");
        object.addProperty("version", 1);
        JsonObject field = new JsonObject();
        field.addProperty(SZ_OLD_PARENT_ID, true);
        field.addProperty(SZ_INDIVIDUAL_JOINED, true);
        field.addProperty(SZ_INDIVIDUAL_SHARED, true);
        object.add(SZ_FIELD, field);
        return object;
    }

    /**
     * Reconciles the notes table with the merged smart and self lists. It returns the notes whose
     * content must be fetched as (local id, source) pairs, where the source is SZ_SMART or
     * SZ_SELF. Existing notes get only ACL, times, flags and parent updated here, and parseNotes
     * writes the rest later.
     */
    private List<Pair<String, String>> parseNoteList(List<Pair<String, NoteListVo>> dataVoList)
            throws IOException {
        // parse params
        if (dataVoList == null) {
            throw new IOException("empty pair list");
        }
        List<Pair<String,String>> updateNoteIdList = new ArrayList<>();

        // get local note data
        HashMap<String, NoteCursorModel> localDataSet = new HashMap<>();
        // Only the columns needed for comparison are read. Local notes are keyed by remote id.
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                    new String[]{"object_id",
                            "remote_object_id",
                            "acl", "perm",
                            "mtime", "ctime",
                            "parent_id", "version",
                            "individual_joined", "individual_shared"},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    NoteCursorModel model = NoteCursorModel.fromCursor(cursor, mGson);
                    localDataSet.put(model.remoteNoteId, model);
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // check note list
        TreeMap<String, Pair<String, NoteVo.NoteDataVo>> remoteDataSet = new TreeMap<>();
        // remoteDataSet, a TreeMap keyed by remote object id, merges both lists: a note in both
        // keeps the later entry, and iteration runs in id order. Null lists, data or note arrays
        // are skipped, so a missing self list leaves its notes out of the map, and the delete pass
        // then removes them locally.
        for (Pair<String, NoteListVo> pair : dataVoList) {
            String idFrom = pair.first;
            NoteListVo vo = pair.second;
            if (vo == null) {
                continue;
            }
            NoteListVo.NotesDataVo data = vo.getData();
            if (data == null) {
                continue;
            }
            List<NoteVo.NoteDataVo> notes = data.getNotes();
            if (notes == null) {
                continue;
            }
            for (NoteVo.NoteDataVo n : notes) {
                remoteDataSet.put(n.getObjectId(), new Pair<> (idFrom, n));
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (Map.Entry<String, Pair<String, NoteVo.NoteDataVo>> entry : remoteDataSet.entrySet()) {
            String remoteNoteId = entry.getKey();

            Pair<String, NoteVo.NoteDataVo> pair = entry.getValue();
            String idFrom = pair.first;
            NoteVo.NoteDataVo remoteNote = pair.second;

            boolean existedInLocal = localDataSet.containsKey(remoteNoteId);
            ContentValues values = new ContentValues();

            // A new note is inserted with the remote id as object_id, given an empty content file
            // by NoteUtils.createNoteIfNotExists, and always queued for a full fetch.
            if (!existedInLocal) {
                String objectId = remoteNote.getObjectId();
                values.put("object_id", objectId);
                values.put("remote_object_id", remoteNoteId);
                values.put("title", remoteNote.getTitle());
                values.put("desc", remoteNote.getBrief());
                values.put("acl", mGson.toJson(remoteNote.getAcl()));
                values.put("perm", remoteNote.getPerm());
                values.put("mtime", remoteNote.getMtime());
                values.put("ctime", remoteNote.getCtime());
                values.put("recycle", remoteNote.isRecycle());
                values.put("individual_joined", remoteNote.isIndividualJoined()? 1:0);
                values.put("individual_shared", remoteNote.isIndividualShared()? 1:0);
                values.put("encrypt", remoteNote.isEncrypt());

                // update user info
                OwnerVo ownerVo = remoteNote.getOwner();
                if (ownerVo != null) {
                    long uid = ownerVo.getUID();
                    String username = ownerVo.getDisplayName();
                    values.put("owner", uid);
                    NetUtils.setOwner(mContext, uid, username);
                }

                // A recycled note is filed under its old parent. The remote parent id is replaced
                // by the local notebook id when Utils.getNotebookId finds one; otherwise the
                // remote id is stored as it is.
                String parentId;
                if (remoteNote.isRecycle()) {
                    parentId = remoteNote.getOldParentId();
                } else {
                    parentId = remoteNote.getParentId();
                }
                String parent_object_id = Utils.getNotebookId(mContext, parentId);
                if (parent_object_id != null) {
                    parentId = parent_object_id;
                }

                values.put("parent_id", parentId);

                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(NoteProvider.CONTENT_URI_NOTES)
                        .withValues(values).build();
                operations.add(operation);

                // init an empty note content
                NoteUtils.createNoteIfNotExists(objectId);

                updateNoteIdList.add(new Pair<>(objectId, idFrom));
            } else {
                NoteCursorModel model = localDataSet.get(remoteNoteId);

                // ACL and perm are updated together, and only when a local ACL was parsed and
                // differs. A row with no parsed ACL keeps its stored ACL here.
                if (model.acl != null && !model.acl.equals(remoteNote.getAcl())) {
                    // For accurate comparing, directly compare with acl object.
                    values.put("acl",
                            mGson.toJson(remoteNote.getAcl()));
                    values.put("perm", remoteNote.getPerm());
                }

                if (model.mtime != remoteNote.getMtime()) {
                    values.put("mtime", remoteNote.getMtime());
                }

                if (model.ctime != remoteNote.getCtime()) {
                    values.put("ctime", remoteNote.getCtime());
                }

                if (model.individual_joined != remoteNote.isIndividualJoined()) {
                    values.put("individual_joined", remoteNote.isIndividualJoined()? 1:0);
                }

                if (model.individual_shared != remoteNote.isIndividualShared()) {
                    values.put("individual_shared", remoteNote.isIndividualShared()? 1:0);
                }

                String parentId;
                if (remoteNote.isRecycle()) {
                    parentId = remoteNote.getOldParentId();
                } else {
                    parentId = remoteNote.getParentId();
                }
                String parent_object_id = Utils.getNotebookId(mContext, parentId);
                // Compares the stored parent with the translated local notebook id. When they
                // differ, the translated id is written, or the raw remote id if there is no
                // translation.
                if (!TextUtils.equals(model.parentId, parent_object_id)) {
                    values.put("parent_id",
                            parent_object_id != null? parent_object_id:parentId);
                }

                if(values.size() > 0) {
                    ContentProviderOperation operation = ContentProviderOperation
                            .newUpdate(NoteProvider.CONTENT_URI_NOTES).withValues(values)
                            .withSelection("remote_object_id = ? ",
                                    new String[] {remoteNote.getObjectId()}).build();
                    operations.add(operation);
                }

                // if it is the first time you link server, we update all notes anyway
                if (mFirstLink || (!TextUtils.equals(model.version, remoteNote.getVer()))) {
                    // Existing notes are queued when their version changed, or all of them on a
                    // first link. model.noteId is the local id, which fetchNote translates back to
                    // a remote id.
                    updateNoteIdList.add(new Pair<>(model.noteId, idFrom));
                }

                localDataSet.remove(remoteNoteId); // remove from local data set
            }

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // check if there is any dirty data in local data set
        Set<Map.Entry<String, NoteCursorModel>> entrySet = localDataSet.entrySet();
        // Local notes not found in either list are deleted by remote id. This method removes only
        // the rows, not the content files.
        for (Map.Entry<String, NoteCursorModel> entry : entrySet) {
            String remoteNoteId = entry.getKey();

            // delete dirty data
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(NoteProvider.CONTENT_URI_NOTES)
                    .withSelection("remote_object_id = ? ",
                            new String[] {remoteNoteId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }

        return updateNoteIdList;
    }

    private JsonObject generateTagListJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Tag");
        object.addProperty("method", "list");
        object.addProperty("version", 1);
        return object;
    }

    /**
     * Requests tags reached through smart notebooks whose owner is not the linked user, using the
     * same not_owner filter as the joined note list.
     */
    private JsonObject generateJoinedTagListJsonObject(long uid) {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Tag");
        object.addProperty("method", "list");
        object.addProperty("version", 2);
        object.addProperty(SZ_PERM_FROM, SZ_SMART);
        JsonObject filter = new JsonObject();
        filter.addProperty(SZ_NOT_OWNER, uid);
        object.add(SZ_FILTER, filter);
        return object;
    }

    /**
     * Reconciles either the owner's tag table or the joined tag table with the server list. Every
     * listed tag produces an insert or a full update, and local tags that are not listed are
     * deleted.
     */
    private void parseTagList(TagListVo vo, boolean isJoined) throws IOException {
        // parse params
        if (vo == null) {
            throw new IOException("empty value object");
        }

        TagListVo.TagsDataVo data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        // Own and joined tags sit behind different URIs, so each pass compares against and deletes
        // from only its own table.
        Uri baseUri;
        if (isJoined) {
            baseUri = NoteProvider.CONTENT_URI_JOINED_TAGS;
        } else {
            baseUri = NoteProvider.CONTENT_URI_TAGS;
        }

        // get local tag ids
        Set<String> localTagIds = new TreeSet<>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(baseUri, new String[]{"tag_id"},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    localTagIds.add(cursor.getString(cursor.getColumnIndex("tag_id")));
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // check tag list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<TagListVo.TagVo> tagList = data.getTags();
        if (tagList == null) {
            tagList = new ArrayList<>();
        }

        for (TagListVo.TagVo remoteTag : tagList) {
            ContentValues values = new ContentValues();

            String remoteTagId = remoteTag.getTagId();
            values.put("tag_id", remoteTag.getTagId());
            values.put("title", remoteTag.getTitle());
            values.put("category", remoteTag.getCategory());
            List<String> remoteItems = remoteTag.getItems();
            // Items go through Gson into a plain string list, and each remote note id is then
            // translated to its local id; ids without a local note are dropped. For example, items
            // [r1, r2] where only r1 maps to l1 become ["l1"]. When the server sends no items the
            // column is not written, so an updated row keeps its previous items.
            if (remoteItems != null && remoteItems.size() > 0) {
                String remoteItemsString = mGson.toJson(remoteItems);
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                ArrayList<String> remoteItemlist =  mGson.fromJson(remoteItemsString, type);
                List<String> items = new ArrayList<>();
                for (String remoteNoteId:remoteItemlist) {
                    String localNoteId = Utils.getNoteId(mContext, remoteNoteId);
                    if (!TextUtils.isEmpty(localNoteId)) {
                        items.add(localNoteId);
                    }
                }
                values.put("items", mGson.toJson(items));
            }

            // An existing tag is updated with all fields, whether or not they changed.
            if (!localTagIds.contains(remoteTagId)) {
                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(baseUri).withValues(values).build();
                operations.add(operation);
            } else {
                ContentProviderOperation operation = ContentProviderOperation
                        .newUpdate(baseUri).withValues(values)
                        .withSelection("tag_id = ? ",
                                new String[] {remoteTagId}).build();
                operations.add(operation);

                localTagIds.remove(remoteTagId); // remove from local set
            }

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // check if there is any dirty data in local data set
        for (String remoteTagId : localTagIds) {
            // A delete addresses the tag by id in the URI path, encoded with Uri.encode, whereas
            // inserts and updates use the base URI and a selection.
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(Uri.parse(baseUri + "/" + Uri.encode(remoteTagId))).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }
    }

    private JsonObject generateShortcutListJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Shortcut");
        object.addProperty("method", "list");
        object.addProperty("version", 1);
        return object;
    }

    /**
     * Reconciles the shortcuts table with the server list, with local shortcuts identified by
     * ref_object_id. Each listed shortcut either inserts a row or removes its id from the local
     * set, and ids left in the set are deleted at the end.
     */
    private void parseShortcutList(ShortcutListVo vo) throws IOException {
        // parse params
        if (vo == null) {
            throw new IOException("empty value object");
        }

        ShortcutListVo.ShortcutsDataVo data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        // get local shortcut ref_object_id list
        Set<String> localRefObjectIds = new TreeSet<>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_SHORTCUTS,
                    new String[]{"ref_object_id"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    localRefObjectIds.add(cursor.getString(cursor.getColumnIndex(
                            "ref_object_id")));
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // check shortcut list
        List<ShortcutListVo.ShortcutVo> shortcuts = data.getShortcuts();
        if (shortcuts == null) {
            shortcuts = new ArrayList<>();
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ShortcutListVo.ShortcutVo remoteShortcut : shortcuts) {
            // ShortcutDao.Category.fromType maps the server category. NOTEBOOK, SMART and NOTE
            // shortcuts are inserted only when the referenced object has a local row, while TAG
            // and STACK shortcuts are compared by their id directly.
            String refObjectId = remoteShortcut.getId();
            ShortcutDao.Category category =
                    ShortcutDao.Category.fromType(remoteShortcut.getCategory());
            switch (category) {
                case NOTEBOOK:
                    // find ref_object_id from notebook table first
                    cursor = null;
                    try {
                        cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                                new String[]{"object_id"},
                                "remote_object_id = ? ",
                                new String[] {refObjectId}, null);
                        // The lookup returns the local object_id, and that id is what the local
                        // set is tested and trimmed against; the inserted row stores the id from
                        // the server. If no local notebook matches, the shortcut is neither
                        // inserted nor removed from the set.
                        if (cursor != null && cursor.moveToFirst()) {
                            String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                            if (!localRefObjectIds.contains(objectId)) {
                                ContentProviderOperation operation = ContentProviderOperation
                                        .newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                        .withValue("ref_object_id", remoteShortcut.getId())
                                        .withValue("category", category.toString())
                                        .build();
                                operations.add(operation);
                            } else {
                                localRefObjectIds.remove(objectId); // remove from local set
                            }
                        }
                    } finally {
                        IOUtils.closeSilently(cursor);
                    }
                    break;
                case SMART:
                    // find ref_object_id from smart table first
                    cursor = null;
                    try {
                        cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_SMART_NOTEBOOKS,
                                new String[]{"object_id"},
                                "remote_object_id = ? ",
                                new String[] {refObjectId}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                            if (!localRefObjectIds.contains(objectId)) {
                                ContentProviderOperation operation = ContentProviderOperation
                                        .newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                        .withValue("ref_object_id", remoteShortcut.getId())
                                        .withValue("category", category.toString())
                                        .build();
                                operations.add(operation);
                            } else {
                                localRefObjectIds.remove(objectId); // remove from local set
                            }
                        }
                    } finally {
                        IOUtils.closeSilently(cursor);
                    }
                    // falls through to the note lookup
                case NOTE:
                    // find ref_object_id from note table first
                    cursor = null;
                    try {
                        cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_NOTES,
                                new String[]{"object_id"},
                                "remote_object_id = ? ",
                                new String[] {refObjectId}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                            if (!localRefObjectIds.contains(objectId)) {
                                ContentProviderOperation operation = ContentProviderOperation
                                        .newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                        .withValue("ref_object_id", remoteShortcut.getId())
                                        .withValue("category", category.toString())
                                        .build();
                                operations.add(operation);
                            } else {
                                localRefObjectIds.remove(objectId); // remove from local set
                            }
                        }
                    } finally {
                        IOUtils.closeSilently(cursor);
                    }
                    break;
                case TAG:
                    if (!localRefObjectIds.contains(refObjectId)) {
                        ContentProviderOperation operation = ContentProviderOperation
                                .newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                .withValue("ref_object_id", remoteShortcut.getId())
                                .withValue("category", category.toString())
                                .build();
                        operations.add(operation);
                    } else {
                        localRefObjectIds.remove(refObjectId); // remove from local set
                    }
                    break;
                case STACK:
                    // Stack shortcuts are the only kind stored with a title.
                    if (!localRefObjectIds.contains(refObjectId)) {
                        ContentProviderOperation operation = ContentProviderOperation
                                .newInsert(NoteProvider.CONTENT_URI_SHORTCUTS)
                                .withValue("ref_object_id", remoteShortcut.getId())
                                .withValue("category", category.toString())
                                .withValue("title", remoteShortcut.getTitle())
                                .build();
                        operations.add(operation);
                    } else {
                        localRefObjectIds.remove(refObjectId); // remove from local set
                    }
                    break;
            }

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // if there is any dirty data in local ref_object_id list, we should delete them
        for (String refObjectId : localRefObjectIds) {
            // delete dirty data
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(NoteProvider.CONTENT_URI_SHORTCUTS)
                    .withSelection("ref_object_id = ? ",
                            new String[] {refObjectId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }
    }

    private JsonObject generateTodoListJsonObject() {
        int version = 1;
        if (NetUtils.supportApi(mContext, "SYNO.NoteStation.Todo", 2)) {
            version = 2;
        }

        JsonObject object = new JsonObject();
        object.addProperty("api", "SYNO.NoteStation.Todo");
        object.addProperty("method", "list");
        object.addProperty("version", version);

        if (version >= 2) {
            JsonObject filter = new JsonObject();
            filter.addProperty(SZ_PARENT_ID, "*");
            object.add(SZ_FILTER, filter);
        }

        return object;
    }

    private void parseTodoList(TodoListVo vo) throws IOException {
        // parse params
        if (vo == null) {
            throw new IOException("empty value object");
        }

        TodoListVo.TodoListDataVo data = vo.getData();
        if (data == null) {
            throw new IOException("empty data value object");
        }

        ContentResolver resolver = mContext.getContentResolver();

        // check todo list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<TodoVo.TodoDataVo> remoteDataSet = data.getTodos();
        if (remoteDataSet == null) {
            remoteDataSet = new ArrayList<>();
        }
        List<TodoVo.TodoDataVo> subTodoVoList = new ArrayList<>();

        // parse parent todo data first
        Map<String, String> localObjectIdsMap = new HashMap<>();
        Map<String, String> localSubObjectIdsMap = new HashMap<>();
        Map<String, String> localParentObjectIds = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(TodoProvider.CONTENT_URI_TODOS,
                    new String[]{"object_id",
                            "remote_object_id",
                            "parent_id",
                            "remote_parent_id"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String objectId = cursor.getString(
                            cursor.getColumnIndex("object_id"));
                    String remoteObjectId = cursor.getString(
                            cursor.getColumnIndex("remote_object_id"));
                    String parentId = cursor.getString(
                            cursor.getColumnIndex("parent_id"));
                    String remoteParentId = cursor.getString(
                            cursor.getColumnIndex("remote_parent_id"));

                    // Rows that were never synced have no remote id. They are skipped, and this
                    // method therefore never deletes them.
                    if (TextUtils.isEmpty(remoteObjectId)) {
                        continue;
                    }

                    if (TextUtils.isEmpty(remoteParentId)) {
                        // parent todo data
                        localObjectIdsMap.put(remoteObjectId, objectId);
                    } else {
                        // sub todo data
                        localSubObjectIdsMap.put(remoteObjectId, objectId);
                        localParentObjectIds.put(remoteParentId, parentId);
                    }
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        Set<Triple<String, Long, Long>> reminderSettings = new TreeSet<>();
        for (TodoVo.TodoDataVo remoteTodo : remoteDataSet) {
            String parentId = remoteTodo.getParentId();
            if (!TextUtils.isEmpty(parentId)) { // is sub todo data
                subTodoVoList.add(remoteTodo);
                continue;
            }

            String remoteObjectId = remoteTodo.getObjectId();
            boolean existedInLocal = localObjectIdsMap.containsKey(remoteObjectId);

            ContentValues values = new ContentValues();
            String localObjectId;

            // check todo data
            values.put("remote_object_id", remoteObjectId);
            values.put("title", remoteTodo.getTitle());
            values.put("done", remoteTodo.isDone());
            long dueDateTs = remoteTodo.getDueDate();
            values.put("due_date", dueDateTs);
            values.put("priority", remoteTodo.getPriority());
            long reminderOffset = remoteTodo.getReminderOffset();
            values.put("reminder_offset", reminderOffset);

            // A linked note id is translated to the local note id. Notes reconciled earlier in the
            // same pull can already be found.
            String noteObjectId = remoteTodo.getNoteId();
            if (!TextUtils.isEmpty(noteObjectId)) {
                noteObjectId = Utils.getNoteId(mContext, noteObjectId);
                values.put("note_id", noteObjectId);
            }

            values.put("comment", remoteTodo.getComment());
            values.put("star", remoteTodo.isStar());

            if (!existedInLocal) {
                // insert single new todo data
                localObjectId = remoteObjectId;
                values.put("object_id", localObjectId);
                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(TodoProvider.CONTENT_URI_TODOS)
                        .withValues(values).build();
                operations.add(operation);
            } else {
                // update
                localObjectId = localObjectIdsMap.get(remoteObjectId);
                ContentProviderOperation operation = ContentProviderOperation
                        .newUpdate(TodoProvider.CONTENT_URI_TODOS).withValues(values)
                        .withSelection("remote_object_id = ? ",
                                new String[]{remoteObjectId}).build();
                operations.add(operation);
                localObjectIdsMap.remove(remoteObjectId); // remove from local set
            }

            // Reminder targets are collected here and applied only after the batch below, once the
            // rows exist. Each triple holds the local id, due date and reminder offset.
            reminderSettings.add(new Triple<>(localObjectId, dueDateTs, reminderOffset));

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.tododb", operations);
                operations.clear();
            }
        }

        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.tododb", operations);
            operations.clear();
        }

        for (Triple<String, Long, Long> triple: reminderSettings) {
            String objectId = triple.getLeft();
            long dueDate = triple.getMiddle();
            long reminderOffset = triple.getRight();
            Utils.updateTodoReminderNotification(mContext, objectId, dueDate, reminderOffset);
        }

        // check if there is any dirty data in local object ids map
        Set<Map.Entry<String, String>> entrySet = localObjectIdsMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String remoteObjectId = entry.getKey();
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(TodoProvider.CONTENT_URI_TODOS)
                    .withSelection("remote_object_id = ? ",
                            new String[] {remoteObjectId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.tododb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.tododb", operations);
            operations.clear();
        }

        // remove reminders
        for (Map.Entry<String, String> entry : entrySet) {
            String objectId = entry.getValue();
            Utils.cancelTodoReminderNotification(mContext, objectId);
        }

        // parse sub todo data
        for (TodoVo.TodoDataVo remoteSubTodo : subTodoVoList) {
            String remoteObjectId = remoteSubTodo.getObjectId();
            boolean existedInLocal = localSubObjectIdsMap.containsKey(remoteObjectId);

            ContentValues values = new ContentValues();

            // check todo data
            values.put("remote_object_id", remoteObjectId);
            values.put("title", remoteSubTodo.getTitle());
            values.put("done", remoteSubTodo.isDone());
            String parentObjectId = remoteSubTodo.getParentId();
            values.put("remote_parent_id", parentObjectId);

            if (!existedInLocal) {
                // insert single new todo data
                String localObjectId = remoteObjectId;
                values.put("object_id", localObjectId);
                values.put("parent_id", parentObjectId);
                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(TodoProvider.CONTENT_URI_TODOS)
                        .withValues(values).build();
                operations.add(operation);
            } else {
                // update
                String localObjectId = localParentObjectIds.get(parentObjectId);
                values.put("parent_id", localObjectId);
                ContentProviderOperation operation = ContentProviderOperation
                        .newUpdate(TodoProvider.CONTENT_URI_TODOS).withValues(values)
                        .withSelection("remote_object_id = ? ",
                                new String[]{remoteObjectId}).build();
                operations.add(operation);
                localSubObjectIdsMap.remove(remoteObjectId); // remove from local set
            }

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.tododb", operations);
                operations.clear();
            }
        }

        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.tododb", operations);
            operations.clear();
        }

        // check if there is any dirty data in local sub object ids map
        entrySet = localSubObjectIdsMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String remoteObjectId = entry.getKey();
            ContentProviderOperation operation = ContentProviderOperation
                    .newDelete(TodoProvider.CONTENT_URI_TODOS)
                    .withSelection("remote_object_id = ? ",
                            new String[] {remoteObjectId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.tododb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.tododb", operations);
        }
    }

    /**
     * Fetches the full data of one note from its local id and returns null when the note has no
     * remote id. Notes from the joined smart list use note API version 3 with perm_from smart and
     * any smart id, and the rest use version 1. A null response or an error code throws.
     */
    private NoteVo fetchNote(String objectId, String perm_from) throws IOException {
        String remoteObjectId = Utils.getRemoteNoteId(mContext, objectId);
        if (TextUtils.isEmpty(remoteObjectId)) {
            return null;
        }

        ApiNSNote api = new ApiNSNote(mContext);
        int version = SZ_SMART.equalsIgnoreCase(perm_from)? 3:1;
        api.setApiName("SYNO.NoteStation.Note").setApiMethod(ApiNSNote.Method.GET).setApiVersion(version);
        // The remote id is passed as a JSON string through Gson, so it goes out quoted.
        api.putParam(SZ_OBJECT_ID, mGson.toJson(remoteObjectId));
        if (SZ_SMART.equalsIgnoreCase(perm_from)) {
            api.putParam(SZ_PERM_FROM, perm_from);
            api.putParam(SZ_SMART_ID, "*");
        }
        NoteVo vo = api.call(NoteVo.class);

        if (vo == null) {
            throw new IOException("empty value object");
        }

        BasicVo.ErrorCodeVo errorCodeVo = vo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }

        return vo;
    }

    /**
     * Writes each fetched note: the body to the content store, then metadata to the notes row
     * matched by local object_id, then the thumbnail, the search index and the attachment rows.
     * Entries without a value or data are skipped.
     */
    private void parseNotes(HashMap<String, NoteVo> objectIdsMap) throws IOException {
        if (objectIdsMap == null) {
            throw new IOException("empty notes map");
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (Map.Entry<String, NoteVo> entry : objectIdsMap.entrySet()) {
            String objectId = entry.getKey();
            NoteVo value = entry.getValue();

            if (value == null) {
                continue;
            }

            NoteVo.NoteDataVo noteData = value.getData();
            if (noteData == null) {
                continue;
            }

            // update note content
            NoteUtils.setContent(objectId, noteData.getContent());

            ContentValues values = new ContentValues();
            values.put("title", noteData.getTitle());
            values.put("desc", noteData.getBrief());
            values.put("tags", mGson.toJson(noteData.getTags()));
            values.put("version", noteData.getVer());
            values.put("source_url", noteData.getSourceURL());
            values.put("encrypt", noteData.isEncrypt());
            values.put("recycle", noteData.isRecycle());
            values.put("individual_joined", noteData.isIndividualJoined()? 1:0);
            values.put("individual_shared", noteData.isIndividualShared()? 1:0);
            values.put("latitude", noteData.getLatitude());
            values.put("longitude", noteData.getLongitude());
            values.put("location", noteData.getLocation());

            // The row's stored thumb is compared with the server thumb; on a change the new thumb
            // JSON is saved and the cached thumb file deleted. The search index is refreshed only
            // when the local row exists, after setContent, so handleFullTextSearch reads the new
            // body.
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + objectId);
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(uri,
                        new String[]{"thumb"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String thumbJson = cursor.getString(
                            cursor.getColumnIndex("thumb"));
                    ThumbVo localThumb = mGson.fromJson(thumbJson, ThumbVo.class);
                    ThumbVo remoteThumb = noteData.getThumb();
                    if (!ThumbVo.equals(localThumb, remoteThumb)) {
                        values.put("thumb", mGson.toJson(remoteThumb));
                        NoteUtils.deleteThumb(objectId);
                    }

                    // update full text search
                    handleFullTextSearch(objectId, noteData.getTitle(), noteData.isRecycle(),
                            noteData.isEncrypt(), noteData.getTags());
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }

            // parse attachments
            parseAttachments(objectId, noteData.getAttachment());

            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(NoteProvider.CONTENT_URI_NOTES).withValues(values)
                    .withSelection("object_id = ?",
                            new String[]{objectId}).build();
            operations.add(operation);

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }
    }

    /**
     * Reconciles the file rows of one note with the server's attachment map, keyed by remote file
     * id. Local rows without a remote file id are left alone. Matched entries are removed from the
     * given map itself, and whatever remains is inserted as new.
     */
    private void parseAttachments(String parentId, HashMap<String, AttachmentVo> remoteAttachments) {
        if (TextUtils.isEmpty(parentId)) {
            return;
        }
        // check attachment list
        HashMap<String, AttachmentVo> modifiedAttach = remoteAttachments == null ? new HashMap<>() : remoteAttachments;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        String selection = "parent_id = ? ";
        String[] selectionArgs = new String[] {parentId};
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NoteProvider.CONTENT_URI_FILES, null, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String fileId = cursor.getString(cursor.getColumnIndex("remote_file_id"));
                    String oldPath = cursor.getString(cursor.getColumnIndex("path"));
                    if (TextUtils.isEmpty(fileId)) { continue; }
                    // An attachment the server no longer lists loses its local file through
                    // NoteUtils.delete as well as its row. The file is deleted at once, while the
                    // row delete waits for the batch.
                    if (!modifiedAttach.containsKey(fileId)) {
                        NoteUtils.delete(oldPath);
                        operations.add(ContentProviderOperation.newDelete(NoteProvider.CONTENT_URI_FILES)
                                .withSelection("remote_file_id = ? and parent_id = ? ", new String[] {fileId, parentId}).build());
                    } else {
                        AttachmentVo vo = modifiedAttach.get(fileId);
                        if (vo != null) {
                            ContentValues values = new ContentValues();
                            values.put("md5", vo.getMD5());
                            values.put("filename", vo.getName());
                            values.put("size", vo.getSize());
                            values.put("type", vo.getType());
                            values.put("width", vo.getWidth());
                            values.put("height", vo.getHeight());
                            values.put("ctime", vo.getCtime());
                            values.put("ref", vo.getRef());
                            values.put("convert", vo.isConvert());
                            values.put("rotate", vo.isRotate());
                            values.put("source", vo.getSource());
                            operations.add(ContentProviderOperation.newUpdate(NoteProvider.CONTENT_URI_FILES)
                                    .withValues(values)
                                    .withSelection("remote_file_id = ? and parent_id = ? ", new String[] {fileId, parentId}).build());
                        }
                        modifiedAttach.remove(fileId);
                    }
                    if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                        applyBatch("com.zalvono.dsnote.notedb", operations);
                        operations.clear();
                    }
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // Remaining entries are new attachments. They are inserted with the remote id as file_id
        // and without a path; this method downloads no file.
        for (Map.Entry<String, AttachmentVo> entry : modifiedAttach.entrySet()) {
            String fileId = entry.getKey();
            AttachmentVo vo = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("file_id", fileId);
            values.put("remote_file_id", fileId); // same to file_id
            values.put("md5", vo.getMD5());
            values.put("filename", vo.getName());
            values.put("size", vo.getSize());
            values.put("type", vo.getType());
            values.put("width", vo.getWidth());
            values.put("height", vo.getHeight());
            values.put("ctime", vo.getCtime());
            values.put("ref", vo.getRef());
            values.put("convert", vo.isConvert());
            values.put("rotate", vo.isRotate());
            values.put("source", vo.getSource());
            values.put("parent_id", parentId);
            operations.add(ContentProviderOperation.newInsert(NoteProvider.CONTENT_URI_FILES).withValues(values).build());

            if (operations.size() > MAX_CONTENT_PROVIDER_OPERATION_SIZE) {
                applyBatch("com.zalvono.dsnote.notedb", operations);
                operations.clear();
            }
        }

        // apply remaining operations
        if(operations.size() > 0) {
            applyBatch("com.zalvono.dsnote.notedb", operations);
        }
    }

    /**
     * Maintains the search row of one note. A recycled note loses its row. Other notes get
     * search_keys built from tags, title and, unless encrypted, the visible text of the content,
     * each part run through Utils.parseToken and prefixed with a space. For example, tags [a, b],
     * title T and encrypted content give " " + parseToken("a b") + " " + parseToken("T").
     */
    private void handleFullTextSearch(String objectId, String title, boolean recycle,
                                      boolean isEncrypt, List<String> tags) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.parse(SearchProvider.CONTENT_URI_SEARCHES + "/" + objectId);

        if (recycle) {
            resolver.delete(uri, null, null);
        } else {
            String tagString = "";
            String titleString = "";
            String htmlString = "";
            String textString = "";
            if (tags != null) {
                tagString = " " + Utils.parseToken(TextUtils.join(" ", tags));
            }
            if (!TextUtils.isEmpty(title)) {
                titleString = " " + Utils.parseToken(title);
            }

            if (!isEncrypt) {
                String content = NoteUtils.getContent(objectId);
                if (!TextUtils.isEmpty(content)) {
                    // Script and style elements and elements with class hidden are removed before
                    // the text is taken, so their contents are not indexed.
                    Document doc = Jsoup.parse(content);
                    if (doc != null) {
                        doc.select("script, style, .hidden").remove();
                        htmlString = " " + Utils.parseToken(doc.text());
                    }
                }
            }

            textString = tagString + titleString + htmlString;
            ContentValues values = new ContentValues();
            values.put("ref_object_id", objectId);
            values.put("search_keys", textString);

            // Updates first and inserts only when no row was updated. The row is therefore created
            // on the first indexing and replaced afterwards.
            int updatedCount = resolver.update(uri, values, null, null);
            if (updatedCount < 1) {
                resolver.insert(SearchProvider.CONTENT_URI_SEARCHES, values);
            }
        }
    }

    /**
     * Applies operations to the given provider authority. OperationApplicationException and
     * RemoteException are logged and not rethrown, so callers carry on and clear their list even
     * when a batch failed.
     */
    private void applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
        try {
            mContext.getContentResolver().applyBatch(authority, operations);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "applyBatch OperationApplicationException: ", e);
        } catch (RemoteException e) {
            Log.e(TAG, "applyBatch RemoteException: ", e);
        }
    }

    /**
     * Queues attachments for text extraction and pulls the extracted text. The first run, gated by
     * attachment_search in its own preferences file (default true), queues every file row that has
     * a local path at status 101 and then clears the flag. Every run then asks the server for the
     * text of each queued attachment not yet at status 100.
     */
    private void handleAttachmentSearch() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("pref_attachment", Context.MODE_PRIVATE);
        boolean isAttachmentSearch = sharedPreferences.getBoolean("attachment_search", true);
        if (isAttachmentSearch) {
            String needConvertFilesProjection[] = new String[]{
                    "file_id",
                    "parent_id",
                    "md5",
                    "filename",
            };
            String selection = "path is not null";

            try {
                cursor = resolver.query(NoteProvider.CONTENT_URI_FILES, needConvertFilesProjection,
                        selection, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
                        String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                        String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                        String filename = cursor.getString(cursor.getColumnIndex("filename"));

                        ContentValues values = new ContentValues();
                        values.put("parent_id", parentId);
                        values.put("file_id", fileId);
                        values.put("filename", filename);
                        values.put("md5", md5);
                        values.put("ctime", System.currentTimeMillis() / 1000);
                        // waiting for text extraction
                        values.put("status", 101);
                        resolver.insert(SearchProvider.CONTENT_URI_ATTACHES, values);
                    }
                }
            } finally {
                IOUtils.closeSilently(cursor);
            }
            sharedPreferences.edit().putBoolean("attachment_search", false).apply();
        }

        try {
            // Rows at any status other than 100 are polled, so rows still at 101, or at whatever
            // other status the server returned, are asked about again on every pull. Rows whose
            // file_id is thumb are excluded.
            String selection = "status != ? and file_id != ?";
            String[] selectionArgs = new String[]{Integer.toString(100), "thumb"};
            cursor = resolver.query(SearchProvider.CONTENT_URI_ATTACHES, null, selection, selectionArgs, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
                    String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
                    try {
                        // A failure for one attachment is logged and the loop moves on. The row
                        // keeps its status and is polled again on the next pull.
                        AttachTextVo attachTextVo = fetchNSAttachmentText(parentId, fileId);
                        parseAttachmentText(parentId, fileId, attachTextVo);
                    } catch (IOException e) {
                        Log.e(TAG, "fetch attachment text failed: ", e);
                    }
                }
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * Requests the extracted text of one attachment with note API version 4. The note id and the
     * file id are both translated to remote ids and sent as JSON strings.
     */
    private AttachTextVo fetchNSAttachmentText(String parentId, String attachId) throws IOException {
        ApiNSNote api = new ApiNSNote(mContext);
        api.setApiName("SYNO.NoteStation.Note")
                .setApiMethod(ApiNSNote.Method.GET_ATTACHMENT_TEXT)
                .setApiVersion(4);
        String remoteObjectId = Utils.getRemoteNoteId(mContext, parentId);
        api.putParam(SZ_OBJECT_ID, mGson.toJson(remoteObjectId));
        String remoteFileId = Utils.getRemoteFileId(mContext, attachId, parentId);
        api.putParam(SZ_FILE_ID, mGson.toJson(remoteFileId));
        AttachTextVo vo = api.call(AttachTextVo.class);
        VoUtils.assertNotError(vo);
        return vo;
    }

    /**
     * Stores the server's extraction status for one attachment row, matched by file id in the URI
     * and by parent note id. search_keys are written only when the status is 100, and a response
     * without data changes nothing.
     */
    private void parseAttachmentText(String parentId, String fileId, AttachTextVo vo) {
        AttachTextVo.AttachTextDataVo dataVo = vo.getData();
        if (dataVo == null) { return; }
        ContentValues values = new ContentValues();
        values.put("status", dataVo.getStatus());
        // 100: text extraction done
        if (dataVo.getStatus() == 100) {
            String tokens = Utils.parseToken(dataVo.getText());
            values.put("search_keys", tokens);
        }

        Uri uri = Uri.parse(SearchProvider.CONTENT_URI_ATTACHES + "/" + fileId);
        String selection = "parent_id = ? ";
        String[] selectionArgs = new String[] {parentId};
        mContext.getContentResolver().update(uri, values, selection, selectionArgs);
    }
}
