/*
 * Shows a bundled document for a DocumentType in a WebView, serving its pages from the app's
 * assets through WebViewAssetLoader. newInstance stores the type and two dark-mode flags in the
 * arguments, and onCreate reads them back. onViewCreated finds the views, adds window-inset
 * margins and then calls configureWebView. configureWebView either loads the page URL for the
 * current locale or restores the WebView state saved in onSaveInstanceState. The inner client
 * serves asset requests, sends link taps out as intents, and swaps the loading view and the
 * WebView while a page loads.
 */
package com.zalvono.sylibx.ui.documents.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import com.zalvono.sylib.util.ISOUtils
import com.zalvono.sylibx.ui.documents.R
import com.zalvono.sylibx.ui.documents.data.DocumentType
import com.zalvono.sylibx.ui.documents.util.UrlUtil
import com.zalvono.sylibx.ui.documents.util.WebViewUtil
import com.zalvono.sylibx.ui.style.InsetsHelper
import java.util.Locale

internal class DocumentFragment() : Fragment() {

    companion object {

        /**
         * A null type is passed unchanged to DocumentType.getType in onCreate.
         */
        fun newInstance(type: String?, algorithmicDarkening: Boolean = true, applyPrefersColorScheme: Boolean = true): DocumentFragment {
            val fragment = DocumentFragment()
            Bundle().apply {
                putString(ARGUMENT__TYPE, type)
                putBoolean(ARGUMENT__ALGORITHMIC_DARKENING, algorithmicDarkening)
                putBoolean(ARGUMENT__APPLY_PREFERS_COLOR_SCHEME, applyPrefersColorScheme)
            }.also {
                fragment.arguments = it
            }
            return fragment
        }

        private const val SAVED_INSTANCE__WEBVIEW_STATE = "webview_state"
    }

    private var mWebView: WebView? = null
    private var mLoadingView: View? = null
    /**
     * These defaults stay in place when arguments is null, and the boolean reads also fall back to
     * true when a key is missing.
     */
    private var mDocumentType: DocumentType = DocumentType.Help
    private var mAlgorithmicDarkening = true
    private var mApplyPrefersColorScheme = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            mDocumentType = DocumentType.getType(it.getString(ARGUMENT__TYPE))
            mAlgorithmicDarkening = it.getBoolean(ARGUMENT__ALGORITHMIC_DARKENING, true)
            mApplyPrefersColorScheme = it.getBoolean(ARGUMENT__APPLY_PREFERS_COLOR_SCHEME, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ui_doc_fragment_document, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mLoadingView = view.findViewById(R.id.progress_container)
        // If the view is not found, mWebView is null and requireNotNull below throws
        // IllegalStateException.
        mWebView = view.findViewById<WebView?>(R.id.webView)?.apply {
            with(InsetsHelper) {
                // Adds the bottom, left and right system-bar, cutout and tappable-element insets
                // to the margins the view had when insets first arrived. With the default
                // condition, nothing is registered below API R.
                this@apply.applyWindowInsets(InsetsHelper.Direction.BOTTOM or InsetsHelper.Direction.HORIZONTAL, InsetsHelper.Mode.MARGIN)
            }
        }

        configureWebView(requireNotNull(mWebView), savedInstanceState)
    }

    /**
     * Reads mDocumentType, so it returns the Help title until onCreate has run.
     */
    val titleResId: Int
        get() = mDocumentType.titleId

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state goes into a nested bundle under one key, and configureWebView reads the same
        // key back.
        outState.putBundle(
            SAVED_INSTANCE__WEBVIEW_STATE,
            Bundle().also { mWebView?.saveState(it) })
    }

    private fun configureWebView(webView: WebView, savedInstanceState: Bundle?) =
        webView.apply {
            val context = webView.context
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                .build()
            // Page requests go to the loader, and link taps become intents.
            webViewClient = LocalContentWebViewClient(assetLoader)

            settings.apply {
                // With file access off, assets reach the page only through the loader's
                // interception.
                allowFileAccess = false
                // enable JavaScript
                javaScriptEnabled = true
            }
            isFocusable = true

            // A fresh start loads the document. After recreation, the saved history is restored
            // instead, and nothing loads if that key is absent.
            if (savedInstanceState == null)
                loadUrl(getLocalUrl(context, mDocumentType)) // Load content if any
            else {
                savedInstanceState.getBundle(SAVED_INSTANCE__WEBVIEW_STATE)?.also { restoreState(it) }
            }

            // Adaptive Dark Mode Logic
            WebViewUtil.setAdaptiveDarkModeIfPossible(webView, mAlgorithmicDarkening, mApplyPrefersColorScheme)
        }

    /**
     * If no page exists for the current locale string, the English page is used, and that English
     * URL is not checked.
     */
    private fun getLocalUrl(context: Context, type: DocumentType): String {
        val locale = ISOUtils.getLocaleString(context)
        var url = type.getLocalUrlByLocale(locale)
        if (!DocumentType.checkUrlExist(context, url))
            url = type.getLocalUrlByLocale(Locale.ENGLISH.toString())
        return url
    }

    private inner class LocalContentWebViewClient(private val assetLoader: WebViewAssetLoader) : WebViewClientCompat() {
        /**
         * Returns null for paths outside /assets/, so WebView fetches those itself.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            assetLoader.shouldInterceptRequest(request.url)

        /**
         * Returns true only when UrlUtil supplies an intent and startActivity succeeds. If there
         * is no intent or any throwable occurs, it returns false and the WebView loads the URL
         * itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val context = view.context
            return try {
                val url = request.url.toString()
                UrlUtil.getWebPageIntent(context, url)?.let {
                    context.startActivity(it)
                    true
                } ?: false
            } catch (th: Throwable) {
                false
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Keeps the WebView hidden behind the progress container until onPageFinished swaps
            // them back.
            mWebView?.visibility = View.INVISIBLE
            mLoadingView?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            mWebView?.visibility = View.VISIBLE
            mLoadingView?.visibility = View.INVISIBLE
            super.onPageFinished(view, url)
        }
    }
}

/**
 * These keys link newInstance with onCreate; they are private to this file.
 */
private const val ARGUMENT__TYPE = "type"
private const val ARGUMENT__ALGORITHMIC_DARKENING = "algorithmic_darkening"
private const val ARGUMENT__APPLY_PREFERS_COLOR_SCHEME = "apply_prefers_color_scheme"
