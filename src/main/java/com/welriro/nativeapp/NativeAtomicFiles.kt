package com.welriro.nativeapp

import android.util.AtomicFile
import java.io.File

/**
 * AtomicFile may leave only the ".bak" copy after an interrupted write, and openRead restores
 * from it, so the file counts as present if either exists.
 */
internal val AtomicFile.present: Boolean get() = baseFile.exists() || File("${baseFile.path}.bak").exists()

/** Replaces the whole file; failWrite keeps the previous contents, so a failed write changes nothing. */
internal fun AtomicFile.replace(bytes: ByteArray) {
    val output = startWrite()
    try {
        output.write(bytes)
        finishWrite(output)
    } catch (e: Exception) {
        failWrite(output)
        throw e
    }
}
