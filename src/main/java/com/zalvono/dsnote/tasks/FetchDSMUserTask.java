/*
 * Runs a list query for share privileges on the server and returns the strings in the reply's user
 * list. doNetworkAction first calls fetchPrivUserList to send the request, then calls
 * parsePrivUserList to pull the list out of the reply. A null reply or an error object in the
 * reply ends the task with an exception. Call setQuery before the task runs; until then the query
 * is null.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.zalvono.dsnote.net.ApiNSSharePriv;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.vos.api.BasicVo;
import com.zalvono.dsnote.vos.api.SharePrivQueryVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.util.List;

public class FetchDSMUserTask extends NetworkTask<Void, Void, List<String>> {
	private static final String SZ_QUERY = "query";

	private Context mContext;
	
	private String mQuery;
	
	public FetchDSMUserTask(Context context){
		mContext = context;
	}
	
	public FetchDSMUserTask setQuery(String query) {
		mQuery = query;
		return this;
	}
	
	@Override
	protected List<String> doNetworkAction() throws IOException {
		SharePrivQueryVo queryVo = fetchPrivUserList();
		return parsePrivUserList(queryVo);
	}
	
	private SharePrivQueryVo fetchPrivUserList() throws IOException {
        ApiNSSharePriv request = new ApiNSSharePriv(mContext);
        request.setApiName("SYNO.NoteStation.Share.Priv")
        	.setApiMethod(ApiNSSharePriv.Method.LIST)
        	.setApiVersion(1);
        Gson gson = new Gson();
        // Gson JSON-encodes the query, so abc is sent with its quotes as "abc", and a null query
        // is sent as the text null.
        request.putParam(SZ_QUERY, gson.toJson(mQuery));
        SharePrivQueryVo queryVo = request.call(SharePrivQueryVo.class);
        if(queryVo == null){
            throw new IOException("empty value object");
        }
        BasicVo.ErrorCodeVo errorCodeVo = queryVo.getError();
        if (errorCodeVo != null) {
            // Any error object stops the task here with the exception built from its code, even if
            // the reply also carries data.
            throw ApiRequest.ErrorCode.fromErrorCode(errorCodeVo.getCode());
        }
        return queryVo;
	}
	
    private List<String> parsePrivUserList(SharePrivQueryVo queryVo) {
        // If the reply has no data block, the result is null rather than an empty list.
        List<String> list = null;
        if (queryVo != null) {
        	SharePrivQueryVo.SharePrivQueryDataVo dataVo = queryVo.getData();
        	if(dataVo != null){
        		list = dataVo.getUserList();
        	}
        }
        return list;
    }
}
