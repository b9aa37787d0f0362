/*
 * Checks that the connected server offers the note API at a usable version and that its info call
 * succeeds, returning true or throwing. It first queries SYNO.API.Info for all APIs and registers
 * the answer with WebAPI, which the later getKnownAPI lookup reads. It then requires
 * SYNO.NoteStation.Note at version 2 or above and calls SYNO.NoteStation.Info at version 2 when
 * supported, else 1. Server error objects become exceptions through ApiRequest.ErrorCode, and a
 * null response becomes an IOException.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.net.ApiInfo;
import com.zalvono.dsnote.net.ApiNSInfo;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.ApiQueryVo;
import com.zalvono.dsnote.vos.api.ApiVo;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.NsInfoVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CheckClipperTask extends NetworkTask<Void, Void, Boolean> {

    private static final String TAG = "CheckClipperTask";

    private static final int SOCKET_TIMEOUT = 30; //seconds

    private final Context mContext;

    /**
     * Handle to the delayed TimeoutTask; cancelled before a new one is scheduled and again after
     * the info call returns.
     */
    private ScheduledFuture mScheduledFuture;

    public CheckClipperTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doNetworkAction() throws IOException {
        // Each run uses its own one-thread executor. Remove-on-cancel drops the task from the
        // queue when cancelled, and shutdown refuses new submissions while the already scheduled
        // delay still runs.
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
        }
        mScheduledFuture = scheduledThreadPoolExecutor.schedule(new TimeoutTask(), SOCKET_TIMEOUT, TimeUnit.SECONDS);
        scheduledThreadPoolExecutor.shutdown();

        WebAPI webAPI = WebAPI.getInstance(mContext);

        ApiInfo apiInfo = new ApiInfo(mContext);
        apiInfo.setApiName("SYNO.API.Info")
                .setApiMethod(ApiInfo.Method.QUERY)
                .setApiVersion(1).putParam("query", "all");

        ApiQueryVo queryVo = apiInfo.call(ApiQueryVo.class);

        if (queryVo != null) {
            BasicVo.ErrorCodeVo errorVo = queryVo.getError();
            if (errorVo != null) {
                // fromErrorCode maps the server's code to an exception, which is thrown directly.
                throw ApiRequest.ErrorCode.fromErrorCode(errorVo.getCode());
            }
        } else {
            throw new IOException("empty value object");
        }
        webAPI.setKnownAPIs(queryVo);

        //check note station api version
        ApiVo noteApiVo = webAPI.getKnownAPI("SYNO.NoteStation.Note");
        if (noteApiVo == null) throw new ErrorCodeException(ApiRequest.ErrorCode.WEBAPI_ERR_NO_SUCH_API);

        int noteVersion = noteApiVo.getMaxVersion();
        // A max version of 1 is rejected as unsupported; 2 and above continue.
        if (noteVersion < 2) {
            throw new ErrorCodeException(ApiRequest.ErrorCode.WEBAPI_ERR_NOT_SUPPORTED_VERSION);
        }

        // Prefers version 2 of the info API and falls back to 1 when the server does not support
        // version 2.
        int infoVersion = 2;
        if (!NetUtils.supportApi(mContext, "SYNO.NoteStation.Info", infoVersion)) {
            infoVersion = 1;
        }

        ApiNSInfo apiNSInfo = new ApiNSInfo(mContext);
        apiNSInfo.setApiName("SYNO.NoteStation.Info")
                .setApiMethod(ApiNSInfo.Method.GET)
                .setApiVersion(infoVersion);

        NsInfoVo nsInfoVo = apiNSInfo.call(NsInfoVo.class);

        // Cancelled as soon as the info call returns, before its response is checked; if an
        // earlier call throws, the task stays scheduled.
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
        }

        if (nsInfoVo != null) {
            BasicVo.ErrorCodeVo errorVo = nsInfoVo.getError();
            if (errorVo != null) {
                throw ApiRequest.ErrorCode.fromErrorCode(errorVo.getCode());
            }
        } else {
            throw new IOException("empty value object");
        }

        return true;
    }

    /**
     * A Callable that only throws SocketTimeoutException when run; that failure is visible only
     * through its ScheduledFuture.
     */
    private static class TimeoutTask implements Callable<Integer> {

        @Override
        public Integer call() throws SocketTimeoutException {
            throw new SocketTimeoutException();
        }
    }
}
