/*
 * Looks up the users and groups that match a search string for sharing, and returns them as one
 * list ready for display. doNetworkAction calls fetchPrivUserList, which picks the API version,
 * sends the query and returns the reply. It then hands that reply to parsePrivUserList. That
 * method splits entries into users and groups, sorts each case-insensitively and puts a header
 * item before each non-empty section, with groups ahead of users. mQuery is read in both steps and
 * is lower-cased in the second, so setQuery needs a non-null value before the task runs.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalvono.dsnote.daos.SharePrivDao;
import com.zalvono.dsnote.net.ApiNSSharePriv;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.VoUtils;
import com.zalvono.dsnote.vos.api.SharePrivQueryVo;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FetchSharePrivTask extends NetworkTask<Void, Void, List<SharePrivDao>> {
    private final Context mContext;

    private String mQuery;

    private static final String SZ_QUERY = "query";

    public FetchSharePrivTask(Context context) {
        mContext = context;
    }

    public FetchSharePrivTask setQuery(String value) {
        mQuery = value;
        return this;
    }

    @Override
    protected List<SharePrivDao> doNetworkAction() throws IOException {
        return parsePrivUserList(fetchPrivUserList());
    }

    private SharePrivQueryVo fetchPrivUserList() throws IOException {
        // Version 2 is used only when the server reports support for it on this API name;
        // otherwise the request falls back to version 1.
        int apiVersion = NetUtils.supportApi(mContext, "SYNO.NoteStation.Share.Priv", 2)
                ? 2 : 1;
        ApiNSSharePriv api = new ApiNSSharePriv(mContext);
        api.setApiName("SYNO.NoteStation.Share.Priv")
                .setApiMethod(ApiNSSharePriv.Method.LIST)
                .setApiVersion(apiVersion);

        // Gson writes the string as a JSON literal, so a query of abc is sent quoted as "abc".
        String json = new Gson().toJson(mQuery);
        api.putParam(SZ_QUERY, json);

        SharePrivQueryVo vo = api.call(SharePrivQueryVo.class);
        VoUtils.assertNotError(vo);
        return vo;
    }

    private List<SharePrivDao> parsePrivUserList(SharePrivQueryVo vo) throws IOException {
        // A null reply or missing data block is raised as IOException, so callers handle it on the
        // same path as a network failure.
        if (vo == null) {
            throw new IOException("empty value object");
        }

        SharePrivQueryVo.SharePrivQueryDataVo dataVo = vo.getData();
        if (dataVo == null) {
            throw new IOException("empty data value object");
        }

        List<SharePrivDao> userPrivs = new ArrayList<>();
        List<SharePrivDao> groupList = new ArrayList<>();

        // The plain name list carries no type, so each of its entries becomes a user item.
        List<String> userList = dataVo.getUserList();
        if (userList != null) {
            for (String user : userList) {
                SharePrivDao privDao = new SharePrivDao.Builder()
                        .setName(user)
                        .setType("user")
                        .build();
                userPrivs.add(privDao);
            }
        }

        List<SharePrivQueryVo.ListVo> listVo = dataVo.getList();
        if (listVo != null) {
            for (SharePrivQueryVo.ListVo entry : listVo) {
                String type = entry.getType();
                // Entries with a null or empty type are dropped here; types other than user and
                // group fall into the default branch and are dropped too.
                if (TextUtils.isEmpty(type)) {
                    continue;
                }

                switch (type) {
                    case "user":
                        SharePrivDao privDao = new SharePrivDao.Builder()
                                .setName(entry.getName())
                                .setType(type)
                                .build();
                        userPrivs.add(privDao);
                        break;
                    case "group":
                        groupList.add(new SharePrivDao.Builder()
                                .setName(entry.getName())
                                .setType(type)
                                .build());
                        break;
                    default:
                        break;
                }
            }
        }

        List<SharePrivDao> rv = new ArrayList<>();

        if (!groupList.isEmpty()) {
            // The group list is sorted before the header is inserted so the header stays at index
            // 0. The comparator calls getName, so each group entry needs a non-null name.
            Collections.sort(groupList, (lhs1, rhs1) -> lhs1.getName().compareToIgnoreCase(rhs1.getName()));
            // insert a virtual group header at the front
            groupList.add(0, new SharePrivDao.Builder()
                    .setType(SharePrivDao.TYPE_GROUP_HD)
                    .build());
            rv.addAll(groupList);
        }

        String account = NetUtils.getAccount(mContext);
        // Adds admin as a candidate when the signed-in account is not admin and the lower-cased
        // query is a substring of "admin". For example, "DM" matches, "adx" does not, and an empty
        // query matches.
        if (!account.equalsIgnoreCase("admin")
                && "admin".contains(mQuery.toLowerCase(Locale.ENGLISH))) {
            userPrivs.add(new SharePrivDao.Builder()
                    .setName("admin")
                    .setType(SharePrivDao.TYPE_USER)
                    .build());
        }
        if (!userPrivs.isEmpty()) {
            // After sorting, every entry whose name equals the signed-in account is removed. That
            // comparison is case-sensitive, unlike the sort.
            Collections.sort(userPrivs, (lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));

            // remove myself
            Iterator<SharePrivDao> iterator = userPrivs.iterator();
            while (iterator.hasNext()) {
                SharePrivDao privDao = iterator.next();
                if (TextUtils.equals(account, privDao.getName())) {
                    iterator.remove();
                }
            }
        }
        // Checked again because removing the signed-in account can leave the list empty, and then
        // no user header is added.
        if (!userPrivs.isEmpty()) {
            // insert a virtual user header at the front
            userPrivs.add(0, new SharePrivDao.Builder()
                    .setType(SharePrivDao.TYPE_USER_HD)
                    .build());
            rv.addAll(userPrivs);
        }

        // The result is laid out as group header, groups A to Z, user header, users A to Z, with
        // either section left out when it has no entries.
        return rv;
    }

}
