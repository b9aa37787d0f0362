package com.zalvono.sylibx.applog.ui

import androidx.core.content.FileProvider

/**
 * The file provider that shares merged app logs (authority "<package>.sylibx.applog.fileprovider").
 * A class of its own, so the app can declare its own FileProvider beside it.
 */
class SyLogFileProvider : FileProvider()
