/*
 * Fetches a file through AgpsHelper, trying downloadEPOFromS3 first and the other download only
 * when that returns null.
 */
package com.zenrino.marlin.SystemHelper

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("MemberVisibilityCanBePrivate")
class AgpsHelperDownloadEpoLambda(private val context: Context,private val callback: (File?) -> Unit)  {
    suspend operator fun invoke() {
        val downloadedFile = AgpsHelper.downloadEPOFromS3(context)
            ?: AgpsHelper.downloadEPOFromMediatek(context)
        // The callback runs on the main dispatcher and receives null when both downloads return
        // null.
        withContext(Dispatchers.Main) {
            callback(downloadedFile)
        }
    }
}
