/*
 * Maps each document to its legacy counterpart and takes title, page URL and lookup from it.
 * getType finds the entry holding the legacy type that the legacy lookup returns.
 * getLocalUrlByLocale moves the legacy page URL onto the asset-loader domain. checkUrlExist turns
 * such a URL back into an asset path and tries to open it.
 */
package com.zalvono.sylibx.ui.documents.data

import android.content.Context
import java.io.IOException
import com.zalvono.sylib.ui3.help.DocumentType as LegacyDocumentType

/**
 * The documents the document screen shows. Names, titles and page names are those of
 * [LegacyDocumentType]; the local pages are the same asset files, addressed through the
 * WebViewAssetLoader domain (path "/assets/") instead of file URLs.
 */
enum class DocumentType(private val legacyType: LegacyDocumentType) {
    Unknown(LegacyDocumentType.Unknown),
    Help(LegacyDocumentType.Help),
    About(LegacyDocumentType.About),
    WhatsNew(LegacyDocumentType.WhatsNew),
    Faq(LegacyDocumentType.Faq);

    /**
     * 0 for Unknown.
     */
    val titleId: Int
        get() = legacyType.titleId

    /**
     * The page for a locale string such as "en" or "zh_TW", e.g.
     * https://appassets.androidplatform.net/assets/data/en/help.html.
     */
    fun getLocalUrlByLocale(locale: String): String =
        legacyType.localUrlTemplate
            .replace(LEGACY_ASSET_URL, ASSET_URL)
            .replace("[LOCALE]", locale)

    companion object {
        // Only this prefix is swapped, so the rest of the legacy path is kept; a template without
        // this prefix passes the first replace unchanged.
        private const val LEGACY_ASSET_URL = "file:///android_asset/"
        private const val ASSET_URL = "https://appassets.androidplatform.net/assets/"

        /**
         * Matched case-insensitively; null or an unknown name gives Unknown.
         */
        @JvmStatic
        fun getType(type: String?): DocumentType {
            val legacyType = LegacyDocumentType.getType(type)
            return values().first { it.legacyType == legacyType }
        }

        /**
         * Whether the asset behind a local page URL exists.
         */
        @JvmStatic
        fun checkUrlExist(context: Context, url: String): Boolean {
            // File URLs and URLs on other hosts never count as asset pages here.
            if (!url.startsWith(ASSET_URL)) return false
            return try {
                context.assets.open(url.substring(ASSET_URL.length)).close()
                true
            } catch (e: IOException) {
                false
            }
        }
    }
}
