/*
 * Saves a string as a file under the app's external files directory, using the slash-separated key
 * as its relative path, then uploads that file to a fixed bucket under the same key through the
 * mobile client's transfer utility. One lazily created instance serves all callers.
 */
package com.zenrino.platysensaws

import android.content.Context
import android.util.Log
import com.zenrino.platysensaws.mobile.AWSMobileClient
import java.io.File
import kotlin.jvm.JvmStatic

class AWSS3Helper private constructor(){
    private object Holder { val INSTANCE = AWSS3Helper() }

    companion object {
        @JvmStatic val instance: AWSS3Helper by lazy { Holder.INSTANCE }
    }

    fun putObject(context: Context, key: String, value: String) {

        val keyArr = key.split("/")
        val fileDir = context.getExternalFilesDir(null)
        if (fileDir != null) {
            var dir = fileDir.absolutePath + File.separator
            // Joins every key segment except the last, so key "a/b/c.txt" adds a/ and b/; a key
            // without "/" leaves the range empty and keeps the root.
            for (i in 0..(keyArr.size - 2)) {
                dir = dir + keyArr[i] + File.separator
            }

            val dirFile = File(dir)
            if (!dirFile.exists()) {
                val isCreate = dirFile.mkdirs()
                Log.d("AWSS3Helper", "dir.mkdirs() $isCreate")
            }

            val logFile = File(fileDir, key)
            logFile.writeText(value)

            AWSMobileClient.defaultMobileClient().getTransferUtility(context).upload("marlinapp", key, logFile)
        }
    }
}
