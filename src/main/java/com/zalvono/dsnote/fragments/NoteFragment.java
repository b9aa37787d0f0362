package com.zalvono.dsnote.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.progressfragment.ProgressFragment;
import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.EditorActivity;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.daos.NoteLinkDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteNoteLoader;
import com.zalvono.dsnote.loaders.DeleteShortcutLoader;
import com.zalvono.dsnote.loaders.ExitJoinedLoader;
import com.zalvono.dsnote.loaders.FetchNoteLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RenameNoteLoader;
import com.zalvono.dsnote.loaders.RestoreNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.models.FileRowInfo;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.tasks.DecryptNoteTask;
import com.zalvono.dsnote.utils.DownloadManager;
import com.zalvono.dsnote.utils.FileHelper;
import com.zalvono.dsnote.utils.JavascriptHandler;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.widgets.SynoWebViewClient;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.utils.WebViewInflationHelper;
import com.zalvono.dsnote.vos.html.HtmlVo;
import com.zalvono.dsnote.vos.html.ImageVo;
import com.zalvono.dsnote.vos.html.SearchVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.applog.core.SyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoteFragment extends ProgressFragment {
  /**
   * Used as the fragment tag, as the label for WebView inflation and in the message thrown when
   * the host lacks Callbacks.
   */
  public static final String TAG = "NoteFragment";
  /**
   * Bundle key for mScreen, written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_SCREEN = "screen";
  /**
   * The bundled viewer page. onPageFinished acts only for this URL, and shouldOverrideUrlLoading
   * lets only this URL load inside the WebView.
   */
  private static final String READONLY_URL = "file:///android_asset/editor/readonly.html";
  /**
   * Path given to UPDATE_IMAGE when an inline image download fails, so the page shows a
   * placeholder instead of the missing image.
   */
  private static final String NO_IMG_GIF = "images/noimg_transparent.gif";

  /**
   * Screen mode toggled by the screen menu item; it survives recreation through the saved instance
   * state.
   */
  private enum Screen {
    FULLSCREEN,
    NORMAL,
  }

  private Activity mActivity;
  private String mNoteId, mNotebookId;
  private String mTitle, mSourceURL;
  private String mHtml, mContent, mPassword;
  /**
   * Starts as "owner" and is replaced by NoteDao.getPerm. Any other value inflates the joined
   * menus, and "ro" and "rw" hide further items.
   */
  private String mPerm = "owner";
  /**
   * Scroll position returned by the editor; reapplied after SET_HTML so that reopening the page
   * keeps the reader's place.
   */
  private String mScrollPos;
  /**
   * mRecycle set means the note is in the trash, so no note menu is inflated. mEncrypt picks the
   * decrypt path and the attachment cleanup in onDestroy.
   */
  private boolean mRecycle, mEncrypt = false;
  private boolean mIsShortcut = false;
  private boolean mIsFullScreen = false;
  private boolean mInSearchMode = false;
  /**
   * Drives the attachment badge and decides whether mailing first offers an attachment picker.
   */
  private int mAttachmentCount = 0;
  private Screen mScreen = Screen.NORMAL;
  private NoteDao mNoteDao;
  private ProgressDialog mProgressDialog;
  /**
   * At most one decrypt runs at a time: an unfinished task is aborted before a new one starts, on
   * progress-dialog cancel, and in onDestroy.
   */
  private DecryptNoteTask mDecryptTask;
  /**
   * Each prompt field is non-null only while its dialog exists. The password and decrypt-failure
   * prompts check both fields so they never show together.
   */
  private AlertDialog mPasswordPrompt, mDecryptFailedPrompt, mInlineDownloadPrompt;
  private WebView mWebView;
  private SynoWebViewClient mSynoWebViewClient;
  private DownloadManager mDownloadManager;
  /**
   * Maps inline image refs to content URIs. Entries are added with null once refs are known, and
   * filled when a download-completed broadcast arrives; the values become mail streams.
   */
  private HashMap<String, Uri> mRefs;

  private Menu mMenu;
  private SearchView mSearchView;
  private final Map<String, Boolean> mTodoMap = new HashMap<>();
  /**
   * Debounce for in-page search. Each text change cancels the pending task and schedules a new one
   * 300 ms later on this timer's thread.
   */
  private Timer mSearchTimer = null;
  private TimerTask mSearchTask = null;

  private final Gson mGson = new Gson();
  /**
   * Becomes true once the viewer page has finished loading. Later note reloads then push the title
   * and font size straight into the page.
   */
  private boolean mHasPageLoaded = false;

  /**
   * The host activity must implement this; onAttach throws ClassCastException otherwise.
   */
  public interface Callbacks {
    void onGrainPermission();

    void onCancelClicked();

    void onExitJoined();

    void onSaveNote(HtmlVo response, String noteId, boolean encrypt, String password);

    void onNormalScreenClicked(boolean showAd);

    void onFullScreenClicked(boolean hideAd);

    void onNoteLinkPressed(NoteLinkDao nld);

    void onMoveToTrash();
  }

  private Callbacks mCallbacks;

  /**
   * The two ids stored here are read back in onCreate; an empty note id makes onResume show the
   * empty state.
   */
  public static NoteFragment newInstance(String notebookId, String noteId) {
    NoteFragment fragment = new NoteFragment();

    Bundle args = new Bundle();
    args.putString("notebookId", notebookId);
    args.putString("noteId", noteId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      mNotebookId = args.getString("notebookId");
      mNoteId = args.getString("noteId");
    }

    if (savedInstanceState != null) {
      // Restores the full-screen/normal choice after recreation, so the menu icon matches.
      mScreen = (Screen) savedInstanceState.getSerializable(STATE_SCREEN);
    }

    // Only a real note gets a download manager; with no id, onResume shows the empty state and no
    // loader runs. mActivity is already set because onAttach runs before onCreate.
    if (!TextUtils.isEmpty(mNoteId)) {
      mDownloadManager = DownloadManager.getInstance(mActivity, mNoteId);
    }

    // Starts empty for each created instance; filled by onPageFinished and the attachment
    // receiver.
    mRefs = new HashMap<>();
  }

  @SuppressWarnings("UnusedReturnValue")
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates with the container's context when there is one, so the WebView picks up that
    // context's theme.
    final LayoutInflater inflater1 = container != null
        ? LayoutInflater.from(container.getContext())
        : inflater;

    // The WebView is inflated on its own rather than returned. It becomes the content view inside
    // the progress layout in onActivityCreated.
    mWebView = WebViewInflationHelper.runWithRetries(
        TAG,
        "inflate fragment_note",
        () -> (WebView) inflater1.inflate(R.layout.fragment_note, container, false)
    );

    WebSettings webSettings = mWebView.getSettings();
    // JavaScript must be on because every interaction with the page (content, title, search,
    // scroll, images) goes through evaluateJavascript. File access serves the asset page and the
    // local image paths sent by UPDATE_IMAGE.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    mWebView.clearCache(true);

    // Exposes JavascriptHandler to the page as SYNOHandler; taps on images and paintings come back
    // through mJsCallbacks.
    mWebView.addJavascriptInterface(new JavascriptHandler(mActivity, mJsCallbacks), "SYNOHandler");

    mSynoWebViewClient = new SynoWebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs the injection only while attached, only for the viewer page, and only once per
        // load. resetLoaded before each loadUrl and in onStop re-arms it for the next load.
        if (!isAdded()) return;
        if (!url.equals(READONLY_URL)) return;
        if (isLoaded()) return;
        mHasPageLoaded = true;

        String title;
        // An empty title shows the localized untitled text instead of a blank heading.
        if (TextUtils.isEmpty(mTitle)) {
          title = getString(R.string.untitled_note);
        } else {
          title = mTitle;
        }
        execJS(JavascriptHandler.API.SET_TITLE, null, title);

        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Font size class comes from the preferences, with "syno-fontsize-x-small" when unset; the
        // same key is reused when the note reloads.
        String fontSize = sp.getString("default_font_size", "syno-fontsize-x-small");

        // Direction is "rtl" when the UI language appears in Common.RTL_LANG and "ltr" otherwise.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        String dir = "ltr";
        for (String rtlLang : Common.RTL_LANG) {
          if (currentLanguage.equals(rtlLang)) {
            dir = "rtl";
            break;
          }
        }

        // SET_HTML gets the content, font size and direction. Its result is parsed as an HtmlVo
        // whose image list holds the refs of the note's inline images.
        execJS(JavascriptHandler.API.SET_HTML, json -> {
          // The evaluateJavascript callback arrives after this handler returns. The
          // setContentShown(false) below therefore shows the spinner first, and this call reveals
          // the page once the HTML is in.
          setContentShown(true);

          HtmlVo resp = mGson.fromJson(json, HtmlVo.class);

          ArrayList<String> refs = new ArrayList<>();
          for (final ImageVo img : resp.getImages()) {
            refs.add(img.getRef());
          }

          // Only when there are images: the download manager is asked to resolve the refs, and
          // each ref is added to mRefs with no URI until a completion broadcast fills it.
          if (refs.size() > 0) {
            mDownloadManager.queryFileByRef(mNoteId, refs);

            for (String ref : refs) {
              mRefs.put(ref, null);
            }
          }

          // Reapplies the scroll position kept from the editor, if any, after the content is set.
          if (mScrollPos != null) execJS(JavascriptHandler.API.SCROLL_TO, null, mScrollPos, "false");
        }, mContent, fontSize, dir);

        // Marks this load as handled so repeated finish events for the same page skip the
        // injection.
        setLoaded(true);

        setContentShown(false);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Returning false lets the WebView itself load the viewer page; every other URL is handled
        // here and returns true.
        if (url.equals(READONLY_URL)) return false;

        // Links relative to the asset page get the asset prefix swapped for the note's source URL
        // when one is known. Without a source URL they stay file URLs and are rejected below.
        if (url.startsWith("file:///android_asset")) {
          if (!TextUtils.isEmpty(mSourceURL)) {
            url = url.replace("file:///android_asset", mSourceURL);
          }
        }

        Uri uri = Uri.parse(url);
        // Note links are parsed into a NoteLinkDao and passed to the host only if the note exists
        // locally. A missing note is thrown so it ends in the same dialog as a parse failure.
        if ("notestation".equalsIgnoreCase(uri.getScheme())) {
          try {
            NoteLinkDao nld = NoteLinkDao.createNoteLinkDao(mActivity, uri);
            boolean isSmartNotebook = nld.isSmartNotebook();
            String notebookId = nld.getNotebookId();
            String noteId = nld.getNoteId();
            if (NoteUtils.isNoteExist(mActivity, isSmartNotebook, notebookId, noteId, false)) {
              mCallbacks.onNoteLinkPressed(nld);
            } else {
              throw new RuntimeException("note noe exist, uri: " + uri);
            }
          } catch (RuntimeException e) {
            e.printStackTrace();
            new ErrMsg(mActivity)
                .setTitle(R.string.invalid_note_link)
                .setMessage(R.string.error_note_not_exist)
                .setPositiveButton(R.string.str_ok, null)
                .show();
          }
          return true;
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
          new AlertDialog.Builder(mActivity)
              .setMessage(R.string.error_invalid_url)
              .setPositiveButton(R.string.str_ok, null)
              .create()
              .show();
          return true;
        }

        // Everything else goes to an external app. With no app for the scheme, the raw URL is
        // shown in an error dialog.
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          new ErrMsg(mActivity)
              .setTitle(R.string.error_invalid_url)
              .setMessage(url)
              .setPositiveButton(R.string.str_ok, null)
              .show();
        }
        return true;
      }

      @SuppressLint("WebViewClientOnReceivedSslError")
      @Override
      public void onReceivedSslError(
          final WebView view,
          final @NonNull SslErrorHandler handler,
          final SslError error
      ) {
        // SSL errors on page resources are left to NetUtils to decide.
        NetUtils.handleWebViewSslError(view, handler, error);
      }

    };

    mWebView.setWebViewClient(mSynoWebViewClient);

    // Clearing the cached HTML makes the next invalidateContent load the note into this new
    // WebView. Without it, unchanged content would skip loading after view recreation.
    mHtml = null;

    // Shown during decryption. Cancelling it aborts an unfinished decrypt task and tells the host,
    // which can leave the note.
    mProgressDialog = new ProgressDialog(mActivity);
    mProgressDialog.setCancelable(true);
    mProgressDialog.setCanceledOnTouchOutside(false);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setMessage(getString(R.string.processing));
    mProgressDialog.setOnCancelListener(dialog -> {
      if (mDecryptTask != null && !mDecryptTask.isComplete()) {
        mDecryptTask.abort();
        //noinspection ConstantConditions
        if (mCallbacks != null) {
          mCallbacks.onCancelClicked();
        }
      }
    });

    // The fragment's view is the progress layout. ProgressFragment's setContentView later puts the
    // WebView into it.
    return inflater.inflate(R.layout.fragment_progress_custom, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The fragment instance is kept across activity recreation, so fields such as mHtml and
    // mPassword keep their values.
    setRetainInstance(true);
    setContentView(mWebView);
    setEmptyImage(R.drawable.bgicon_nodata1);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!TextUtils.isEmpty(mNoteId)) {
      LoaderManager.getInstance(this).initLoader(401, null, mNoteLoaderCallbacks);
      LoaderManager.getInstance(this).initLoader(900, null, mTodoLoaderCallbacks);
    } else {
      // With no note selected there is nothing to load, so the empty image is shown instead of the
      // spinner.
      setContentEmpty(true);
      setContentShown(true);
    }
  }

  @Override
  public void onPause() {
    // Before pausing, the page is asked for its modified HTML; a non-null result is parsed and
    // handed to the host through save.
    execJS(JavascriptHandler.API.GET_MODIFIED_HTML, json -> {
      if (json != null) {
        HtmlVo vo = mGson.fromJson(json, HtmlVo.class);
        save(vo);
      }
    });

    // Matches the initLoader calls in onResume so each resume creates fresh loaders.
    LoaderManager.getInstance(this).destroyLoader(401);
    LoaderManager.getInstance(this).destroyLoader(900);
    super.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
    {// Resume the pull sync.
      // Asks SyncService to resume pulling while the note is visible.
      Intent intent = new Intent(mActivity, SyncService.class);
      intent.putExtra("action", SyncService.Action.PULL_RESUME);
      ServiceHelper.startService(mActivity, intent);
    }

    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.zalvono.dsnote.DOWNLOAD_PROGRESS");
      filter.addAction("com.zalvono.dsnote.DOWNLOAD_COMPLETED");
      filter.addAction("com.zalvono.dsnote.DOWNLOAD_EXCEPTION");
      // Registered here and unregistered in onStop. The receiver updates inline images as
      // downloads complete or fail.
      LocalBroadcastManager.getInstance(mActivity).registerReceiver(mAttachReceiver, filter);
    }

    // Registration delivers any sticky DownloadEvent posted while the fragment was stopped.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mAttachReceiver);
    // Re-arms the page-finished handling so content is injected again after a restart.
    if (mSynoWebViewClient != null) mSynoWebViewClient.resetLoaded();
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    // Items from the list or search fragment in the left pane are kept. With anything else there,
    // the menu starts empty.
    Fragment f1 = requireFragmentManager().findFragmentById(R.id.left_container);
    if (!(f1 instanceof NoteListFragment) && !(f1 instanceof SearchFragment)) {
      menu.clear();
    }

    // Joined notes get a joined menu, with its own variant for smart notebooks. Owned notes get
    // the note menu unless trashed, in which case nothing is inflated.
    if (mNoteDao != null && !mPerm.equals("owner")) {
      boolean isFromSmartNotebook = mNoteDao.isFromSmartNotebook();
      int menuId = isFromSmartNotebook ? R.menu.menu_joined_note_in_smart : R.menu.menu_joined_note;
      inflater.inflate(menuId, menu);
    } else if (!mRecycle) {  // Not shown any menus in trash
      // Own notes
      inflater.inflate(R.menu.menu_note, menu);
    }

    mMenu = menu;

    // While the search view is expanded, badges and visibility are left alone so the search layout
    // set on expand stays.
    if (!mInSearchMode) {
      MenuItem attachmentMenuItem = menu.findItem(R.id.attachment);
      // Tapping the badge's action view routes back through onOptionsItemSelected like a normal
      // menu tap.
      NoteUtils.updateAttachmentMenuItemWithBadge(
          attachmentMenuItem,
          mAttachmentCount,
          view -> onOptionsItemSelected(attachmentMenuItem)
      );

      MenuItem todoMenuItem = menu.findItem(R.id.todo);
      int total = mTodoMap.size();
      int remain = 0;
      for (Entry<String, Boolean> entry : mTodoMap.entrySet()) {
        if (!entry.getValue()) ++remain;
      }
      NoteUtils.updateTodoMenuItemWithBadge(
          mActivity,
          todoMenuItem,
          mEncrypt,
          total,
          remain,
          view -> onOptionsItemSelected(todoMenuItem)
      );

      MenuItem screen = menu.findItem(R.id.screen);
      if (screen != null) {
        screen.setIcon(mScreen == Screen.NORMAL ? R.drawable.tool_fullw : R.drawable.tool_normalw);
      }

      // Sharing needs the network, so it is hidden while offline.
      if (!NetworkUtil.isNetworkConnected(mActivity)) {
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) share.setVisible(false);
      }

      // Without a note id there is nothing to toggle, edit or configure.
      if (TextUtils.isEmpty(mNoteId)) {
        int[] ids = {R.id.screen, R.id.edit, R.id.options};
        for (int id : ids) {
          MenuItem item = menu.findItem(id);
          if (item != null) item.setVisible(false);
        }
      }

      {
        // Read-only shares lose edit, move, info, share and trash. Read-write shares keep edit and
        // info but lose move, share and trash.
        if (mPerm.equals("ro")) {
          int[] ids = {R.id.edit, R.id.move, R.id.info, R.id.share, R.id.move_to_trash};
          for (int id : ids) {
            MenuItem item = menu.findItem(id);
            if (item != null) item.setVisible(false);
          }
        } else if (mPerm.equals("rw")) {
          int[] ids = {R.id.move, R.id.share, R.id.move_to_trash};
          for (int id : ids) {
            MenuItem item = menu.findItem(id);
            if (item != null) item.setVisible(false);
          }
        }
      }

      {
        // Hides the copy option that matches the note's current state: encrypted notes hide
        // copy-to-encrypt, plain notes hide copy-to-plaintext.
        MenuItem copyToEncrypt = mEncrypt ? menu.findItem(R.id.copy_to_encrypt)
            : menu.findItem(R.id.copy_to_plaintext);
        if (copyToEncrypt != null) copyToEncrypt.setVisible(false);
      }

      {
        // List-pane actions are hidden in full screen, where the list is not in view.
        int[] ids = {R.id.view, R.id.sort, R.id.select, R.id.create};
        for (int id : ids) {
          MenuItem item = menu.findItem(id);
          if (item != null) item.setVisible(!mIsFullScreen);
        }
      }

      updateShortcutMenuItem(mIsShortcut);

      MenuItem item = menu.findItem(R.id.content_search);
      if (item != null) {
        // Expanding search shows the find buttons and hides both operation groups and the
        // action_search view.
        item.setOnActionExpandListener(new OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(MenuItem item) {
            mInSearchMode = true;

            MenuItem findNext = menu.findItem(R.id.find_next);
            findNext.setVisible(true);
            MenuItem findPrev = menu.findItem(R.id.find_previous);
            findPrev.setVisible(true);

            menu.setGroupVisible(R.id.operations, false);
            menu.setGroupVisible(R.id.left_operations, false);

            MenuItem action_search = menu.findItem(R.id.action_search);
            if (action_search != null) {
              action_search.getActionView().setVisibility(View.GONE);
            }

            return true;
          }

          @Override
          public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing clears the page's highlights, hides the find buttons and rebuilds the
            // menu so the normal items return.
            mInSearchMode = false;
            execJS(JavascriptHandler.API.RESET_SEARCH, null);

            MenuItem findNext = menu.findItem(R.id.find_next);
            findNext.setVisible(false);
            MenuItem findPrev = menu.findItem(R.id.find_previous);
            findPrev.setVisible(false);

            mActivity.invalidateOptionsMenu();

            return true;
          }
        });

        mSearchView = (SearchView) item.getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView; searching happens as the text
            // changes.
            return false;
          }

          @Override
          public boolean onQueryTextChange(String newText) {
            final MenuItem findNextItem = menu.findItem(R.id.find_next);
            final MenuItem findPrevItem = menu.findItem(R.id.find_previous);

            // Cancels the pending search so only the latest text runs. Example: typing "abc" with
            // under 300 ms between keys searches just "abc".
            if (mSearchTask != null) {
              mSearchTask.cancel();
              mSearchTask = null;
            }
            mSearchTask = new TimerTask() {
              @Override
              public void run() {
                // Runs on the Timer thread; execJS posts the call to the UI thread, where the
                // WebView must be used.
                final String searchFor = newText.trim();
                if (TextUtils.isEmpty(searchFor)) {
                  // Blank or whitespace-only text clears the search and shows a 0 of 0 counter.
                  execJS(JavascriptHandler.API.RESET_SEARCH,
                      json -> NoteUtils.updateSearchResult(
                          mActivity,
                          mSearchView,
                          findNextItem,
                          findPrevItem,
                          0,
                          0
                      )
                  );
                } else {
                  // The page returns a SearchVo whose size and position drive the result counter
                  // and the find buttons.
                  execJS(JavascriptHandler.API.SEARCH, json -> {
                    SearchVo searchVo = mGson.fromJson(json, SearchVo.class);
                    int size = searchVo.getSize();
                    int position = searchVo.getPosition();
                    NoteUtils.updateSearchResult(
                        mActivity,
                        mSearchView,
                        findNextItem,
                        findPrevItem,
                        size,
                        position
                    );
                  }, searchFor);
                }
              }
            };

            // Created lazily and cancelled in onDestroy, which also stops any pending task.
            if (mSearchTimer == null) {
              mSearchTimer = new Timer();
            }

            mSearchTimer.schedule(mSearchTask, 300);

            return false;
          }
        });
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // After editing, the page scrolls to the position the editor reports and then reloads its
    // images.
    if (requestCode == Common.REQUEST_CODE_EDIT_NOTE && resultCode == Activity.RESULT_OK) {
      mScrollPos = data.getStringExtra("scrollEditorTo");
      if (mScrollPos == null) return;
      execJS(JavascriptHandler.API.SCROLL_TO, json -> execJS(JavascriptHandler.API.RELOAD_IMAGES, null), mScrollPos, "false");
    }
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == R.id.attachment) {
      showAttachmentList();
      return true;
    } else if (item.getItemId() == R.id.todo) {
      showTodoList();
      return true;
    } else if (item.getItemId() == R.id.screen) {
      // Toggles the mode, tells the host whether to hide or show ads, and swaps the icon. The menu
      // is rebuilt so list-pane items follow mIsFullScreen.
      if (mScreen == Screen.NORMAL) {
        // Normal -> Full
        mCallbacks.onFullScreenClicked(true);
        mScreen = Screen.FULLSCREEN;
        item.setIcon(R.drawable.tool_normalw);
        mIsFullScreen = true;
      } else {
        // Full -> Normal
        mCallbacks.onNormalScreenClicked(true);
        mScreen = Screen.NORMAL;
        item.setIcon(R.drawable.tool_fullw);
        mIsFullScreen = false;
      }
      mActivity.invalidateOptionsMenu();
      return true;
    } else if (item.getItemId() == R.id.edit) {
      // Needs both ids. The page's scroll top is read first so the editor opens at the same place.
      // An encrypted note's password goes along so the editor need not ask again.
      if (!TextUtils.isEmpty(mNotebookId) && !TextUtils.isEmpty(mNoteId)) {
        execJS(JavascriptHandler.API.GET_SCROLL_TOP, json -> {
          Intent intent = new Intent(mActivity, EditorActivity.class);
          intent.putExtra("caller", NoteFragment.this.getClass());
          intent.putExtra("noteFilter", Common.Filter.NOTEBOOK);
          intent.putExtra("notebookId", mNotebookId);
          intent.putExtra("noteId", mNoteId);
          intent.putExtra("noteTitle", mTitle);
          intent.putExtra("scrollEditorTo", json);
          if (!TextUtils.isEmpty(mPassword)) {
            intent.putExtra("password", mPassword);
            intent.putExtra("encrypt", true);
          }
          intent.putExtra("editAction", 201);
          startActivityForResult(intent, Common.REQUEST_CODE_EDIT_NOTE);
        });
      }
      return true;
    } else if (item.getItemId() == R.id.add_to_shortcut) {
      addShortcut(mNoteId);
      return true;
    } else if (item.getItemId() == R.id.remove_shortcut) {
      removeShortcut(mNoteId);
      return true;
    } else if (item.getItemId() == R.id.rename) {
      rename(mNoteId, mTitle);
      return true;
    } else if (item.getItemId() == R.id.copy) {
      // The three copy items differ only in the encryption conversion passed to the dialog.
      copymove("copy", mNoteId, mNotebookId, CopyMoveDialogFragment.EncAction.NONE);
      return true;
    } else if (item.getItemId() == R.id.copy_to_encrypt) {
      copymove("copy", mNoteId, mNotebookId, CopyMoveDialogFragment.EncAction.PLAIN_TO_ENCRYPT);
      return true;
    } else if (item.getItemId() == R.id.copy_to_plaintext) {
      copymove("copy", mNoteId, mNotebookId, CopyMoveDialogFragment.EncAction.ENCRYPT_TO_PLAIN);
      return true;
    } else if (item.getItemId() == R.id.move) {
      copymove("move", mNoteId, mNotebookId, CopyMoveDialogFragment.EncAction.NONE);
      return true;
    } else if (item.getItemId() == R.id.info) {
      showInfo(mNoteId, mNotebookId);
      return true;
    } else if (item.getItemId() == R.id.share) {
      FragmentManager fm = requireFragmentManager();
      ShareDialogFragment dialog = ShareDialogFragment.newInstance(Common.SHARE_NOTE, mNoteId);
      dialog.show(fm, ShareDialogFragment.TAG);
      return true;
    } else if (item.getItemId() == R.id.move_to_trash) {
      moveToTrash(mNoteId);
      return true;
    } else if (item.getItemId() == R.id.recover) {
      restore(mNoteId);
      return true;
    } else if (item.getItemId() == R.id.delete) {
      delete(mNoteId);
      return true;
    } else if (item.getItemId() == R.id.exit) {
      exitJoined(mNoteId);
      return true;
    } else if (item.getItemId() == R.id.email) {
      prepareMail();
      return true;
    } else if (item.getItemId() == R.id.find_next) {
      execJS(JavascriptHandler.API.FIND_NEXT, json -> {
        SearchVo searchVo = mGson.fromJson(json, SearchVo.class);
        int size = searchVo.getSize();
        int position = searchVo.getPosition();
        if (mMenu != null) {
          MenuItem findNext = mMenu.findItem(R.id.find_next);
          MenuItem findPrev = mMenu.findItem(R.id.find_previous);
          NoteUtils.updateSearchResult(mActivity, mSearchView, findNext, findPrev, size, position);
        }
      });
      return true;
    } else if (item.getItemId() == R.id.find_previous) {
      execJS(JavascriptHandler.API.FIND_PREV, json -> {
        SearchVo searchVo = mGson.fromJson(json, SearchVo.class);
        int size = searchVo.getSize();
        int position = searchVo.getPosition();
        if (mMenu != null) {
          MenuItem findNext = mMenu.findItem(R.id.find_next);
          MenuItem findPrev = mMenu.findItem(R.id.find_previous);
          NoteUtils.updateSearchResult(mActivity, mSearchView, findNext, findPrev, size, position);
        }
      });
      return true;
    }

    // Items not handled here fall through to the default handling.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The context is the host activity. It must implement Callbacks, or attachment fails at once
    // with ClassCastException.
    mActivity = (Activity) activity;

    if (!(activity instanceof Callbacks)) {
      throw new ClassCastException(activity.toString() + " must implement " + TAG + ".Callbacks");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDestroy() {
    // Stops background work tied to this note: decryption, the progress dialog, downloads, the
    // search timer and page loading.
    if (mDecryptTask != null && !mDecryptTask.isComplete()) {
      mDecryptTask.abort();
    }

    if (mProgressDialog != null) mProgressDialog.dismiss();

    if (mDownloadManager != null) mDownloadManager.abortAll();

    if (mSearchTimer != null) {
      mSearchTimer.cancel();
      mSearchTimer = null;
    }

    if (mWebView != null) mWebView.stopLoading();

    {
      // For encrypted notes, the cached attachments are deleted on destroy if the user enabled
      // that preference; it is off by default.
      if (mEncrypt) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        boolean isDeleteAttachments = sp.getBoolean("delete_attachments_when_leave_encrypt", false);
        if (isDeleteAttachments) {
          NoteUtils.deleteNoteAttachments(requireContext(), mNoteId);
        }
      }
    }

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the screen mode is saved; the note itself is reloaded by the loaders.
    outState.putSerializable(STATE_SCREEN, mScreen);
  }

  private void showAttachmentList() {
    FragmentManager fm = requireFragmentManager();
    NoteAttachmentListDialogFragment dialog = NoteAttachmentListDialogFragment.newInstance(mNoteId);
    dialog.show(fm, NoteAttachmentListDialogFragment.TAG);
  }

  private void showTodoList() {
    NoteTodoListDialogFragment dialog = NoteTodoListDialogFragment.newInstance(mNoteId);
    dialog.show(requireFragmentManager(), NoteTodoListDialogFragment.TAG);
  }

  /**
   * Loader 101 adds the note to shortcuts. An already-present note shows a dialog, other errors
   * are ignored, and success swaps the menu to show Remove.
   */
  private void addShortcut(final String noteId) {
    Bundle args = new Bundle();
    args.putString("noteId", noteId);
    LoaderManager lm = LoaderManager.getInstance(this);
    LoaderUtil.runLoader(
        lm,
        101,
        args,
        new LoaderCallbacks<Result<Uri>>() {
          @NonNull
          @Override
          public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
            String noteId = args.getString("noteId");
            return new CreateShortcutLoader(mActivity, noteId, ShortcutDao.Category.NOTE);
          }

          @Override
          public void onLoadFinished(@NonNull Loader<Result<Uri>> loader, Result<Uri> result) {
            if (result.hasException()) {
              if (result.getException() instanceof AlreadyInShortcutException) {
                new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.shortcut)
                    .setMessage(R.string.error_already_in_shortcut)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
              }
              return;
            }

            // Posted to the current thread's looper, so the menu is updated on a later pass
            // instead of inside the loader callback.
            new Handler().post(() -> updateShortcutMenuItem(true));
          }

          @Override
          public void onLoaderReset(@NonNull Loader<Result<Uri>> loader) {
          }
        }
    );
  }

  /**
   * Loader 102 removes the shortcut. The menu switches back to Add whatever the result.
   */
  private void removeShortcut(final String noteId) {
    Bundle args = new Bundle();
    args.putString("noteId", noteId);
    LoaderManager lm = LoaderManager.getInstance(this);
    LoaderUtil.runLoader(
        lm,
        102,
        args,
        new LoaderCallbacks<Result<Void>>() {
          @NonNull
          @Override
          public Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
            String noteId = args.getString("noteId");

            return new DeleteShortcutLoader(mActivity, noteId, ShortcutDao.Category.NOTE);
          }

          @Override
          public void onLoadFinished(@NonNull Loader<Result<Void>> loader, Result<Void> result) {
            new Handler().post(() -> updateShortcutMenuItem(false));
          }

          @Override
          public void onLoaderReset(@NonNull Loader<Result<Void>> loader) {
          }
        }
    );
  }

  /**
   * Does nothing before the menu exists. The note loader calls it again once the shortcut state is
   * known.
   */
  private void updateShortcutMenuItem(boolean isShortcut) {
    if (mMenu != null) {
      MenuItem addToShortcut = mMenu.findItem(R.id.add_to_shortcut);
      MenuItem removeShortcut = mMenu.findItem(R.id.remove_shortcut);
      if (addToShortcut != null) addToShortcut.setVisible(!isShortcut);
      if (removeShortcut != null) removeShortcut.setVisible(isShortcut);
    }
  }

  protected void rename(final String noteId, String noteTitle) {
    RenameDialogFragment renameDlg = RenameDialogFragment.newInstance(noteTitle);
    renameDlg.setCallbacks(title -> {
      // Titles are trimmed first, so a title of only spaces counts as empty and is refused.
      title = title.trim();

      if (TextUtils.isEmpty(title)) {
        ErrMsg em = new ErrMsg(mActivity);
        em.setTitle(R.string.rename)
            .setMessage(R.string.error_empty_note_title)
            .setPositiveButton(R.string.str_ok, null)
            .show();
        return;
      }

      Bundle args = new Bundle();
      args.putString("noteId", noteId);
      args.putString("noteTitle", title);
      LoaderManager lm = LoaderManager.getInstance(this);
      LoaderUtil.runLoader(
          lm,
          407,
          args,
          new LoaderCallbacks<Void>() {
            @NonNull
            @Override
            public Loader<Void> onCreateLoader(int id, Bundle args) {
              String noteId = args.getString("noteId");
              // mTitle takes the new title when the loader is created, without waiting for the
              // rename result, so the editor and mail use it right away.
              mTitle = args.getString("noteTitle");

              return new RenameNoteLoader(mActivity, noteId, mTitle);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Void> loader, Void aVoid) {

            }

            @Override
            public void onLoaderReset(@NonNull Loader<Void> loader) {

            }
          });


    });
    renameDlg.show(requireFragmentManager(), RenameDialogFragment.TAG);
  }

  /**
   * The dialog runs the copy or move itself; its completion callbacks do nothing here.
   */
  private void copymove(String action, final String noteId, String notebookId, CopyMoveDialogFragment.EncAction encAction) {
    CopyMoveDialogFragment copyDlg = CopyMoveDialogFragment.newInstance(action, noteId, notebookId, encAction);
    copyDlg.setCallbacks(
        new CopyMoveDialogFragment.Callbacks() {
          @Override
          public void onMovedCompleted(ArrayList<String> targetIds, String label) {
          }

          @Override
          public void onCopyCompleted(ArrayList<String> targetIds, String label) {
          }
        }
    );
    copyDlg.show(requireFragmentManager(), CopyMoveDialogFragment.TAG);
  }

  private void showInfo(String noteId, String notebookId) {
    FragmentManager fm = requireFragmentManager();
    InfoDialogFragment dialog = InfoDialogFragment.newInstance(noteId, notebookId);
    dialog.show(fm, InfoDialogFragment.TAG);
  }

  /**
   * Asks for confirmation, then starts loader 406 and tells the host at once, without waiting for
   * the loader's result.
   */
  private void moveToTrash(final String noteId) {
    new AlertDialog.Builder(mActivity)
        .setTitle(R.string.delete)
        .setMessage(R.string.move_trash_confirm)
        .setPositiveButton(R.string.str_ok, (dialog, which) -> {
          Bundle args = new Bundle();
          args.putString("noteId", noteId);

          LoaderManager lm = LoaderManager.getInstance(NoteFragment.this);
          LoaderUtil.runLoader(
              lm,
              406,
              args,
              new LoaderCallbacks<Result<Integer>>() {
                @NonNull
                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                  String noteId = args.getString("noteId");
                  MoveNoteToTrashLoader loader = new MoveNoteToTrashLoader(mActivity);
                  loader.setNoteId(noteId);
                  return loader;
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> result) {
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {
                }
              });

          if (mCallbacks != null) {
            mCallbacks.onMoveToTrash();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Restores from the trash through loader 411 with no confirmation; the result is not checked.
   */
  private void restore(final String noteId) {
    Bundle args = new Bundle();
    args.putString("noteId", noteId);

    LoaderManager lm = LoaderManager.getInstance(this);
    LoaderUtil.runLoader(
        lm,
        411,
        args,
        new LoaderCallbacks<Result<Integer>>() {
          @NonNull
          @Override
          public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
            String noteId = args.getString("noteId");

            RestoreNoteLoader loader = new RestoreNoteLoader(mActivity);
            loader.setNoteId(noteId);
            return loader;
          }

          @Override
          public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> result) {
          }

          @Override
          public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {

          }
        });
  }

  private void delete(final String noteId) {
    // The confirmation text is formatted with a count of 1, since only this note is deleted.
    String msg = String.format(
        Locale.getDefault(),
        mActivity.getString(R.string.delete_note_confirm),
        1
    );
    new AlertDialog.Builder(mActivity)
        .setTitle(R.string.delete)
        .setMessage(msg)
        .setPositiveButton(R.string.str_ok, (dialog, which) -> {
          Bundle args = new Bundle();
          args.putString("noteId", noteId);
          // This overload takes the fragment itself rather than a LoaderManager; loader 404
          // performs the permanent delete.
          LoaderUtil.runLoader(
              NoteFragment.this,
              404,
              args,
              new LoaderCallbacks<Result<Integer>>() {
                @NonNull
                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                  String noteId = args.getString("noteId");
                  DeleteNoteLoader loader = new DeleteNoteLoader(mActivity);
                  loader.setNoteId(noteId);
                  return loader;
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> integerResult) {
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {

                }
              });
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Leaves a joined note through loader 601, passing the owner name looked up from the linked
   * account. The host is told immediately, without waiting for the loader.
   */
  private void exitJoined(final String noteId) {
    Bundle args = new Bundle();
    args.putString("noteId", noteId);
    LoaderUtil.runLoader(
        this,
        601,
        args,
        new LoaderCallbacks<Result<Integer>>() {
          @NonNull
          @Override
          public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
            String objId = args.getString("noteId");
            ExitJoinedLoader loader = new ExitJoinedLoader(mActivity, ShortcutDao.Category.NOTE);
            loader.setObjId(objId);
            // The username is resolved when the loader is created, from the UID linked to the
            // current account.
            long linkedUID = NetUtils.getLinkedUID(mActivity);
            String owner = NetUtils.getOwnerName(mActivity, linkedUID);
            loader.setUsername(owner);
            return loader;
          }

          @Override
          public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> result) {

          }

          @Override
          public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {

          }
        }
    );
    if (mCallbacks != null) mCallbacks.onExitJoined();
  }

  private void prepareMail() {
    // With no pending inline image downloads the mail is built at once. Otherwise a prompt waits
    // until all downloads finish, unless the user skips or cancels.
    if (mDownloadManager.getRefTaskCount() <= 0) {
      prepareMailAttachment();
      return;
    }

    View checkView = View.inflate(mActivity, R.layout.dialog_inline_download_progress, null);
    // Callbacks are replaced on each call. When the last download ends, the prompt is dismissed
    // and mail preparation continues.
    mDownloadManager.setCallbacks(
        new DownloadManager.Callbacks() {
          @Override
          public void onDownloadFinished(String note_id, String file_id, String ref) {
          }

          @Override
          public void onAllDownloadsFinished() {
            if (mInlineDownloadPrompt != null) mInlineDownloadPrompt.dismiss();
            prepareMailAttachment();
          }
        }
    );

    // Only one prompt is shown; a second tap while it is up just re-registers the callbacks.
    if (mInlineDownloadPrompt == null) {
      mInlineDownloadPrompt = new AlertDialog.Builder(mActivity)
          .setTitle(R.string.download)
          .setView(checkView)
          .setPositiveButton(
              R.string.skip,
              (dialog, which) -> {
                // Skip detaches the callbacks so a later download finish does not start a second
                // mail, then builds the mail with what is available.
                mDownloadManager.setCallbacks(null);
                mInlineDownloadPrompt = null;
                prepareMailAttachment();
              }
          )
          .setNegativeButton(
              R.string.cancel,
              (dialog, which) -> {
                // Cancel also detaches the callbacks, so finishing downloads no longer trigger a
                // mail.
                mDownloadManager.setCallbacks(null);
                mInlineDownloadPrompt = null;
              }
          ).create();
      mInlineDownloadPrompt.setCanceledOnTouchOutside(false);
      mInlineDownloadPrompt.show();
    }
  }

  private void prepareMailAttachment() {
    if (mAttachmentCount > 0) {
      MailAttachmentListDialogFragment dialog =
          MailAttachmentListDialogFragment.newInstance(mNoteId);
      // With attachments, the picker's selection is passed to prepareMailContent; without any,
      // mail content is built with no attachments.
      dialog.setCallbacks(this::prepareMailContent);
      dialog.show(requireFragmentManager(), NoteSortOptionDialogFragment.TAG);
    } else {
      prepareMailContent(null);
    }
  }

  private void prepareMailContent(final List<String> attachments) {
    // Inline images or chosen attachments need stream extras, so the note is sent as plain text
    // with ACTION_SEND_MULTIPLE. Otherwise the HTML body goes to a mailto intent.
    if (mRefs != null && mRefs.size() > 0) {
      execJS(JavascriptHandler.API.GET_MAIL_TEXT, json -> {
        // The JavaScript result is JSON-decoded and any surrounding quote is stripped. Example: a
        // decoded value of "hi" with its quotes becomes hi.
        final String contents = mGson.fromJson(json, String.class)
            .replaceAll("\"$", "").replaceAll("^\"", "");
        sendMailText(contents, attachments);
      });
    } else if (attachments != null && attachments.size() > 0) {
      execJS(JavascriptHandler.API.GET_MAIL_TEXT, json -> {
        final String contents = mGson.fromJson(json, String.class)
            .replaceAll("\"$", "").replaceAll("^\"", "");
        sendMailText(contents, attachments);
      });
    } else {
      execJS(JavascriptHandler.API.GET_MAIL_HTML, json -> {
        // Turns div-based lines into br breaks. Example: <div>a</div><div>b<br></div> becomes
        // <div>a</div><div>b<br/>, then a</div>b<br/>, then a<br/>b<br/>.
        String contents = mGson.fromJson(json, String.class)
            .replaceAll("\"$", "").replaceAll("^\"", "").trim()
            .replaceAll("</?br/?>[\\s]*</div>", "<br/>")
            .replaceAll("<div[^>]*>", "")
            .replaceAll("</div>", "<br/>");
        sendMailHTML(contents);
      });
    }
  }

  private void sendMailText(String contents, List<String> attachments) {
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
    intent.putExtra(Intent.EXTRA_TEXT, contents);

    ArrayList<Uri> uris = new ArrayList<>();

    // Inline images come from mRefs and chosen attachments are turned into FileProvider URIs.
    // EXTRA_STREAM is set only when at least one URI exists.
    if (mRefs != null && mRefs.size() > 0) {
      uris.addAll(mRefs.values());
    }

    if (attachments != null && attachments.size() > 0) {
      for (String attachment : attachments) {
        File file = new File(attachment);
        uris.add(Utils.getFileProviderUri(requireContext(), file));
      }
    }

    if (uris.size() > 0) {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    // Lets the receiving mail app read the content URIs attached to the intent.
    Utils.grantUriPermission(intent);

    startActivity(Intent.createChooser(intent, getString(R.string.email_note)));
  }

  private void sendMailHTML(String contents) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
    // The HTML is converted to styled text, because mailto intents carry EXTRA_TEXT rather than an
    // HTML body.
    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contents));
    startActivity(Intent.createChooser(intent, getString(R.string.email_note)));
  }

  private void save(HtmlVo vo) {
    // Passes the page's HTML with the note id, encryption flag and password, so the host can
    // re-encrypt before saving.
    mCallbacks.onSaveNote(vo, mNoteId, mEncrypt, mPassword);
  }

  /**
   * Looks up the file row for an image ref under a parent id; callers pass the note id. A null or
   * empty cursor yields an empty FileRowInfo, and with several rows the last one wins.
   */
  private FileRowInfo getImageDetail(String ref, String nbId) {
    FileRowInfo data = new FileRowInfo();
    ContentResolver resolver = requireContext().getContentResolver();
    Cursor cursor = resolver.query(
        NoteProvider.CONTENT_URI_FILES,
        null,
        "ref = ? AND parent_id = ?",
        new String[]{ref, nbId},
        null
    );
    if (cursor == null) return data;
    if (cursor.getCount() == 0) {
      IOUtils.closeSilently(cursor);
      return data;
    }

    while (cursor.moveToNext()) {
      data = new FileRowInfo();
      data.remote_id = cursor.getString(cursor.getColumnIndex("remote_file_id"));
      data.parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
      data.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
      data.filename = cursor.getString(cursor.getColumnIndex("filename"));
    }
    IOUtils.closeSilently(cursor);

    return data;
  }

  /**
   * Sticky delivery on the main thread covers downloads that finish while the fragment is stopped.
   * Removing the event afterwards keeps it from being handled again on the next registration.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onReceiveDownloadEvent(@NonNull DownloadFileFragment.DownloadEvent event) {
    // Success saves the file into Downloads and a user cancel shows a toast; other failures show
    // nothing.
    if (event.isSuccess()) {
      saveFileIntoDownload(event.getFile(), event.getFileName());
    } else if (event.isCancelByUser()) {
      Toast.makeText(requireContext(), R.string.str_download_cancel, Toast.LENGTH_SHORT).show();
    }

    EventBus.getDefault().removeStickyEvent(event);
  }

  private void saveFileIntoDownload(File file, String filename) {
    Context context = getContext();
    // Bails out with a log line when detached or when the file can't be read; the log records only
    // whether the context was missing.
    if (context == null || !file.canRead()) {
      SyLog.d("Can not save image to download [" + (context == null) + "]");
      return;
    }

    // A null destination means the copy failed; otherwise the path is shortened for display before
    // the confirmation dialog.
    String dest = FileHelper.copyAttachmentToDownload(context, file, filename);
    if (dest == null) {
      Toast.makeText(context, R.string.str_failed, Toast.LENGTH_SHORT).show();
      return;
    }

    dest = FileHelper.trimPathToDownload(dest, true);
    showDownloadDoneDialog(dest);
  }

  private void showDownloadDoneDialog(String path) {
    Context context = getContext();
    if (context == null) return;

    String template = getString(R.string.str_image_is_saved_to);
    // The template marks where the path goes with {0}, which is replaced with the shortened path.
    String msg = template.replace("{0}", path);
    new AlertDialog.Builder(context)
        .setMessage(msg)
        .setPositiveButton(R.string.str_ok, null)
        .show();
  }

  private void execJS(JavascriptHandler.API api,
                      ValueCallback<String> valueCallback, String... args) {
    // Builds the call from the API name and string arguments, then runs it on the UI thread.
    // WebView methods must run there, and some callers are on the search Timer thread. The result
    // callback may be null.
    final String cmd = JavascriptHandler.buildCommand(api, args);
    mActivity.runOnUiThread(() -> mWebView.evaluateJavascript(cmd, valueCallback));
  }


  // <Callbacks> //////////////////////////////////////////////////////////////////////////////////
  private final LoaderCallbacks<Result<NoteDao>> mNoteLoaderCallbacks =
      new LoaderCallbacks<Result<NoteDao>>() {

        @NonNull
        @Override
        public Loader<Result<NoteDao>> onCreateLoader(int id, Bundle args) {
          // Fetches the note for the ids held when the loader is created; onResume recreates it
          // after every pause.
          return new FetchNoteLoader(mActivity, mNotebookId, mNoteId);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Result<NoteDao>> loader, Result<NoteDao> result) {
          // On failure the empty state shows with a message picked by exception type. A missing
          // file means the note is not synced yet, an ErrorCodeException supplies its own
          // resource, and anything else is mapped by HttpConnectException. OK then asks the host
          // to close the note.
          if (result.hasException()) {
            setContentEmpty(true);

            Exception e = result.getException();
            int resId;
            if (e instanceof FileNotFoundException) {
              resId = R.string.error_note_not_sync;
            } else if (e instanceof ErrorCodeException) {
              resId = ((ErrorCodeException) e).getCode().getResId();
            } else {
              resId = HttpConnectException.getResId(e);
            }

            new ErrMsg(mActivity)
                .setTitle(R.string.link)
                .setMessage(resId)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                  if (mCallbacks != null) {
                    mCallbacks.onCancelClicked();
                  }
                })
                .show();
            return;
          }

          mNoteDao = result.getResult();
          // A successful load with no note shows the empty state and stops before any menu or
          // content work.
          if (mNoteDao == null) {
            setContentEmpty(true);
            setContentShown(true);
            return;
          }

          // Copies the note's state into fields that the menu, mail, save and decrypt paths read
          // later.
          mTitle = mNoteDao.getTitle();
          mPerm = mNoteDao.getPerm();
          mEncrypt = mNoteDao.isEncrypt();
          mSourceURL = mNoteDao.getSourceURL();
          mRecycle = mNoteDao.isRecycle();
          mIsShortcut = mNoteDao.isShortcut();
          updateShortcutMenuItem(mIsShortcut);

          mAttachmentCount = mNoteDao.getAttachmentCount();

          // Refreshes the attachment badge now, since the menu may have been built before the
          // count was known.
          if (mMenu != null && !mInSearchMode) {
            MenuItem menuItem = mMenu.findItem(R.id.attachment);
            NoteUtils.updateAttachmentMenuItemWithBadge(
                menuItem,
                mAttachmentCount,
                view -> onOptionsItemSelected(menuItem)
            );
          }

          // The page is already loaded, so refresh its title and font size directly.
          if (mHasPageLoaded) {
            execJS(JavascriptHandler.API.SET_TITLE, null, mTitle);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String fontSize = sp.getString("default_font_size", "syno-fontsize-x-small");
            execJS(JavascriptHandler.API.SET_DEFAULT_FONT_SIZE, null, fontSize);
          }

          // Loads or decrypts the content, then enables the options menu so it is built from the
          // fields just set.
          invalidateContent();

          setHasOptionsMenu(true);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Result<NoteDao>> loader) {
        }

        private void invalidateContent() {
          String html = NoteUtils.getContent(mNoteId);
          // Skips reloading when the stored HTML equals the last loaded non-empty HTML, such as on
          // a resume with no change.
          if (!TextUtils.isEmpty(mHtml) && mHtml.equals(html)) return;
          mHtml = html;

          if (mEncrypt) {
            // A password kept from an earlier successful decrypt is reused; with none stored, the
            // user is prompted.
            mPassword = NetUtils.getNotePassword(mActivity, mNoteId);

            if (TextUtils.isEmpty(mPassword)) {
              showPasswordInput();
            } else {
              decryptNote(mHtml, mPassword);
            }

          } else {
            // Plain notes skip decryption: the loaded flag is re-armed, and onPageFinished injects
            // mContent once the page loads.
            if (mSynoWebViewClient != null) mSynoWebViewClient.resetLoaded();
            mContent = mHtml;
            mWebView.loadUrl(READONLY_URL);
          }
        }

        private void showPasswordInput() {
          // Does nothing while either prompt is up, so repeated loads or failures stack no
          // dialogs.
          if (mPasswordPrompt != null ||
              mDecryptFailedPrompt != null) return;

          View checkView = View.inflate(mActivity, R.layout.dialog_enter_passwd, null);
          mPasswordPrompt = new AlertDialog.Builder(mActivity)
              .setTitle(R.string.login_password)
              .setView(checkView)
              .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                mPasswordPrompt = null;
                final AlertDialog ad = (AlertDialog) dialog;
                EditText uiPassword = ad.findViewById(R.id.password);
                // The typed password starts a decrypt. A wrong password ends in showDecryptFailed,
                // whose OK brings this prompt back.
                mPassword = uiPassword.getText().toString();
                decryptNote(mHtml, mPassword);
              })
              .setNegativeButton(R.string.cancel, (dialog, which) -> {
                mPasswordPrompt = null;
                if (mCallbacks != null) mCallbacks.onCancelClicked();
              })
              .create();

          // Only the buttons close the prompt, so the user must either try a password or cancel
          // out of the note.
          mPasswordPrompt.setCancelable(false);
          mPasswordPrompt.setCanceledOnTouchOutside(false);
          // Clearing the field on any dismissal lets the next load or failure show the prompt
          // again.
          mPasswordPrompt.setOnDismissListener(dialog -> mPasswordPrompt = null);

          mPasswordPrompt.show();
        }

        private void decryptNote(String html, final String password) {
          // Aborts an unfinished earlier attempt so only the latest password's result reaches the
          // page.
          if (mDecryptTask != null && !mDecryptTask.isComplete()) {
            mDecryptTask.abort();
          }

          mDecryptTask = new DecryptNoteTask();
          mDecryptTask.setCipherText(html);
          mDecryptTask.setKey(password);
          // Any decryption error closes the progress dialog and shows the wrong-password dialog.
          mDecryptTask.setOnGenericExceptionListener(e -> {
            mProgressDialog.dismiss();
            showDecryptFailed();
          });
          mDecryptTask.setOnCompleteListener(content -> {
            mProgressDialog.dismiss();
            if (mSynoWebViewClient != null) mSynoWebViewClient.resetLoaded();
            mContent = content;
            mWebView.loadUrl(READONLY_URL);

            // The password is stored only after a successful decrypt, so later loads of this note
            // skip the prompt.
            NetUtils.setNotePassword(mActivity, mNoteId, password);
          });
          mDecryptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

          // Shown after the task starts; cancelling it aborts the task through the listener set in
          // onCreateView.
          mProgressDialog.show();
        }

        private void showDecryptFailed() {
          // Mirrors showPasswordInput: no failure dialog while either prompt exists.
          if (mDecryptFailedPrompt != null ||
              mPasswordPrompt != null) return;
          mDecryptFailedPrompt = new AlertDialog.Builder(mActivity)
              .setTitle(R.string.decrypt)
              .setMessage(R.string.error_password)
              .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                mDecryptFailedPrompt = null;
                showPasswordInput();
              })
              .create();
          mDecryptFailedPrompt.setOnDismissListener(dialog -> mDecryptFailedPrompt = null);
          mDecryptFailedPrompt.show();
        }
      };

  private final LoaderCallbacks<Cursor> mTodoLoaderCallbacks =
      new LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
          String[] projection = new String[]{"object_id", "done"};

          return new CursorLoader(
              mActivity,
              TodoProvider.CONTENT_URI_TODOS,
              projection,
              "note_id = ?",
              new String[]{mNoteId},
              null
          );
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
          // Results arriving after detachment are ignored, since the menu and activity may be
          // gone.
          if (!isAdded()) return;

          if (data != null) {
            // The map is rebuilt from the cursor. done equal to 1 counts as finished and any other
            // value as remaining.
            mTodoMap.clear();
            while (data.moveToNext()) {
              String key = data.getString(data.getColumnIndex("object_id"));
              int done = data.getInt(data.getColumnIndex("done"));
              mTodoMap.put(key, done == 1);
            }

            if (mMenu != null && !mInSearchMode) {
              MenuItem todoMenuItem = mMenu.findItem(R.id.todo);
              int total = mTodoMap.size();
              int remain = 0;
              for (Entry<String, Boolean> entry : mTodoMap.entrySet()) {
                if (!entry.getValue()) ++remain;
              }
              NoteUtils.updateTodoMenuItemWithBadge(
                  mActivity,
                  todoMenuItem,
                  mEncrypt,
                  total,
                  remain,
                  view -> onOptionsItemSelected(todoMenuItem)
              );
            }
          }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
      };

  private final JavascriptHandler.Listener mJsCallbacks = new JavascriptHandler.Listener() {
    @Override
    public void onImageTapped(@NonNull String json) {
      final ImageVo vo = mGson.fromJson(json, ImageVo.class);
      // Taps are ignored unless the image resolves to a local file that exists.
      final File file = Utils.getTappedImageFile(vo);
      //noinspection ConstantConditions
      if (file == null) return;
      if (!file.exists()) return;

      final FileRowInfo info = getImageDetail(vo.getRef(), mNoteId);

      final String[] options = getResources().getStringArray(R.array.inline_image);
      final List<String> optionList = new ArrayList<>(Arrays.asList(options));

      // The save-raw option is dropped when the image has neither a remote id nor a temp file,
      // since there is no original to fetch.
      final boolean showSaveOption = !info.hasRemoteId() && !info.hasTempFile();
      if (showSaveOption) {
        optionList.remove(getString(R.string.str_save_raw));
      }

      AlertDialog dialog = new AlertDialog.Builder(mActivity)
          .setTitle(R.string.options)
          .setItems(optionList.toArray(new String[0]), (dialogInterface, which) -> {
            // Index 0 saves the displayed image file into Downloads, with no file name given.
            if (which == 0) {
              // save
              saveFileIntoDownload(file, null);
              return;
            }

            final boolean hasSaveOption = optionList.contains(getString(R.string.str_save_raw));
            // With the save-raw option present, index 1 fetches the original and index 2 opens the
            // viewer. Without it, index 1 opens the viewer.
            if (which == 2 || (!hasSaveOption && which == 1)) {
              // view original
              Uri uri = Utils.getFileProviderUri(requireContext(), file.getAbsoluteFile());
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              intent.setDataAndType(uri, "image/*");
              Utils.grantUriPermission(intent);
              mActivity.startActivity(intent);

            } else if (hasSaveOption && which == 1) {
              // trigger download
              if (info.hasTempFile()) {
                // A temp copy is saved directly. Otherwise the download dialog fetches it, and the
                // result arrives later as a sticky DownloadEvent.
                saveFileIntoDownload(info.getTempFile(), info.filename);
              } else if (info.hasRemoteId()) {
                showDownloadDialog(info.filename, info.parent_id, info.remote_id);
              }
            }
          })
          .create();

      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
    }

    @Override
    public void onPaintingTapped(@NonNull String json) {
      // Paintings get the same option dialog as inline images.
      onImageTapped(json);
    }

    @Override
    public void onImageStatusChanged(@NonNull String json) {
    }

    @Override
    public void onCommandStateChanged(@NonNull String json) {
      // Do nothing...
    }

    private void showDownloadDialog(String filename, String note_id, String file_id) {
      // Opens the download dialog with the file name and the parent and remote ids from the file
      // row.
      DownloadFileFragment
          .newInstance(filename, note_id, file_id)
          .show(requireFragmentManager(), "DownloadFileFragment");
    }
  };

  private final BroadcastReceiver mAttachReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int state = -1;
      // Each action maps to a state code; an unknown action leaves -1 and nothing happens. Only
      // progress, completed and exception are registered in onStart.
      switch (intent.getAction()) {
        case "com.zalvono.dsnote.DOWNLOAD_PRE_EXEC":
          state = 3;
          break;
        case "com.zalvono.dsnote.DOWNLOAD_PROGRESS":
          state = 2;
          break;
        case "com.zalvono.dsnote.DOWNLOAD_COMPLETED":
          state = 1;
          break;
        case "com.zalvono.dsnote.DOWNLOAD_EXCEPTION":
          state = 0;
          break;
      }

      switch (state) {
        case 3: // download preExec
          break;
        case 2: // download progress
          break;
        case 1: // download completed
          // A finished download swaps the page's image for the local file and stores its content
          // URI in mRefs for mailing.
          File file = (File) intent.getSerializableExtra("file");
          final String ref = intent.getStringExtra("ref");

          if (!TextUtils.isEmpty(ref)) {
            execJS(JavascriptHandler.API.UPDATE_IMAGE, null, ref, file.getPath());
            mRefs.put(ref, Utils.getFileProviderUri(requireContext(), file));
          }
          break;
        case 0: // download failed
          final String ref1 = intent.getStringExtra("ref");

          if (!TextUtils.isEmpty(ref1)) {
            // A failed download replaces the image with the transparent placeholder.
            execJS(JavascriptHandler.API.UPDATE_IMAGE, null, ref1, NO_IMG_GIF);
          }
          break;
      }
    }
  };
  // </Callbacks> /////////////////////////////////////////////////////////////////////////////////
}
