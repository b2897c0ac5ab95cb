/*
 * Finds which firmware a Marlin device should run, downloads that zip from an S3 bucket, and
 * flashes it over Bluetooth with the Nordic DFU library. loadTargetFirmwareVersion lists the
 * bucket through fetch, loads the user's record for a custom code, and asks getUpdateSuggestion
 * for a match. tryFirmwareUpdate asks the user to confirm, then chains downloadFirmware into
 * startDFU. The one shared dfuProgressListener turns library events into calls on whichever
 * DfuListener startDFU stored last. The cached version list, target version, weak context,
 * listener and isCheckUpdateRequired flag persist across calls, and top-level helpers pack
 * versions into integers and build FirmwareVersion values from device data.
 */
package com.zenrino.marlin.SystemHelper

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.DFU.DfuService
import com.zenrino.marlin.Object.Settings.UserSetting
import com.zenrino.marlin.R
import com.zenrino.platysensaws.mobile.AWSMobileClient
import com.zenrino.platysensaws.nosql.DfuErrorTable
import com.zenrino.platysensaws.nosql.MarlinUserTable
import com.zenrino.platysensmarlin.Marlin
import com.zenrino.platysensmarlin.OpCodeItems.DeviceInfo
import com.zenrino.platysensmarlin.OpCodeItems.SpeechLanguage

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * As a singleton, its fields are process-wide: each call to downloadFirmware or startDFU replaces
 * the stored context, and startDFU also replaces the listener used by the earlier flow.
 */
object FirmwareVersionManager {
    /**
     * Receives DFU events already translated by dfuProgressListener, which drops the device
     * address before each call.
     */
    interface DfuListener {
        /**
         * One value for each DfuProgressListener callback except progress and error, which have
         * their own methods.
         */
        enum class DfuState {
            DEVICE_DISCONNECTING,
            DEVICE_DISCONNECTED,
            DEVICE_CONNECTED,
            DFU_PROCESS_STARTING,
            DFU_ABORTED,
            ENABLING_DFU_MODE,
            DFU_COMPLETED,
            FIRMWARE_VALIDATING,
            DFU_PROCESS_STARTED,
            DEVICE_CONNECTING
        }

        fun onDfuStateChanged(state: DfuState)
        fun onProgress(percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int)
        fun onError(message: String?)
    }

    /**
     * onCompleted gets the temp file the transfer wrote to. onFailed gets the transfer exception
     * from onError, or null when the state becomes CANCELED or FAILED.
     */
    interface DownloadListener {
        fun onProgress(bytesCurrent: Long, bytesTotal: Long)
        fun onCompleted(file: File)
        fun onFailed(ex: Exception?)
    }

    private val TAG = javaClass.simpleName
    /**
     * Cleared when fetch starts and when a DFU completes. It is set by loadTargetFirmwareVersion,
     * even to null, or by the setter.
     */
    private var targetFirmwareVersion: FirmwareVersion? = null
    /**
     * Held weakly so the singleton does not keep an activity alive. It is read only to cancel the
     * DFU notification and to get the user email when logging errors.
     */
    private var contextRef: WeakReference<Context>? = null
    private var dfuListener: DfuListener? = null

    /**
     * Sorted ascending by FirmwareVersion order. fetch replaces it as a whole, and it keeps its
     * old contents when a listing fails.
     */
    private var availableFirmwareVersions: ArrayList<FirmwareVersion> = ArrayList()
    /**
     * Public flag read by callers. loadTargetFirmwareVersion clears it, and it is set again on
     * failures or when the suggestion is older than the current version.
     */
    var isCheckUpdateRequired = true

    /**
     * Registered in startDFU. Each callback forwards to the current dfuListener, and does nothing
     * if none is set.
     */
    private val dfuProgressListener = object : DfuProgressListener {
        override fun onDfuAborted(deviceAddress: String) {
            contextRef?.get()?.let {
                // Handler() binds to the looper of the calling thread, and the DfuService
                // notification is cancelled 200 ms later, not at once.
                Handler().postDelayed({
                    (it.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(DfuService.NOTIFICATION_ID)
                }, 200)
            }

            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DFU_ABORTED)
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DFU_PROCESS_STARTING)
        }

