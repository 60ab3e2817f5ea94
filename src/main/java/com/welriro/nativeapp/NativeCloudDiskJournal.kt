/*
 * Persists per-profile cloud recovery state on the device: JSON metadata goes into private shared
 * preferences, and one pending archive per profile goes into a file under the no-backup directory.
 * Both are addressed by the same hashed profile key. Every public method synchronizes on the
 * journal instance, so calls through one instance never interleave.
 */
package com.welriro.nativeapp

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

class NativeCloudDiskJournal(context: Context) : NativeCloudJournal {
    private val preferences = context.applicationContext.getSharedPreferences("ivb_native_cloud_links_v1", Context.MODE_PRIVATE)
    /**
     * The directory is created when the journal is constructed; if it is missing and cannot be
     * made, construction fails with IllegalStateException.
     */
    private val directory = File(context.applicationContext.noBackupFilesDir, "cloud-pending-v1").also {
        check(it.isDirectory || it.mkdirs())
    }

    /**
     * Rejects blank profiles or ones over 200 characters before hashing; the hash serves as both
     * preference key and file name, so no profile text reaches the file system.
     */
    private fun key(profile: String): String {
        require(profile.isNotBlank() && profile.length <= 200)
        return NativeCloudProtocol.hash(profile.toByteArray(Charsets.UTF_8))
    }

    private fun pending(profile: String): AtomicFile = AtomicFile(File(directory, "${key(profile)}.ivbn"))

    @Synchronized
    override fun state(profile: String): JSONObject {
        // A profile with no saved metadata yields an empty JSONObject, while stored text that
        // fails to parse is treated as damage rather than absence.
        val raw = preferences.getString(key(profile), null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (error: Exception) {
            throw IllegalStateException("Cloud recovery metadata is damaged. Keep the existing files and contact support before uploading.", error)
        }
    }

    @Synchronized
    override fun save(profile: String, value: JSONObject) {
        // Caps the serialized metadata at 16,384 characters; commit writes synchronously and
        // returns false on failure, which becomes an exception so callers never proceed on unsaved
        // state.
        require(value.toString().length <= 16_384)
        if (!preferences.edit().putString(key(profile), value.toString()).commit()) {
            throw IllegalStateException("Cloud recovery metadata could not be saved. No new upload was started.")
        }
    }

    @Synchronized
    override fun writePending(profile: String, bytes: ByteArray) {
        // Archives shorter than 49 bytes are treated as incomplete.
        require(bytes.size in 49..NativeCloudProtocol.MAX_BYTES)
        val file = pending(profile)
        // AtomicFile writes to a new file and swaps it in on finishWrite; failWrite discards it,
        // so an interrupted write leaves the previous pending archive intact.
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    @Synchronized
    override fun readPending(profile: String): ByteArray = pending(profile).openRead().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16_384)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The size check runs before each append, so the collected bytes never grow past
            // MAX_BYTES even if the file on disk is larger.
            if (output.size() + count > NativeCloudProtocol.MAX_BYTES) throw IllegalArgumentException("Pending cloud archive is too large.")
            output.write(buffer, 0, count)
        }
        val bytes = output.toByteArray()
        // Mirrors the lower bound in writePending: a 40-byte file is read whole in one pass and
        // then rejected here.
        if (bytes.size < 49) {
            throw IllegalArgumentException("Pending cloud archive is incomplete. Keep the recovery reference and review the cloud copy.")
        }
        bytes
    }

    @Synchronized
    override fun clearPending(profile: String) {
        // Only the archive file is removed; the profile's metadata in preferences is left as it
        // is.
        pending(profile).delete()
    }
}
