/*
 * Decides whether the installed app is older than a minimum version stored remotely, and can open
 * the app's store listing. checkIfUpdateNeeded launches in the owner's lifecycle scope on the IO
 * dispatcher, awaits getMinAppVerS3 and compares the result with getCurrentAppVer. A missing
 * minimum, whether from a timeout, an error or non-numeric text, yields false. getMinAppVer
 * fetches the same key through a callback-based HTTP path that the check does not use.
 */
package com.zenrino.marlin.SystemHelper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.zenrino.marlin.R
import com.zenrino.platysensaws.AWSHTTPOperation
import com.zenrino.platysensaws.mobile.AWSMobileClient
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class VersionChecker {
    companion object {
        @JvmStatic
        fun checkIfUpdateNeeded(context: Context, lifecycleOwner: LifecycleOwner, completion: (Boolean)->Unit){
            // completion runs on an IO thread, so UI callers must switch threads; if the owner is
            // destroyed first, the coroutine is cancelled and completion is never called.
            lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                val minAppVer = getMinAppVerS3()
                val result = if(minAppVer != null){
                    // Only a strictly greater minimum requests an update: minimum 12 against
                    // installed 11 gives true, and 12 against 12 gives false.
                    minAppVer > getCurrentAppVer(context)
                } else {
                    false
                }

                completion(result)
            }
        }

        // Returns null if S3 gives no usable value or doesn't answer within 30 seconds.
        suspend fun getMinAppVerS3() = withTimeoutOrNull(30000L) {
            suspendCancellableCoroutine<Int?> {
                // The S3 read blocks, so it runs on its own thread; after a timeout that thread
                // keeps running and its late resume is ignored.
                Thread {
                val minAppVerS3 = try {
                    AWSMobileClient.defaultMobileClient().amazonS3Client.getObjectAsString("marlin-unauth-var", "marlin_android_app_min_ver")
                } catch (e: Exception) {
                    Log.e(VersionChecker::class.simpleName, e.message ?: "unknown error")
                    null
                }?.toIntOrNull()

                it.resume(minAppVerS3)
                }.start()
            }
        }

        fun getMinAppVer(context: Context, completion: (Int?)->Unit) {
            val delegate = object: AWSHTTPOperationListener {
                override fun AWSHTTPOperationListenerDone(result: String?) {
                    // Trimming lets text such as "12\n" parse as 12; a null result stays null.
                    val version = result?.trim()?.toIntOrNull()

                    completion(version)
                }
            }
            val http = AWSHTTPOperation(delegate)

            // The key is appended directly, so any separator must already end the resource string.
            val url = context.getString(R.string.aws_server) + "marlin_android_app_min_ver"

            http.upload(url, null, 30000, 60000);
        }

        fun getCurrentAppVer(context: Context): Long {
            val versionCode: Long
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode holds versionCodeMajor in its upper 32 bits; masking keeps only
                // versionCode, so major 1 with code 42 gives 42.
                versionCode = pInfo.longVersionCode and 0xFFFFFFFF
            } else {
                val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                versionCode = pInfo.versionCode.toLong()
            }

            return versionCode
        }

        @JvmStatic
        fun gotoPlayStore(context: Context) {
            val appPackageName: String = context.getPackageName()
            try {
                // If no app handles the market scheme, the web listing is tried; that second call
                // is not guarded.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }
    }
}
