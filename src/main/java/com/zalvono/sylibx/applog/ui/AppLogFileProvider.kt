package com.zalvono.sylibx.applog.ui

import androidx.core.content.FileProvider

/**
 * The provider behind [SyLogUi.getShareFileIntent]'s content URIs (authority: the app package plus
 * ".sylibx.applog.fileprovider", paths: res/xml/applog_provider_paths.xml). A class of its own so it
 * can be declared beside the app's FileProvider.
 */
class AppLogFileProvider : FileProvider()
