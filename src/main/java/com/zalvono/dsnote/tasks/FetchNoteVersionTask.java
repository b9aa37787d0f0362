/*
 * Lists a note's saved versions from the server and groups them by the day they were modified, for
 * a history list. doNetworkAction fetches the list through fetchVersionList, which throws on a
 * missing response or an error code. parseVersionList then turns each version into a History and
 * files it under its date string in mAll. Groups keep the order in which their dates first appear.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.dsnote.adapters.HistoryListAdapter.History;
import com.zalvono.dsnote.net.ApiNSNoteVersion;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.VersionListVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchNoteVersionTask extends NetworkTask<Void, Void, List<Pair<String, List<History>>>> {
    private static final String SZ_OBJECT_ID = "object_id";
    private static final String SZ_FILTER = "filter";
    private static final String SZ_LISTABLE = "listable";

    private final Context mContext;
    private String mNoteId;
    /**
     * Accumulates groups across parseVersionList calls and is never cleared, so parsing twice on
     * one task appends to the earlier result.
     */
    private final List<Pair<String, List<History>>> mAll;

    public FetchNoteVersionTask(Context context) {
        mContext = context;
        mAll = new ArrayList<>();
    }

    public FetchNoteVersionTask setNoteId(String noteId) {
        mNoteId = noteId;
        return this;
    }

    @Override
    protected List<Pair<String, List<History>>> doNetworkAction() throws IOException {
        VersionListVo versionListVo = fetchVersionList();

        return parseVersionList(versionListVo);
    }

    private VersionListVo fetchVersionList() throws IOException {
        ApiNSNoteVersion api = new ApiNSNoteVersion(mContext);
        api.setApiName("SYNO.NoteStation.Note.Version")
                .setApiMethod(ApiNSNoteVersion.Method.LIST)
                .setApiVersion(1);

        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        // filter is sent as {"listable":true}, alongside the remote note id, both as Gson JSON
        // text.
        jsonObject.addProperty(SZ_LISTABLE, true);

        api.putParam(SZ_FILTER, gson.toJson(jsonObject));
        api.putParam(SZ_OBJECT_ID, gson.toJson(Utils.getRemoteNoteId(mContext, mNoteId)));

        VersionListVo res = api.call(VersionListVo.class);
        if (res == null) {
            throw new IOException("empty value object");
        }
        // check error code
        BasicVo.ErrorCodeVo error = res.getError();
        if (error != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(error.getCode());
        }

        return res;
    }

    private List<Pair<String, List<History>>> parseVersionList(VersionListVo res) {
        // Returns null when the response or its data is missing, but returns the possibly empty
        // mAll when the data has no version list.
        if (res == null) return null;

        VersionListVo.VersionsDataVo data = res.getData();
        if (data == null) return null;

        List<VersionListVo.VersionVo> versions = data.getVersions();
        if (versions == null) return mAll;

        for (VersionListVo.VersionVo version : versions) {
            long mtime = version.getMtime();
            // The server time is treated as seconds and scaled to milliseconds for DateUtils,
            // while the History below keeps the unscaled value.
            mtime *= 1000L;
            String date = DateUtils.getDateString(mContext, mtime);

            History h = new History();
            h.setUsername(version.getAuthor());
            h.setMtime(version.getMtime());
            h.setDevice(version.getCommitMsg().getDevice());
            h.setVersion(version.getVersion());

            boolean found = false;
            // A linear search looks for a group with the same date string; for example, versions
            // on days D1, D2 and D1 give [(D1,[v1,v3]), (D2,[v2])].
            for (int i = 0; i < mAll.size(); i++) {
                Pair<String, List<History>> item = mAll.get(i);
                if (item.first.equals(date)) {
                    List<History> histories = item.second;
                    histories.add(h);
                    mAll.set(i, new Pair(date, histories));
                    found = true;
                    break;
                }
            }

            if (!found) {
                List<History> item = new ArrayList<>();
                item.add(h);
                // A date not yet seen starts a new group at the end of the list.
                mAll.add(new Pair(date, item));
            }
        }

        return mAll;
    }
}