        override fun onDeviceConnecting(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DEVICE_CONNECTING)
        }

        override fun onDfuCompleted(deviceAddress: String) {
            // Cleared so a version that has just been flashed is not offered again by
            // getTargetFirmwareVersion.
            targetFirmwareVersion = null

            contextRef?.get()?.let {
                Handler().postDelayed({
                    (it.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(DfuService.NOTIFICATION_ID)
                }, 200)
            }

            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DFU_COMPLETED)
        }

        override fun onDeviceDisconnected(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DEVICE_DISCONNECTED)
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.ENABLING_DFU_MODE)
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DFU_PROCESS_STARTED)
        }

        // Records the failure in a DynamoDB table row with the cached user email, a local
        // timestamp, the device address and the numeric codes. This only happens while the weak
        // context is still alive, but the listener is always notified.
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            contextRef?.get()?.let {
                val table = DfuErrorTable().apply {
                    userId = UserSetting(it).cacheUserEmail
                    // The pattern gives year/month/day, a 24-hour time and a numeric zone offset
                    // such as +0900.
                    dateAndTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").format(Date())
                    this.deviceAddress = deviceAddress
                    errorCode = error.toString()
                    this.errorType = errorType.toString()
                    errorMessage = message
                }

                // Saved on the IO dispatcher. A failed save is only logged and does not affect the
                // error passed to the listener.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        AWSMobileClient.defaultMobileClient().dynamoDBMapper.save(table)
                    } catch (e: Exception) {
                        Log.e(TAG, e.toString())
                    }
                }

                Handler().postDelayed({
                    (it.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(DfuService.NOTIFICATION_ID)
                }, 200)
            }

            dfuListener?.onError(message)
        }

        override fun onDeviceConnected(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DEVICE_CONNECTED)
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            dfuListener?.onProgress(percent, speed, avgSpeed, currentPart, partsTotal)
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.FIRMWARE_VALIDATING)
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            dfuListener?.onDfuStateChanged(DfuListener.DfuState.DEVICE_DISCONNECTING)
        }
    }

    fun getTargetFirmwareVersion() = targetFirmwareVersion

    fun setTargetFirmwareVersion(fw: FirmwareVersion?) {
        targetFirmwareVersion = fw
    }

    /**
     * Lists every key under "general/" in the bucket, keeps those that
     * FirmwareVersion.fromZipFileName can parse, sorts them, and swaps them into
     * availableFirmwareVersions. On any exception the old list stays and the check flag is set
     * again. completion always runs on the main thread, whether the listing worked or not.
     */
    private fun fetch(completion: () -> Unit) {
        val availableFirmwareVersion = ArrayList<FirmwareVersion>()

        targetFirmwareVersion = null
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val client = AWSMobileClient.defaultMobileClient()
                val listResponse = client.amazonS3Client.listObjectsV2("marlinfirmware", "general/")
                availableFirmwareVersion.clear()

                listResponse.objectSummaries.forEach {
                    // Keys come back with the folder prefix, so "general/x.zip" is parsed as
                    // "x.zip".
                    val fw = FirmwareVersion.fromZipFileName(it.key.removePrefix("general/"))
                    if (fw != null) {
                        availableFirmwareVersion.add(fw)
                    }
                }

                availableFirmwareVersion.sort()
                // Replacing the reference, rather than filling the shared list, means a reader
                // never sees a list that is only half filled.
                availableFirmwareVersions = availableFirmwareVersion
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                isCheckUpdateRequired = true
            }

            withContext(Dispatchers.Main) {
                completion()
            }
        }
    }

    /**
     * Lazily matches the shortest text before a digits_digits_digits group. For example,
     * "ABC12_3_4" gives "ABC", and a code with no such group gives "". Because find can start its
     * match at index 0, any leading text becomes part of the prefix.
     */
    fun fwCode2CustomPrefix(fwCode: String) = Regex("(.+?)[0-9]+_[0-9]+_[0-9]+").find(fwCode)?.groupValues?.get(1) ?: ""

    /**
     * Returns the first cached version equal to the one fromFWCode builds, using data-class
     * equality. It returns null when the list is empty or has no match.
     */
    fun getCustomFirmware(fwCode: String, currentFirmwareVersion: FirmwareVersion): FirmwareVersion? {
        for (customFw in availableFirmwareVersions) {
            if (customFw == FirmwareVersion.fromFWCode(fwCode, currentFirmwareVersion)) {
                return customFw
            }
        }

        return null
    }

    /**
     * Walks the cached versions from newest to oldest and returns the first one that fits. A build
     * with a non-empty custom prefix only fits when that prefix matches the prefix taken from
     * fwCode. With the default "" every custom build is skipped, because the prefix is "".
     */
    fun getUpdateSuggestion(from: FirmwareVersion, fwCode: String = ""): FirmwareVersion? {
        val availableFirmwareVersion = availableFirmwareVersions.sorted()

        // Newest version first
        for (customFw in availableFirmwareVersion.asReversed()) {
            // Hardware, speech IC, language and model must all equal the device's, so this never
            // proposes a switch of language or model.
            if (customFw.hardwareVersion != from.hardwareVersion
                || customFw.speechICVersion != from.speechICVersion
                || customFw.isEnglish != from.isEnglish
                || customFw.model != from.model
                || (customFw.customPrefix.isNotEmpty() && customFw.customPrefix != fwCode2CustomPrefix(fwCode))
            ) {
                continue
            } else if (from.bootloaderAddressByte != null) {
                // Before 2.11.0 only soft device builds for the same bootloader address, from then on only builds without soft device
                if (customFw.versionCode > from.versionCode
                    && ((from.versionCode < firmwareVersionCode(2, 11, 0) && customFw.withSoftDevice && customFw.bootloaderAddressByte == from.bootloaderAddressByte)
                            || (from.versionCode >= firmwareVersionCode(2, 11, 0) && !customFw.withSoftDevice)
                            )
                ) {
                    return customFw
                }
            } else {
                // With no known bootloader byte, the newest build strictly between 2.10.8 (133640)
                // and 2.11.0 is returned. The device's own version is not compared, so this can
                // return a build that is not newer than the current one.
                if (customFw.versionCode > firmwareVersionCode(2, 10, 8) && customFw.versionCode < firmwareVersionCode(2, 11, 0)) {
                    return customFw
                }
            }
        }

        return null
    }

    /**
     * Order matters: the flag is cleared, then fetch refreshes the list and clears the target,
     * then the user record is loaded on IO. The callback always runs on the main thread, with null
     * if the record load throws.
     */
    fun loadTargetFirmwareVersion(userID: String, currentFirmwareVersion: FirmwareVersion, callback: (FirmwareVersion?) -> Unit) {
        isCheckUpdateRequired = false
        Log.d(TAG, String.format("currentFirmwareVersion = %s, blByte = %02X", currentFirmwareVersion.toZipFileName(), currentFirmwareVersion.bootloaderAddressByte))

        fetch {
            GlobalScope.launch(Dispatchers.IO) {
                val client = AWSMobileClient.defaultMobileClient()
                val userInfo = try {
                    client.dynamoDBMapper.load(MarlinUserTable::class.java, userID)
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    isCheckUpdateRequired = true
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    return@launch
                }

                // If the user's fwCode yields no suggestion, the elvis operator retries with no
                // code, which then considers only builds without a prefix. A missing record or a
                // missing fwCode goes straight to that second call.
                val newFirmwareVersion = userInfo?.fwCode?.let { getUpdateSuggestion(currentFirmwareVersion, it) }
                    ?: getUpdateSuggestion(currentFirmwareVersion)

                Log.d(TAG, "targetFirmwareVersion = ${newFirmwareVersion?.toZipFileName()}")
                // The flag was cleared when loading started. It is set again when the listing or
                // the user load fails, or when the suggestion is older than the current version.
                if (newFirmwareVersion != null && newFirmwareVersion.compareTo(currentFirmwareVersion) < 0) {
                    isCheckUpdateRequired = true
                }

                // Stored even when null, so a check that finds nothing clears any earlier target.
                targetFirmwareVersion = newFirmwareVersion
                withContext(Dispatchers.Main) {
                    callback(newFirmwareVersion)
                }
            }
        }
    }

    /**
     * Builds the current version with only isEnglish changed, and sends it through the normal
     * confirm, download and DFU flow. Because the version codes match, the language-switch message
     * is shown only if the language really differs. Otherwise the dialog shows the new-firmware
     * text.
     */
    fun trySwitchLanguage(mainActivity: MainActivity, currentFirmwareVersion: FirmwareVersion, language: SpeechLanguage, onSuccess: () -> Unit) {
        val switchedLangFirmwareVersion = currentFirmwareVersion.copy(
            isEnglish = language == SpeechLanguage.English
        )

        tryFirmwareUpdate(mainActivity, currentFirmwareVersion, switchedLangFirmwareVersion, onSuccess)

    }

    /**
     * Does nothing when the activity has no connected marlin. A lower target shows downgrade text,
     * the same version with another language shows switch text, and everything else shows update
     * text.
     */
    fun tryFirmwareUpdate(
        mainActivity: MainActivity,
        from: FirmwareVersion,
        target: FirmwareVersion,
        onSuccess: () -> Unit
    ) {
        Log.d(TAG, "tryFirmwareUpdate from ${from.toZipFileName()} blByte ${String.format("%02X", from.bootloaderAddressByte)} to ${target.toZipFileName()}")

        mainActivity.marlin?.let { marlin ->
            val (message, btnTitle) = if (from.versionCode > target.versionCode) {
                mainActivity.getString(R.string.firmware_downgrade_message, target.versionString) to
                        mainActivity.getString(R.string.downgrade_now)
            } else if (from.versionCode == target.versionCode && from.isEnglish != target.isEnglish) {
                mainActivity.getString(R.string.switch_lang_ready_message, target.speechLanguage.nativeName) to
                        mainActivity.getString(R.string.OK)
            } else {
                mainActivity.getString(R.string.new_firmware, target.versionString) to
                        mainActivity.getString(R.string.Update_Now)
            }

            // Only a positive answer starts the work. One progress dialog stays open through both
            // the download and the flashing.
            mainActivity.confirm(mainActivity.getString(R.string.ready_to_download_firmware), message, btnTitle, mainActivity.getString(R.string.Later)) { ok ->

                if (ok) {
                    val handler = Handler()
                    val progressDialog = mainActivity.showProgressDialog(mainActivity.getString(R.string.downloading_firmware), false)

                    val dfuStateListener = object : DfuListener {
                        override fun onProgress(
                            percent: Int,
                            speed: Float,
                            avgSpeed: Float,
                            currentPart: Int,
                            partsTotal: Int
                        ) {
                            // Combines the per-part percent into an overall value. For example,
                            // part 2 of 2 at 50% gives 100*(1+0.5)/2 = 75, and part 1 of 1 at 40%
                            // gives 40.
                            val progress = ((100.0 * ((currentPart - 1) + (percent / 100.0))) / partsTotal).toInt()

                            progressDialog.findViewById<TextView>(R.id.textView)?.also {
                                it.text = mainActivity.getString(R.string.firmware_update_progress, progress)
                            }

                            progressDialog.findViewById<ProgressBar>(R.id.progressBar)?.also {
                                it.isIndeterminate = false
                                // The animated setProgress overload exists only from API 24.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    it.setProgress(progress, true)
                                } else {
                                    it.progress = progress
                                }
                            }

                        }

                        override fun onDfuStateChanged(state: DfuListener.DfuState) {
                            when (state) {
                                // After the dialog is dismissed, reconnection to the cached device
                                // is scheduled 1 s later. The marlin update request and onSuccess
                                // run at once, before that reconnect.
                                DfuListener.DfuState.DFU_COMPLETED -> {
                                    progressDialog.dismiss()
                                    Handler().postDelayed({
                                        mainActivity.scanAndConnectCachedMarlin()
                                    }, 1000)

                                    marlin.requestMarlinUpdate(false)
                                    onSuccess()
                                }
                                // An abort only closes the dialog, with no alert, unlike onError.
                                DfuListener.DfuState.DFU_ABORTED -> {
                                    progressDialog.dismiss()
                                }
                                else -> Unit
                            }
                        }

                        override fun onError(message: String?) {
                            progressDialog.dismiss()
                            mainActivity.alert(
                                mainActivity.getString(R.string.Error),
                                message, mainActivity.getString(R.string.OK)
                            )
                        }
                    }

                    val downloadListener = object: DownloadListener {
                        override fun onProgress(bytesCurrent: Long, bytesTotal: Long) {
                            progressDialog.findViewById<TextView>(R.id.textView)?.also {
                                it.text = mainActivity.getString(R.string.downloading_firmware)
                            }
                        }

                        // Hands the downloaded zip path to startDFU with the same dialog listener,
                        // so later progress shows flashing instead of downloading.
                        override fun onCompleted(file: File) {
                            startDFU(mainActivity, marlin, file.path, dfuStateListener)
                        }

                        // ex is null for CANCELED or FAILED states, so the message then gets an
                        // empty string.
                        override fun onFailed(ex: Exception?) {
                            progressDialog.dismiss()
                            mainActivity.alert(
                                mainActivity.getString(R.string.Error),
                                mainActivity.getString(R.string.firmware_download_error, ex?.localizedMessage ?: ""),
                                mainActivity.getString(R.string.OK)
                            )
                        }
                    }

                    downloadFirmware(mainActivity, target, downloadListener)
                }

            }

        }
    }

    /**
     * Downloads the zip whose bucket key uses the same "general/" prefix and file name that fetch
     * parsed, into a temp file with that name. Transfer states other than COMPLETED, CANCELED and
     * FAILED are ignored.
     */
    fun downloadFirmware(context: Context, firmwareVersion: FirmwareVersion, listener: DownloadListener) {
        contextRef = WeakReference(context)

        val fileHelper = FileHelper(context)
        val file = fileHelper.tmpFile(firmwareVersion.toZipFileName())
        val transferUtility = AWSMobileClient.defaultMobileClient().getTransferUtility(context)
        val downloadTask = transferUtility.download("marlinfirmware", "general/${firmwareVersion.toZipFileName()}", file)

        downloadTask.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {
                state?.let {
                    when(it) {
                        TransferState.COMPLETED -> listener.onCompleted(file)
                        TransferState.CANCELED, TransferState.FAILED -> listener.onFailed(null)
                        else -> Unit
                    }
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                listener.onProgress(bytesCurrent, bytesTotal)
            }

            override fun onError(id: Int, ex: java.lang.Exception?) {
                listener.onFailed(ex)
            }
        })
    }

    /**
     * The context and listener are stored before the progress listener is registered, so early DFU
     * events already reach the new listener. The initiator targets the marlin's address with
     * packet receipt notifications, bond keeping, buttonless secure DFU and five retries, and runs
     * inside DfuService.
     */
    fun startDFU(context: Context, marlin: Marlin, filepath: String, dfuListener: DfuListener) {
        contextRef = WeakReference(context)
        this.dfuListener = dfuListener

        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener)


        val starter = DfuServiceInitiator(marlin.getAddress())
            .setDeviceName(marlin.getName())
            .setPacketsReceiptNotificationsEnabled(true)
            .setKeepBond(true)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
            .setNumberOfRetries(5)
            .setZip(filepath)
        starter.start(context, DfuService::class.java)
    }
}

