/*
 * Shows a help document in a WebView, picking between an online page and a bundled local page.
 * onCreate resolves the document type and app name from the arguments and builds both URLs from
 * the type's templates. onCreateView builds the WebView, which restores saved state if there is
 * any. Otherwise, for types with an online version, it checks the online URL on a background
 * network task and loads it on a success status, or loads the local URL on failure or error.
 * onActivityCreated makes the WebView the ProgressFragment content, and page start and finish
 * events toggle the progress indicator.
 */
package com.zalvono.sylib.ui3.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.devspark.progressfragment.nativefragment.ProgressFragment;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.ui3.fragment.IfTitleFragment;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylib.util.ISOUtils;
import com.zalvono.sylib.util.PackageUtils;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HelpFragment extends ProgressFragment implements IfTitleFragment {
    private static final String LOG_TAG = HelpFragment.class.getSimpleName();
    /**
     * Key of the WebView state bundle, written in onSaveInstanceState and read back in
     * getWebViewByType.
     */
    private static final String SAVED_INSTANCE__WEBVIEW_STATE = "webview_state";

    /**
     * Used when the fragment has no arguments.
     */
    private DocumentType mDocumentType = DocumentType.Help;
    private WebView mWebView;
    private String mOnlineUrl = "";
    private String mLocalUrl = "";
    private String mAppName;

    public static HelpFragment newInstance(String type, String appName) {
        HelpFragment fragment = new HelpFragment();
        Bundle argument = new Bundle();
        argument.putString(HelpActivity.KEY_TYPE, type);
        argument.putString(HelpActivity.KEY_APP_NAME, appName);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = getArguments();
        if (argument != null) {
            mDocumentType = DocumentType.getType(argument.getString(HelpActivity.KEY_TYPE));
            mAppName = argument.getString(HelpActivity.KEY_APP_NAME);
        }

        // Init url.
        Activity activity = getActivity();
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = PackageUtils.getSynoAppName(activity);
        }
        // Both URLs must be set here, before onCreateView, because the network task and its
        // listeners read these fields later.
        mOnlineUrl = getOnlineUrl(activity, mAppName, mDocumentType);
        mLocalUrl = getLocalUrl(activity, mDocumentType);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is built before super creates the progress layout, but it only becomes the
        // content in onActivityCreated.
        mWebView = getWebViewByType(getActivity(), mDocumentType, mAppName, savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mWebView);
    }

    @Override
    public int getTitleResId() {
        return mDocumentType.getTitleId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle webViewState = new Bundle();
        // mWebView is created in onCreateView, so this expects the view to exist.
        mWebView.saveState(webViewState);
        outState.putBundle(SAVED_INSTANCE__WEBVIEW_STATE, webViewState);
    }

    private WebView getWebViewByType(final Context context, final DocumentType documentType, final String appName, Bundle savedInstanceState) {
        final WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressView(false);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link is offered to other apps first; returning true stops the WebView from
                // loading it. Only when no activity can handle it does the WebView navigate
                // itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setFocusable(true);

        // Saved state takes precedence, so no URL is loaded and no network check runs.
        if (savedInstanceState != null) {
            // If we have onSaveInstanceState saved in local
            webView.restoreState(savedInstanceState.getBundle(SAVED_INSTANCE__WEBVIEW_STATE));
        } else if (documentType.hasOnline() && appName != null) {
            // If we want check online url valid
            NetworkTask<Void, Void, Boolean> task = new NetworkTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doNetworkAction() throws IOException {
                    // Runs off the UI thread; true only when the online page answers with a
                    // success status.
                    return validStatusCode(mOnlineUrl);
                }
            };

            task.setOnCompleteListener(new NetworkTask.OnCompleteListener<Boolean>() {

                @Override
                public void onComplete(Boolean result) {
                    // The result is unboxed, so the task must deliver a non-null Boolean.
                    if (result) {
                        // If valid we use online url
                        webView.loadUrl(mOnlineUrl);
                    } else {
                        // If invalid we use local url
                        webView.loadUrl(mLocalUrl);
                    }
                }
            });

            task.setOnExceptionListener(new NetworkTask.OnExceptionListener() {

                @Override
                public void onException(Exception e) {
                    // If have any error we use local url
                    webView.loadUrl(mLocalUrl);
                }
            });

            // THREAD_POOL_EXECUTOR lets the check run alongside other tasks instead of queuing on
            // the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            webView.loadUrl(mLocalUrl);
        }

        return webView;
    }

    /**
     * Uses a new client for each check; the body is closed in finally even after the early return,
     * and any IOException counts as unavailable.
     */
    private boolean validStatusCode(String url) {
        SyHttpClient client = new SyHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        ResponseBody responseBody = null;
        try {
            Response response = client.newCall(request).execute();
            responseBody = response.body();
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeSilently(responseBody);
        }
    }

    private String getLocalUrl(final Context context, DocumentType documentType) {
        String targetUrl = documentType.getLocalUrlTemplate();
        // Example: a template containing /[LOCALE]/ gets the device locale string in that spot; if
        // the resulting page is missing it is rebuilt with English.
        targetUrl = targetUrl.replace("[LOCALE]", ISOUtils.getLocaleString(context));

        // Fallback language to English if target language not exist in our local document
        if (!DocumentType.checkUrlExist(context, targetUrl)) {
            targetUrl = documentType.getLocalUrlTemplate();
            // Locale.ENGLISH.toString() gives "en", so the fallback is always the English page.
            return targetUrl.replace("[LOCALE]", Locale.ENGLISH.toString());
        }

        return targetUrl;
    }

    private String getOnlineUrl(final Context context, String appName, DocumentType documentType) {
        String languageString = ISOUtils.getLanguageString(context);
        // Types without an online version use the local template here; their URL is built but
        // never loaded, since only the local URL is used for them.
        String onlineUrlTemplate = documentType.getLocalUrlTemplate();
        if (documentType.hasOnline()) {
            onlineUrlTemplate = documentType.getOnlineUrlTemplate();
        }
        String version = HelpPreferences.getReleaseVersionInBuild(context);

        // Each placeholder is replaced only where it appears, so a template without [APP_NAME] or
        // [VERSION] is left unchanged in those places.
        String targetUrl = onlineUrlTemplate
                .replace("[LOCALE]", languageString)
                .replace("[APP_NAME]", appName)
                .replace("[VERSION]", version);

        return targetUrl;
    }

    private void showProgressView() {
        setContentShown(false);
    }

    private void hideProgressView(boolean isEmpty) {
        setContentShown(true);
        // The only caller passes false, so a finished page always shows as content and never as
        // the empty state.
        setContentEmpty(isEmpty);
    }
}
