/*
 * Turns a File, or a path string through an extra File, into a SynoFile with that path.
 */
package com.zalvono.sylibx.synofile

import java.io.File

/**
 * A file on the local file system, named by path. It is a [File], so every file operation of the
 * JDK and of the Kotlin library applies to it.
 */
class SynoFile(file: File) : File(file.path) {
    constructor(path: String) : this(File(path))
}