/**
 * Packs a version into base-256 fields. For example, 2.11.0 = 2*65536 + 11*256 + 0 = 133888.
 * Integer order matches version order only while the minor and patch parts stay below 256.
 */
fun firmwareVersionCode(big: Int, med: Int, small: Int): Int {
    return 256 * 256 * big + 256 * med + small
}

// Parses "major.minor.patch"; unparsable parts count as 0, any other part count gives -1.
fun firmwareVersionCode(version: String): Int {
    // For example, "2.x.0" becomes 2.0.0 = 131072, while "2.11" has only two parts and returns -1.
    val components = version.split(".").map { it.toIntOrNull() ?: 0 }
    if (components.size != 3) return -1
    return firmwareVersionCode(components[0],components[1],components[2])
}

/**
 * A bootloaderAddress of -1 maps to a null byte, which sends getUpdateSuggestion into its 2.10.x
 * window branch. Otherwise bits 12 to 19 are kept, so 0x78000 gives 0x78. Any variant other than
 * "Marlin P" maps to GPS.
 */
fun DeviceInfo.getFirmwareVersion() = FirmwareVersion(
    versionCode = versionValue,
    hardwareVersion = hardwareID,
    speechICVersion = speechCode,
    isEnglish = (currentLanguage == SpeechLanguage.English.baseName),
    model = if (variant == "Marlin P") FirmwareVersion.Model.P else FirmwareVersion.Model.GPS,
    bootloaderAddressByte = if (bootloaderAddress == -1) null else (bootloaderAddress shr 12 and 0xFF).toByte()
)

/**
 * Same mapping as the DeviceInfo version, but read from the fields of a Marlin object.
 */
fun Marlin.getFirmwareVersion() = FirmwareVersion(
    versionCode = fwVersionValue,
    hardwareVersion = hardwareID,
    speechICVersion = speechCode,
    isEnglish = (currentLanguage == SpeechLanguage.English.baseName),
    model = if (deviceVariant == "Marlin P") FirmwareVersion.Model.P else FirmwareVersion.Model.GPS,
    bootloaderAddressByte = if (bootloaderAddress == -1) null else (bootloaderAddress shr 12 and 0xFF).toByte()
)
