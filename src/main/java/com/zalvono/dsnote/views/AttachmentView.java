/*
 * Shows a collapsible list of a note's attachments with a row count, and opens or downloads an
 * attachment when its row is tapped. The constructor inflates the layout, wires the row click
 * handler and builds an AttachmentAdapter whose callbacks are relayed to the host's Callbacks,
 * while setCursor feeds it rows. A tapped row whose local file exists is opened through a content
 * Uri with ACTION_VIEW, with Utils.selectMimeType as the fallback when no MIME type or no handling
 * activity is found. Otherwise checkToDownload asks the adapter to download the file if the
 * network is up. The header's checked state toggles the list and the indicator icon.
 */
package com.zalvono.dsnote.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.AttachmentAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.util.MimeTypeMap;
import com.zalvono.lib.widget.CheckableLinearLayout;

import java.io.File;
import java.util.List;

public class AttachmentView extends LinearLayout {

    public interface Callbacks {
        void removeEmbeddedImage(String image_path);
        void imageUpdated(String file_name, String org_path);
    }

    private Context mContext;
    /**
     * Set by setCallbacks and may stay null, so every relay below checks it first.
     */
    private Callbacks mCallbacks;
    private AttachmentAdapter mAdapter;
    private CheckableLinearLayout mHead;
    private ImageView mIndicator;
    private TextView mCount;
    private ListView mListView;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.widget_attachments, this, true);
        this.mHead = view.findViewById(R.id.head);
        this.mIndicator = view.findViewById(R.id.indicator);
        this.mCount = view.findViewById(R.id.count);
        this.mCount.setText("0");
        this.mListView = view.findViewById(R.id.attachments);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cursor is the one last given to setCursor. moveToPosition returns false for
                // a position outside it, and then the tap does nothing.
                Cursor cursor = mAdapter.getCursor();
                if (cursor.moveToPosition(position)) {
                    String file_id = cursor.getString(cursor.getColumnIndex("file_id"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    String parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
                    // An empty or null path becomes File(""), which does not exist, so such rows
                    // take the download branch below.
                    File file = new File(TextUtils.isEmpty(path)? "" : path);
                    if (file != null && file.exists()) {
                        Uri uri = Utils.getFileProviderUri(mContext, file.getAbsoluteFile());
                        Intent viewFile = new Intent(Intent.ACTION_VIEW, uri);
                        MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton(mContext);
                        // Despite its name, ext holds the MIME type looked up from the file name,
                        // not the extension; null means the name matched no known type.
                        String ext = sMimeTypeMap.getMIMETypeByFileName(path);
                        if (ext == null){
                            Utils.selectMimeType(mContext, uri);
                        } else {
                            viewFile.setDataAndType(uri, ext);
                            viewFile.putExtra("video_list", new Uri[] {uri});
                            PackageManager packageManager = mContext.getPackageManager();
                            // Only activities that accept default-category intents are counted.
                            // Starting the intent when none match would throw
                            // ActivityNotFoundException, so that case takes the fallback instead.
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(viewFile, PackageManager.MATCH_DEFAULT_ONLY);
                            if (activities.size() > 0) {
                                Utils.grantUriPermission(viewFile);
                                mContext.startActivity(viewFile);
                            } else {
                                Utils.selectMimeType(mContext, uri);
                            }
                        }
                    } else {
                        checkToDownload(file_id, parent_id);
                    }
                }

            }
        });
        this.mAdapter = new AttachmentAdapter(context);
        // With the delete option hidden, the list only opens or downloads attachments.
        this.mAdapter.hideDeleteOption();
        // Adapter events are forwarded to the host unchanged; events that arrive before
        // setCallbacks is called are dropped.
        this.mAdapter.setCallbacks(new AttachmentAdapter.Callbacks() {
            @Override
            public void removeEmbeddedFile(String path) {
                if (mCallbacks != null) {
                    mCallbacks.removeEmbeddedImage(path);
                }
            }

            @Override
            public void imageUpdated(String fileName, String path) {
                if (mCallbacks != null) {
                    mCallbacks.imageUpdated(fileName, path);
                }
            }
        });
        this.mListView.setAdapter(mAdapter);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.mHead.setOnCheckedChangeListener(new CheckableLinearLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableLinearLayout checkableLinearLayout, boolean checked) {
                // Checked means expanded: the list is shown and the close icon is used. Unchecked
                // hides the list with GONE, so it takes no space.
                mListView.setVisibility(checked ? View.VISIBLE : View.GONE);
                mIndicator.setImageResource(checked ? R.drawable.bt_close : R.drawable.bt_open);
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    public void setCursor(Cursor cursor) {
        // A null cursor clears the adapter but leaves the count text at its previous value,
        // because the count is only updated for a non-null cursor.
        this.mAdapter.swapCursor(cursor);
        if (cursor != null) {
            this.mCount.setText(Integer.toString(cursor.getCount()));
        }
    }

    /**
     * Called only when no local file exists. When offline it shows an error dialog and does not
     * start a download. When online, the row's file_id and parent_id are passed to the adapter,
     * which performs the download.
     */
    private void checkToDownload(String file_id, String parent_id) {
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            new ErrMsg(mContext).setTitle(R.string.download)
                    .setMessage(R.string.error_network_not_available)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
        } else {
            mAdapter.performDownloadClick(file_id, parent_id);
        }
    }
}
