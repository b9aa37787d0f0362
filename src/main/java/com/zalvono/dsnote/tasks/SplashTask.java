/*
 * Waits for a set delay, then checks the NS hash. When the device is online, it fetches the hash
 * from the server's Info GET call and compares it with the one NetUtils stores. If the fetched
 * hash is missing or differs from the stored one, it throws InvalidNSHashException; if they match,
 * it returns the hash. When offline, it only requires a stored hash to exist and then returns
 * null. Callers can therefore tell the offline path by the null result.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.dsnote.exceptions.InvalidNSHashException;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.utilities.util.NetworkUtil;

import java.io.IOException;

public class SplashTask extends NetworkTask<Void, Void, String> {

    private Context mContext;

    /**
     * Sleep time in milliseconds. It stays 0, meaning no wait, unless setDelayTime is called
     * before the task runs.
     */
    private long mDelayTime;

    public SplashTask(Context context) {
        mContext = context;
    }

    public void setDelayTime(long delay) {
        mDelayTime = delay;
    }

    @Override
    protected String doNetworkAction() throws IOException {
        // An interrupt ends the wait early and is swallowed, so the hash checks still run.
        try {
            Thread.sleep(mDelayTime);
        } catch (InterruptedException e) {
        }

        if (NetworkUtil.isNetworkConnected(mContext)) {
            NsInfoVo infoVo = fetchNSInfo();
            String ns_hash = parseInfo(infoVo);
            if (TextUtils.isEmpty(ns_hash)) {
                throw new InvalidNSHashException(ns_hash);
            }
            String old_hash = NetUtils.getNSHash(mContext);
            // An empty stored hash also fails. So a first run with no saved hash throws even when
            // the server answers. A stored a1 against a fetched b2 throws with b2.
            if(TextUtils.isEmpty(old_hash) || !old_hash.equals(ns_hash)) {
            	throw new InvalidNSHashException(ns_hash);
            }
            return ns_hash;
        } else {
            String old_hash = NetUtils.getNSHash(mContext);
            if(TextUtils.isEmpty(old_hash)) {
                throw new InvalidNSHashException("");
            }
            // Offline success returns null, not the stored hash.
            return null;
        }
    }

    private NsInfoVo fetchNSInfo() throws IOException {
        ApiNSInfo request = new ApiNSInfo(mContext);
        request.setApiName("SYNO.NoteStation.Info")
            .setApiMethod(ApiNSInfo.Method.GET)
            .setApiVersion(1);
        NsInfoVo infoVo = request.call(NsInfoVo.class);
        if (infoVo == null) {
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo errorCodeVo = infoVo.getError();
        if (errorCodeVo != null) {
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
        return infoVo;
    }

    private String parseInfo(NsInfoVo infoVo) {
        String hash = null;
        // infoVo cannot be null here, because fetchNSInfo throws on a null reply.
        NsInfoVo.NsInfoDataVo dataVo = infoVo.getData();
        if(dataVo != null) {
            hash = dataVo.getHash();
        }
        return hash;
    }
}
