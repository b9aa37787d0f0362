/*
 * Stores a note's latitude, longitude and location text in the provider. It then queues a
 * NOTE_EDIT push to SyncService carrying the same three values. The returned Result always wraps
 * null, since the loader has no value to report.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;

public class SetNoteGPSLoader extends AsyncTaskLoader<Result<Void>> {
    private final String mNoteId;
    private final double mLatitude;
    private final double mLongitude;
    private final String mLocation;
    public SetNoteGPSLoader(Context context, String noteId, double latitude, double longitude, String location){
        super(context);
        mNoteId = noteId;
        mLatitude = latitude;
        mLongitude = longitude;
        mLocation = location;
    }

    @Override
    public Result<Void> loadInBackground() {
        ContentValues values = new ContentValues();
        values.put("latitude", mLatitude);
        values.put("longitude", mLongitude);
        values.put("location", mLocation);
        // The update count is discarded, so the push below is queued even when no note row
        // matched.
        Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + mNoteId);
        getContext().getContentResolver().update(uri, values, null, null);

        Intent intent = new Intent(getContext(), SyncService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", SyncService.Action.PUSH);
        bundle.putSerializable("push", RequestEnum.NOTE_EDIT);
        bundle.putSerializable("source", mNoteId);
        Gson gson = new Gson();
        SetNoteOperation.Data.Builder builder = new SetNoteOperation.Data.Builder();
        // When the note has a password, the payload is marked encrypted and carries that password
        // alongside the coordinates. A null or empty password leaves both fields unset.
        String password = NetUtils.getNotePassword(getContext(), mNoteId);
        if(!TextUtils.isEmpty(password)){
            builder.setEncrypt(true);
            builder.setPassword(password);
        }
        builder.setLatitude(mLatitude);
        builder.setLongitude(mLongitude);
        builder.setLocation(mLocation);
        bundle.putString("data", gson.toJson(builder.create()));
        intent.putExtras(bundle);
        ServiceHelper.startService(getContext(), intent);
        // The cast selects the Result(T) constructor. A bare null would match both Result(Void)
        // and Result(Exception), and the call would not compile.
        return new Result<>((Void)null);
    }
}
