/*
 * Fetches server info, using API version 2 when NetUtils reports it as supported and version 1
 * otherwise. The version check runs on each call, and only the data part is returned, after
 * VoUtils.assertNotError has checked the response.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

public class FetchNsInfoTask extends NetworkTask<Void, Void, NsInfoVo.NsInfoDataVo> {

    private final Context mContext;

    public FetchNsInfoTask(Context context) {
        mContext = context;
    }

    @Override
    protected NsInfoVo.NsInfoDataVo doNetworkAction() throws IOException {
        int version = NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", 2) ? 2 : 1;

        ApiNSInfo api = new ApiNSInfo(mContext);
        api.setApiName("SYNO.NoteStation.Info")
                .setApiMethod(ApiNSInfo.Method.GET)
                .setApiVersion(version);

        NsInfoVo res = api.call(NsInfoVo.class);
        VoUtils.assertNotError(res);

        return res.getData();
    }
}
