package com.zalvono.sylibx.synofile

import java.io.File
import java.io.IOException

/**
 * Copies this file, or this folder with everything under it, to [target]; the same contract as
 * Kotlin's [File.copyRecursively]. [onError] decides for each failing file whether to skip it or
 * stop; on stop the copy ends and false is returned.
 *
 * @return true when the whole tree was copied
 */
fun File.copyRecursivelySyno(
    target: File,
    overwrite: Boolean = false,
    onError: (File, IOException) -> OnErrorAction = { _, exception -> throw exception }
): Boolean = copyRecursively(target, overwrite, onError)
