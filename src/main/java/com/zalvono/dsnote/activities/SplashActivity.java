/*
 * Startup screen that prepares local data, then routes the user onward. When the database check in
 * onCreate passes, a worker thread runs a one-time rewrite of the sync table, clears the
 * attachment temp folder, deletes notes flagged empty, sleeps, and then releases a one-shot latch.
 * Each onResume waits on that latch off the main thread and then navigates, and onPause cancels
 * the wait. Navigation checks the database again, starts a data migration if one is needed, or
 * opens EmptyGuardActivity with a redirect and any login details taken from the launching URI. A
 * failed database check leads only to a dialog that forces logout.
 */
package com.zalvono.dsnote.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.callables.operations.CopyNoteOperation;
import com.zalvono.dsnote.callables.operations.SetNoteOperation;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.permission.ui.StoragePermissionActivity;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.tasks.LogoutTask;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.MigrateHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.sylib.util.IOUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";

	private static final int REQUEST_PERMISSION_FOR_MIGRATION = 2;

	private static final long SPLASH_DISPLAY_LENGHT = 1000;

	private static final int REQUEST_PERMISSION_FOR_DB_CRASH = 0x01;

	private AlertDialog mDialog;
	private Disposable mSplashDispose = null;
	/**
	 * Counted down once, in the worker's finally block, so navigation goes ahead even if the
	 * startup work is interrupted or throws.
	 */
	private final CountDownLatch mLatch = new CountDownLatch(1);

	private static final String MIGRATE_KEY_SYNC_TABLE = "SyncTable";
	private static final int MIGRATE_SYNC_TABLE_VERSION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		// On failure no worker starts and the latch is never released, so onResume's wait never
		// finishes; the dialog's logout is the only way forward.
		if (!DBChecker.checkDB(this)) {
			showDBError();
			return;
		}

		new Thread(() -> {
			try {
				// check migrate sync table
				if (MigrateHelper.isNeedMigrate(this, MIGRATE_KEY_SYNC_TABLE, MIGRATE_SYNC_TABLE_VERSION)) {
					migrateSyncTablePassword();
					// Records version 1 under the sync-table key so the rewrite is not run again.
					MigrateHelper.updateVersion(this, MIGRATE_KEY_SYNC_TABLE, MIGRATE_SYNC_TABLE_VERSION);
				}

				NoteUtils.clearAttachmentTempFolder(false);

				Log.i(TAG, "delete empty notes");
				getContentResolver().delete(NoteProvider.CONTENT_URI_NOTES, "empty = ?",
						new String[]{"1"});

				// The sleep comes after the work, so the splash lasts the work time plus 1000 ms.
				Thread.sleep(SPLASH_DISPLAY_LENGHT);
			} catch (InterruptedException e) {
				/* Do nothing */
			} finally {
				mLatch.countDown();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// await blocks an IO thread, not the main thread; once the latch is at zero, later resumes
		// go through at once.
		mSplashDispose = Single.just(true)
				.observeOn(Schedulers.io())
				.doOnSuccess(aBoolean -> mLatch.await())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(aBoolean -> doNavigation());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Disposing on pause means navigation only fires while the screen is in front; the next
		// onResume subscribes again.
		if (mSplashDispose != null) {
			mSplashDispose.dispose();
			mSplashDispose = null;
		}
	}

	private void doNavigation() {
		StoragePermissionActivity.hasPermissions();

		// Checked again because the database may have changed since onCreate.
		if (!DBChecker.checkDB(this)) {
			showDBError();
		} else if (DataMigrateHelper.isNeedDataMigrate(this)) {
			DataMigrateHelper.checkNeedDataMigration(this, true);
		} else {
			navigateToByOldHash();
		}
	}

	private void navigateToByOldHash() {
		Intent intent = new Intent(this, EmptyGuardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String extraContent = getIntent().getStringExtra("redirect");
		if (extraContent != null) {
			intent.putExtra("redirect", extraContent);
		}

		//check whether to start LoginActivity from otherApps's intent
		checkLoginFromIntent(intent);

		startActivity(intent);
		// Finishing keeps the splash out of the back stack.
		finish();
	}

	private void showDBError() {
		String title = getString(R.string.error);
		mDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(R.string.str_db_crash_need_logout)
				.setPositiveButton(R.string.str_ok, (dialog, which) -> forceLogout())
				.setCancelable(false)
				.show();
	}

	private void forceLogout() {
		// Read before logout runs so LoginActivity can receive the previous address and account
		// along with the "logout" marker.
		final String address = NetUtils.getAddress(this);
		final String account = NetUtils.getAccount(this);

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.unlink));
		progressDialog.show();

		LogoutTask logoutTask = new LogoutTask(this);
		logoutTask.setOnFinishListener(() -> {
			progressDialog.dismiss();

			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("logout", "logout");
			bundle.putString("address", address);
			bundle.putString("account", account);
			intent.putExtras(bundle);

			// Clears every activity in this task before the login screen starts.
			finishAffinity();
			startActivity(intent);
		});
		logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	protected void checkLoginFromIntent(Intent intent) {
		// Builds login extras from the launching URI. The host, plus ":port" when a port is given
		// (getPort returns -1 otherwise), becomes the address. The user info is split at its first
		// colon into account and password, and the scheme sets useHTTPS. Example:
		// "user:pa:ss@nas:5001" gives address "nas:5001", user "user", pass "pa:ss". Account and
		// password are still put as null when absent.
		Uri sourceUri = getIntent().getData();
		if (sourceUri == null) {
			return;
		}
		String address = sourceUri.getHost();
		if (TextUtils.isEmpty(address)) {
			return;
		}
		boolean https = checkLoginForHttps(sourceUri.getScheme());
		int port = sourceUri.getPort();
		if (port > 0) {
			address += ":" + port;
		}
		String account = null;
		String password = null;
		String userInfo = sourceUri.getUserInfo();
		if (!TextUtils.isEmpty(userInfo)) {
			String[] strs = userInfo.split(":", 2);
			account = strs[0];
			if (strs.length > 1) {
				password = strs[1];
			}
		}

		intent.putExtra("address", address);
		intent.putExtra("user", account);
		intent.putExtra("pass", password);
		intent.putExtra("useHTTPS", https);
	}

	protected boolean checkLoginForHttps(String protocolScheme) {
		// Matches case-insensitively, so any capitalisation of the scheme counts.
		return protocolScheme.equalsIgnoreCase("synonotes");
	}

	private void migrateSyncTablePassword() {
		// Loads every NOTE_SAVE and NOTE_COPY row, parses its JSON into the matching operation
		// Data, calls encryptPassword, serialises it again, and writes each row back by _id.
		final ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(
				SyncProvider.CONTENT_URI_SYNCS,
				null,
				"action = ? OR action = ?",
				new String[]{"NOTE_SAVE", "NOTE_COPY"},
				null);

		// Rewritten rows are collected first and updated only after the cursor is closed, so the
		// table is not changed while it is being read.
		Map<String, String> map = new HashMap<>();

		try {
			if (cursor != null) {
				Gson gson = new Gson();
				while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex("_id"));
					String action = cursor.getString(cursor.getColumnIndex("action"));
					String data = cursor.getString(cursor.getColumnIndex("data"));
					try {
						switch(action) {
							case "NOTE_SAVE":
								SetNoteOperation.Data setNoteData = gson.fromJson(data, SetNoteOperation.Data.class);
								// JSON that parses to null is stored back unchanged.
								if (setNoteData != null) {
									setNoteData.encryptPassword();
									data = gson.toJson(setNoteData);
								}
								map.put(id, data);
								break;
							case "NOTE_COPY":
								CopyNoteOperation.Data copyNoteData = gson.fromJson(data, CopyNoteOperation.Data.class);
								if (copyNoteData != null) {
									copyNoteData.encryptPassword();
									data = gson.toJson(copyNoteData);
								}
								map.put(id, data);
								break;
						}
					} catch (JsonSyntaxException ignored) {
						// ignored
					}
				}
			}
		} finally {
			// Closes the cursor even when parsing throws something other than JsonSyntaxException.
			IOUtils.closeSilently(cursor);
		}

		for (Map.Entry<String, String> entry: map.entrySet()) {
			String id = entry.getKey();
			String data = entry.getValue();

			ContentValues values = new ContentValues();
			values.put("data", data);
			resolver.update(SyncProvider.CONTENT_URI_SYNCS, values, "_id = ?", new String[]{id});
		}
	}
}
