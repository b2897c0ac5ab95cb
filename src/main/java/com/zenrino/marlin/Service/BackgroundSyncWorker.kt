/*
 * Runs a one-shot background sync with a BLE swim device as a WorkManager coroutine worker that
 * stays in the foreground. doWork calls scan, connect, getMarlinInfo and syncData in that order.
 * Each of these turns a callback into a suspend call through suspendCancellableCoroutine and ends
 * with withTimeoutOrNull. The stages share the mutable lambda fields onMarlinStateChanged,
 * onMarlinInfoUpdated and onMarlinDataSize: each stage sets one before it triggers the device, and
 * the listeners call whatever lambda is set when an event arrives. Every exit returns
 * Result.success, so WorkManager does not retry a failed attempt, and the notification is replaced
 * at each stage.
 */
package com.zenrino.marlin.Service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.zenrino.marlin.R
import com.zenrino.marlin.Object.Settings.DeviceSetting
import com.zenrino.marlin.SystemHelper.FileHelper
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.readUIntLE
import com.zenrino.platysensmarlin.Debug.InvalidSummary
import com.zenrino.platysensmarlin.Debug.SyncDebugReport
import com.zenrino.platysensmarlin.Marlin
import com.zenrino.platysensmarlin.MarlinControl
import com.zenrino.platysensmarlin.OnMarlinEventListener
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.UInt
import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class BackgroundSyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object {
        val TAG: String = BackgroundSyncWorker::class.java.simpleName
        const val NOTIFICATION_CHANNEL_ID = "com.zenrino.com.marlin.notification.BackgroundSync"
        const val NOTIFICATION_ID = 1
    }

    /**
     * Opened by syncData, written by the intercept listener, and flushed, closed and set to null
     * when the sync completes or is cancelled. While it is null, intercepted packets are only
     * logged.
     */
    var rawDatFileOutputStream: FileOutputStream? = null
    /**
     * Assigned in doWork before any stage runs. connect and syncData use it, so calling them
     * before doWork throws UninitializedPropertyAccessException.
     */
    private lateinit var marlinControl: MarlinControl

    /**
     * Receives each raw packet while interception is enabled, which syncData turns on and doWork
     * turns off.
     */
    private val dataInterceptListener: MarlinControl.DataInterceptListener = object : MarlinControl.DataInterceptListener {
        override fun onDataIntercepted(data: ByteArray?) {
            Log.d(TAG, "BackgroundScanWorker onDataReceived: ${data?.joinToString(" "){ String.format("%02X", it)}}")

            data?.let { data ->
                // Opcode 11 carries the current and total sync sizes
                if (data[0] == 11.toByte()) {
                    // The current size is read starting at byte 1 and the total at byte 5. Both go
                    // to whatever onMarlinDataSize lambda is set, which syncData uses to track
                    // progress and detect the end.
                    onMarlinDataSize(
                        data.readUIntLE(1),
                        data.readUIntLE(5))
                }

                // Every packet, including the size packets, is stored with a leading 0x01 byte.
                rawDatFileOutputStream?.write(byteArrayOf(0x01) + data )
            }
        }
    }

    /**
     * No-op until syncData replaces it. The same holds for the two state and info callbacks, which
     * connect and getMarlinInfo replace.
     */
    var onMarlinDataSize: ((UInt, UInt) -> Unit) = { cur, max -> }
    var onMarlinStateChanged: (() -> Unit) = {}
    var onMarlinInfoUpdated: (() -> Unit) = {}
    private var onMarlinSyncDataProgress: ((String, Int, Int, Int, SyncDebugReport?) -> Unit) = { _, _, _, _, _ -> }

    private val onMarlinEventListener: OnMarlinEventListener = object : OnMarlinEventListener {
        override fun onSyncDataProgress(event: String, percent: Int, receiveLength: Long, totalLength: Long, syncDebugReport: SyncDebugReport?) {
            onMarlinSyncDataProgress(event, percent, receiveLength.toInt(), totalLength.toInt(), syncDebugReport)
        }

        // Only the state and info events are forwarded, and all other event strings are ignored.
        // The lambda fields are read when the event arrives, so a stage that swaps a lambda takes
        // effect for the next event.
        override fun onMarlinsEvent(event: String?, macAddress: String?) {
            when (event) {
                "marlin_state_updated" -> { this@BackgroundSyncWorker.onMarlinStateChanged() }
                "marlin_info_updated" -> { this@BackgroundSyncWorker.onMarlinInfoUpdated() }
            }
        }

        override fun onBleServiceEvent(event: String?) {}
        override fun onPoolWorkoutUpdate(poolSummary: PoolSummary) {}
        override fun onOpenWaterWorkoutUpdate(openWaterSummary: OpenWaterSummary) {}
        override fun onInvalidWorkoutUpload(invalidSummary: InvalidSummary) {}
    }

    override suspend fun doWork(): Result {
        if (!SystemHelper.isBluetoothOn()) {
            Log.i(TAG, "Bluetooth is off")
            return Result.success()
        }

        val deviceSetting = DeviceSetting(applicationContext)
        val marlinAddress = deviceSetting.cacheMarlinAddress
        if (marlinAddress.isNullOrEmpty()) {
            Log.i(TAG, "No cached Marlin MAC address")
            return Result.success()
        }

        // Created once per run, with the interceptor attached. The event listener is registered
        // here, before connecting, so that state and info events already reach the lambda fields.
        marlinControl = MarlinControl(applicationContext, Handler(Looper.getMainLooper()), dataInterceptListener)
        marlinControl.setOnMarlinEventListener(onMarlinEventListener)

        // Promotes the worker to the foreground with a notification before the scan, which can
        // take up to 60 s.
        setForeground(createForegroundInfo("Scanning for Marlin..."))
        val bluetoothDevice = scan(marlinAddress)
        if (bluetoothDevice == null) {
            Log.i(TAG, "Bluetooth device not found")
            return Result.success()
        }

        setForeground(createForegroundInfo("Connecting Marlin..."))
        // Memory address where the last sync ended. It is passed into the Marlin and used below to
        // work out how many bytes are new.
        val syncMarlinAddress = deviceSetting.cacheMarlinSyncAddressInt
        val marlin = connect(bluetoothDevice, syncMarlinAddress)
        if (marlin == null) {
            Log.i(TAG, "Marlin not connected")
            return Result.success()
        }
        setForeground(createForegroundInfo("Marlin connected"))

        val gotMarlinInfo = getMarlinInfo(marlin)
        // null means the 30 s timeout ran out, so checking for != true covers both a timeout and
        // false.
        if (gotMarlinInfo != true) {
            Log.i(TAG, "Cannot get Marlin's info")
            return Result.success()
        }

        val marlinMaxAddress = marlin.currentMemoryAddress
        // For example, a current address of 5120 with a sync address of 1024 shows "4096B
        // available".
        setForeground(createForegroundInfo("${marlinMaxAddress-syncMarlinAddress}B available"))
        // Leaves the byte count on screen for 3 s before the sync starts.
        delay(3000)

        val bytesToSyncData = marlinMaxAddress - syncMarlinAddress
        // The returned file is ignored. On a timeout syncData returns null after its own cleanup,
        // and doWork still goes on to the final steps.
        syncData(marlin, bytesToSyncData)

        // Turns interception off so that no further packets reach the listener or the file.
        marlinControl.setDataInterceptEnabled(false)
        setForeground(createForegroundInfo("Sync data done."))
        delay(10000)
        marlin.disconnect()

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }

    suspend fun syncData(marlin: Marlin, totalBytes: Int): File? {
        // Allows 60 s plus 60 s per KiB. For example, 4096 bytes gives 60000 + 240000 = 300000 ms.
        // The multiplication is done in Double, so a large byte count does not overflow Int.
        val timeout = 60000 + (totalBytes * 60000.0 / 1024).toLong() // time out this operation if takes too long
        return withTimeoutOrNull(timeout) {
            return@withTimeoutOrNull suspendCancellableCoroutine { continuation ->

                val fileHelper = FileHelper(applicationContext)
                // The file is named from the device's metadata. The volume string has "%" removed
                // before parsing, so "80%" becomes 80, and a non-numeric value throws here.
                val rawDatFile = fileHelper.rawDatFile(
                    marlin.address,
                    System.currentTimeMillis(),
                    marlin.fwVersionValue,
                    marlin.syncAddress,
                    marlin.currentMemoryAddress,
                    marlin.magOffset,
                    marlin.marlinBatteryLevel,
                    marlin.volumeLevel.replace("%", "").toInt()
                )

                // Runs when the timeout cancels the wait. It closes the stream, deletes the
                // partial file and disconnects, so a timed-out sync leaves no file behind.
                continuation.invokeOnCancellation {
                    Log.d(TAG, "syncData cancel")
                    rawDatFileOutputStream?.flush()
                    rawDatFileOutputStream?.close()
                    rawDatFileOutputStream = null
                    rawDatFile.delete()
                    marlin.disconnect()
                }

                // Called for each size packet. For example, cur 512 and max 2048 give 25.0, shown
                // as "25.0%". The first packet where cur >= max completes the sync, and the
                // isCompleted check keeps later packets from resuming it twice. If max is 0,
                // percent is not finite, but the sync finishes on that same packet.
                this@BackgroundSyncWorker.onMarlinDataSize = { cur ,max ->
                    Log.d(TAG, "onMarlinDataSize $cur/$max")
                    val percent = cur.toDouble() * 100 / max.toDouble()
                    setProgressAsync(workDataOf("syncPercent" to percent))
                    setForegroundAsync(createForegroundInfo("Synchronizing data...", "${String.format("%.1f%%", percent)}", cur, max.toInt()))

                    if (cur >= max && !continuation.isCompleted) {
                        // Closes the stream before resuming, so the returned file is complete.
                        rawDatFileOutputStream?.flush()
                        rawDatFileOutputStream?.close()
                        rawDatFileOutputStream = null

                        continuation.resume(rawDatFile)
                    }
                }

                // The handler, the stream and interception are all set up before
                // syncDataByAddress, so that no early packet is lost or left unwritten.
                rawDatFileOutputStream = FileOutputStream(rawDatFile)
                marlinControl.setDataInterceptEnabled(true)
                marlin.syncDataByAddress()
            }
        }
    }

    /**
     * Resolves to true on the first info event, or to null after 30 s, in which case the
     * cancellation handler disconnects.
     */
    suspend fun getMarlinInfo(marlin: Marlin): Boolean? {
        return withTimeoutOrNull(30000) {
            return@withTimeoutOrNull suspendCancellableCoroutine { continuation ->

                continuation.invokeOnCancellation {
                    marlin.disconnect()
                }
                // Resets itself to a no-op on its first call, so later info events do not reach
                // the finished wait.
                this@BackgroundSyncWorker.onMarlinInfoUpdated = {
                    this@BackgroundSyncWorker.onMarlinInfoUpdated = {}
                    if (continuation.isCompleted == false) {
                        continuation.resume(true)
                    }
                }

                marlin.requestDeviceInfo()
            }
        }
    }

    /**
     * Builds a Marlin with id 0 and the state "marlin_no_state", registers it with marlinControl,
     * and waits up to 30 s for it to connect.
     */
    suspend fun connect(bluetoothDevice: BluetoothDevice, syncAddress: Int): Marlin? {
        return withTimeoutOrNull(30000) {
            return@withTimeoutOrNull suspendCancellableCoroutine { continuation ->
                val marlin = Marlin(0, bluetoothDevice.address, bluetoothDevice.name, "marlin_no_state", syncAddress, bluetoothDevice)

                continuation.invokeOnCancellation {
                    marlin.disconnect()
                }

                marlin.setDevice(bluetoothDevice)
                marlinControl.registerMarlin(marlin)
                // Only the first state event after connect() is examined. If that state is not
                // "marlin_state_connected", the handler is already cleared, and the call waits
                // until the timeout returns null.
                this@BackgroundSyncWorker.onMarlinStateChanged = {
                    this@BackgroundSyncWorker.onMarlinStateChanged = {}
                    if (continuation.isCompleted == false) {
                        if (marlin.state == "marlin_state_connected") {
                            continuation.resume(marlin)
                        }
                    }
                }

                // Called last, so the state handler is in place before any state event can arrive.
                marlin.connect()
            }
        }
    }

    /**
     * Scans at low latency with no report delay and hardware batching off. The filter matches the
     * service UUID with an all-ones mask, so every bit must be equal. Returns the first device
     * whose address string matches exactly, or null after 60 s.
     */
    suspend fun scan(macAddress: String): BluetoothDevice? {
        return withTimeoutOrNull(60000) {
            suspendCancellableCoroutine { continuation ->
                val bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
                val settings = ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)
                    .setUseHardwareBatchingIfSupported(false)
                    .build()
                val filterBuild = ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(UUID.fromString("00001234-0000-1000-8000-00805f9b34fb")), ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")))
                    .build()

                val listener = object : ScanCallback() {
                    // Passes each batched result through the single-result path, so both delivery
                    // modes use the same matching.
                    override fun onBatchScanResults(results: MutableList<ScanResult>) {
                        super.onBatchScanResults(results)
                        for(result in results) {
                            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                        }
                    }
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        super.onScanResult(callbackType, result)
                        Log.i(TAG, "Scanned ${result.device.address}")
                        // The scan stops on the first match. The isCompleted check ignores any
                        // result that was already queued.
                        if (result.device.address == macAddress) {
                            bluetoothLeScanner.stopScan(this)
                            if (!continuation.isCompleted) {
                                continuation.resume(result.device)
                            }
                        }
                    }
                }
                bluetoothLeScanner?.startScan(listOf(filterBuild), settings, listener)
                Log.i(TAG, "Scanning for $macAddress")

                // On timeout the scan is stopped, so it does not keep running after the worker
                // moves on.
                continuation.invokeOnCancellation {
                    bluetoothLeScanner?.stopScan(listener)
                }
            }
        }
    }

    // Creates an instance of ForegroundInfo which can be used to update the
    // ongoing notification.
    private fun createForegroundInfo(title: String, text: String = "", progress: UInt? = null, max: Int = 100): ForegroundInfo {
        // This PendingIntent can be used to cancel the worker
        val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(getId())

        // Notification channels exist only from API 26. Creating an existing channel with the same
        // id only updates it, so repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        // Every call builds a notification with NOTIFICATION_ID, so each update replaces the
        // previous one.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_zenrino)
            .setOngoing(true)
            // Add the cancel action to the notification which can
            // be used to cancel the worker
            .addAction(android.R.drawable.ic_delete, applicationContext.getString(R.string.Cancel), intent)

        // A total above Int.MAX_VALUE turns negative in the caller's toInt(). In that case the bar
        // is scaled to 100, and max.toUInt() restores the original total. For example, a total of
        // 3000000000 with progress 1500000000 shows 50 of 100.
        if (progress != null) {
            notificationBuilder.setProgress(if (max < 0) 100 else max,
                if (max < 0) (progress.toDouble() * 100 / max.toUInt().toDouble()).toInt() else progress.toInt(),
                false)
        }
        return ForegroundInfo(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * IMPORTANCE_LOW shows the ongoing sync notification without making a sound.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        // Create a Notification channel
        val channel =
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "Marlin Background Sync", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Marlin Background Sync"

        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}
