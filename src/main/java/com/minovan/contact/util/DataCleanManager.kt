package com.minovan.contact.util

import android.content.Context
import java.io.File

/**
 * Deletes the app's caches and files.
 */
object DataCleanManager {
    /** Empties the internal and external cache folders; "succeed" when all went, else "fail". */
    fun clearAllCache(context: Context): String {
        var ok = true
        // externalCacheDir is null when shared storage is unavailable, and listOfNotNull drops it.
        for (dir in listOfNotNull(context.cacheDir, context.externalCacheDir)) {
            // deleteDir runs before the &&, so every entry is tried even after one fails.
            dir.listFiles()?.forEach { ok = deleteDir(it) && ok }
        }
        return if (ok) "succeed" else "fail"
    }

    /** Deletes a file, or a folder with all it holds; true when it is gone. */
    fun deleteDir(dir: File): Boolean {
        dir.listFiles()?.forEach { deleteDir(it) }
        // A path that is already gone counts as deleted.
        return dir.delete() || !dir.exists()
    }
}
