/*
 * Persists one JSON state object per profile. file maps a profile name to a file named by its
 * hash; load parses that file and save replaces it whole. Because both methods share the instance
 * lock, a load never sees a half-finished save made through the same journal.
 */
package com.welriro.nativeapp

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * Keeps the sync state of each business in its own file under noBackupFilesDir. The state holds
 * whole snapshots (base, joining, pending), so it is written with AtomicFile rather than kept in
 * preferences. Every method is synchronized on this instance.
 */
class NativeSyncDiskJournal(context: Context) : NativeSyncJournal {
    /**
     * Construction fails when the folder is neither present nor creatable, so a journal never
     * exists without its directory.
     */
    private val directory = File(context.applicationContext.noBackupFilesDir, "sync-journal-v1").also {
        check(it.isDirectory || it.mkdirs())
    }

    private fun file(profile: String): AtomicFile {
        require(profile.isNotBlank() && profile.length <= 200)
        // The profile text itself never becomes a path; only its hash names the file.
        return AtomicFile(File(directory, "${NativeCloudProtocol.hash(profile.toByteArray(Charsets.UTF_8))}.json"))
    }

    @Synchronized
    override fun load(profile: String): JSONObject {
        val file = file(profile)
        // A profile with nothing saved yet starts from an empty object.
        if (!file.present) return JSONObject()
        return try {
            JSONObject(String(file.readFully(), Charsets.UTF_8))
        } catch (error: Exception) {
            // Damaged state is raised rather than treated as empty, so a saved request is never lost.
            throw IllegalStateException("Sync recovery state is damaged. Keep the existing files and contact support before syncing.", error)
        }
    }

    @Synchronized
    override fun save(profile: String, state: JSONObject) {
        // The whole state is serialized and written in one call; nothing is merged with what was
        // on disk.
        file(profile).replace(state.toString().toByteArray(Charsets.UTF_8))
    }
}
