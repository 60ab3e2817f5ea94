/*
 * Stores one profile's state as a single JSON object in an AtomicFile, re-reading the file on
 * every read with no cache. Read, write and clear are synchronized on the instance, which
 * LanReceiptArchive also locks. The companion builds the file paths that both classes use.
 */
package com.welriro.nativeapp

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * The pairing, operation log and pending sign-out of one shop profile, kept in one file under
 * noBackupFilesDir (never in backups). Each write is complete on disk before it returns.
 */
internal class LanVault(context: Context, profileId: String) {
    private val file = file(context, profileId, "vault")

    @Synchronized
    fun read(): JSONObject {
        // A missing file, such as after clear, reads as an empty object rather than an error.
        if (!file.present) return JSONObject()
        return try {
            JSONObject(String(file.readFully(), Charsets.UTF_8))
        } catch (error: Exception) {
            // Damaged state is raised, never replaced by a blank one that would forget operations.
            throw IllegalStateException("The saved shop pairing is damaged. Keep this device's files and contact support.", error)
        }
    }

    @Synchronized
    fun write(value: JSONObject) = write(file, value)

    @Synchronized
    fun clear() {
        file.delete()
    }

    companion object {
        /** The file of one kind of state of a profile, named by the hash of its id. */
        fun file(context: Context, profileId: String, kind: String): AtomicFile {
            // Creates the shared folder on first use. check throws IllegalStateException if the
            // folder is neither present nor creatable. Each kind gets its own file beside the
            // others, such as <hash>.vault.json and <hash>.receipts.json.
            val folder = File(context.noBackupFilesDir, "lan-shops-v1").also { check(it.isDirectory || it.mkdirs()) }
            return AtomicFile(File(folder, "${NativeCloudProtocol.hash(profileId.toByteArray(Charsets.UTF_8))}.$kind.json"))
        }

        fun write(file: AtomicFile, value: JSONObject) = file.replace(value.toString().toByteArray(Charsets.UTF_8))
    }
}
