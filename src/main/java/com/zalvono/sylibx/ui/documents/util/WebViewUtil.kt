/*
 * Sets how a document WebView darkens, choosing between the newer algorithmic-darkening setting
 * and the older force-dark settings by what the installed WebView supports.
 */
package com.zalvono.sylibx.ui.documents.util

import android.content.res.Configuration
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

/**
 * Dark mode of document pages.
 */
internal object WebViewUtil {

    /**
     * Lets the WebView darken pages when the app shows dark, where the WebView supports it.
     * With algorithmic darkening (WebView of Android 13 and later) pages follow the app theme
     * through prefers-color-scheme by themselves and [algorithmicDarkening] says whether pages
     * without a dark style are darkened. On older WebViews, in night mode, pages are darkened
     * when [algorithmicDarkening] is set, and [applyPrefersColorScheme] says whether a page's
     * own dark style (prefers-color-scheme) is used in place of the darkening.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setAdaptiveDarkModeIfPossible(webView: WebView, algorithmicDarkening: Boolean, applyPrefersColorScheme: Boolean) {
        val settings = webView.settings
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, algorithmicDarkening)
            // The force-dark settings below are left untouched once algorithmic darkening is
            // available.
            return
        }
        // Only the night bits of uiMode count; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // read as day, so pages stay undarkened.
        val nightMode = (webView.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Darkening needs both night mode and the flag; in day mode, or with the flag off,
            // force dark is turned off.
            WebSettingsCompat.setForceDark(
                settings,
                if (nightMode && algorithmicDarkening) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
            )
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // Set whether night mode is on or not; the strategy only shows an effect while force
            // dark is on.
            WebSettingsCompat.setForceDarkStrategy(
                settings,
                if (applyPrefersColorScheme) WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING
                else WebSettingsCompat.DARK_STRATEGY_USER_AGENT_DARKENING_ONLY
            )
        }
    }
}
