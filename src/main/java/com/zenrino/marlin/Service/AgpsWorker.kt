/*
 * Uploads a stored GPS assistance (EPO) file to a Marlin device from a background WorkManager job
 * that runs in the foreground. doWork checks that Bluetooth is on and that a device address is
 * cached, then calls scan, connect and sendEPOtoMarlin in that order, updating one notification at
 * each stage. The callback-based BLE scan, the connection state events and the transfer callbacks
 * are each turned into suspend calls with timeouts. Shared lambda fields let the listeners created
 * at construction reach the continuation or Marlin that is active at the time. A missing
 * prerequisite ends the work as a success, and only a failed or timed-out transfer returns
 * failure.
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
import android.text.format.Formatter
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zenrino.marlin.Object.Settings.DeviceSetting
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.AgpsHelper
import com.zenrino.marlin.SystemHelper.FileHelper
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.platysensmarlin.Debug.InvalidSummary
import com.zenrino.platysensmarlin.Debug.SyncDebugReport
import com.zenrino.platysensmarlin.Marlin
import com.zenrino.platysensmarlin.MarlinControl
import com.zenrino.platysensmarlin.OnMarlinEventListener
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import java.util.UUID
import kotlin.coroutines.resume

class AgpsWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object{
        val TAG = AgpsWorker::class.java.simpleName
        const val NOTIFICATION_CHANNEL_ID = "com.zenrino.com.marlin.notification.AGPS"
        const val NOTIFICATION_ID = 1
    }

    /**
     * Set in doWork before connect runs, because connect registers the new Marlin through it.
     */
    private lateinit var marlinControl:MarlinControl

    /**
     * Bluetooth off, no cached address, no device found and no connection all return success, so
     * WorkManager does not retry them. Only a transfer result other than true becomes failure.
     */
    override suspend fun doWork(): Result {
        if(SystemHelper.isBluetoothOn().not()){
            Log.i(TAG, "Bluetooth is off")
            return Result.success()
        }

        val storage = DeviceSetting(applicationContext)

        val macAddress = storage.cacheMarlinAddress
        if(macAddress.isNullOrEmpty()){
            Log.i(TAG, "No cached Marlin MAC address")
            return Result.success()
        }

        // The data intercept listener is passed here, while onDataIntercepted is still a no-op, so
        // bytes that arrive before the connection is set up are logged and dropped.
        marlinControl = MarlinControl(applicationContext, Handler(Looper.getMainLooper()), dataInterceptListener)
        marlinControl.setOnMarlinEventListener(onMarlinEventListener)

        setForeground(createForegroundInfo("Scanning for Marlin..."))
        val device = scan(macAddress)
        if(device == null){
            Log.i(TAG, "Bluetooth device not found")
            return Result.success()
        }

        setForeground(createForegroundInfo("Connecting Marlin..."))
        val marlin = connect(device,storage.getCacheMarlinSyncAddressInt())
        if(marlin == null){
            Log.i(TAG, "Marlin not connected")
            return Result.success()
        }

        setForeground(createForegroundInfo("Marlin connected"))

        // From here on, every intercepted byte array is forwarded to each passthrough listener of
        // the connected Marlin.
        onDataIntercepted = { data ->
            marlin.dataPassthroughListners.forEach {
                it.onDataPassthrough(data)
            }
        }

        setForeground(createForegroundInfo(applicationContext.getString(R.string.downloading_gps_data_to_marlin)))


        // Send EPO
        // The link is closed before the result is known. Success, failure and timeout all
        // disconnect. The worker then stays alive for 3 s before returning.
        val sendEPOResult = try {
            sendEPOtoMarlin(marlin)
        } finally {
            marlin.disconnect()
        }
        kotlinx.coroutines.delay(3000)
        return if(sendEPOResult == true){
            Result.success()
        }else{
            Result.failure()
        }
    }

    suspend fun sendEPOtoMarlin(marlin: Marlin): Boolean? {
        // The timeout is 60*60*1000 ms, so one hour. If it expires the result is null, and doWork
        // treats null the same as false.
        return withTimeoutOrNull(60*60*1000) {
            AgpsHelper.sendEPOtoMarlinSuspend(
                FileHelper(applicationContext).epoFile(),
                marlin
            ) { status, sentBytes, totalBytes ->
                when (status) {
                    AgpsHelper.SendEPOStatus.DATA -> {
                        // Worked example: 512 of 2048 bytes sent gives 25.0, which fills the
                        // title's format argument.
                        val percentage = (sentBytes.toDouble() * 100 / totalBytes)
                        setForegroundAsync(createForegroundInfo(
                            title = applicationContext.getString(
                                R.string.downloading_gps_data_to_marlin_f,
                                percentage
                            ),
                            message = applicationContext.getString(
                                R.string.s_per_s,
                                Formatter.formatShortFileSize(applicationContext, sentBytes),
                                Formatter.formatShortFileSize(applicationContext, totalBytes)
                            ),
                            progress = sentBytes.toInt(),
                            max = totalBytes.toInt()
                        ))
                    }
                    else -> {}
                }
                // Progress data is published for every status, not only DATA, so observers also
                // see the final status ordinal and the byte counts.
                workDataOf(
                    "status" to status.ordinal,
                    "sentBytes" to sentBytes,
                    "totalBytes" to totalBytes,
                ).also {
                    setProgressAsync(it)
                }
            }
        }
    }

    /**
     * Returns null if no connected state arrives within 30 s. On that timeout the cancellation
     * handler disconnects the Marlin it created.
     */
    suspend fun connect(bluetoothDevice: BluetoothDevice, syncAddress:Int):Marlin? {
        return withTimeoutOrNull(30000) {
            suspendCancellableCoroutine { cont ->
                val marlin = Marlin(
                    0,
                    bluetoothDevice.address,
                    bluetoothDevice.name,
                    "marlin_no_state",
                    syncAddress,
                    bluetoothDevice
                )
                cont.invokeOnCancellation { marlin.disconnect() }
                marlin.setDevice(bluetoothDevice)
                marlinControl.registerMarlin(marlin)

                // This handler replaces itself with a no-op on its first call. Only the first
                // state update is examined, so any state other than connected leaves the coroutine
                // waiting until the timeout.
                onMarlinStateChanged ={
                    onMarlinStateChanged = {}
                    if(cont.isCompleted.not()) when (marlin.state) {
                        "marlin_state_connected" -> {
                            cont.resume(marlin)
                        }
                        else ->{
                        }
                    }
                }
                // The handler is installed before connect is called, so a state event raised
                // during connect is not missed.
                marlin.connect()
            }
        }
    }

    /**
     * Resolves to the first advertised device whose address equals macAddress as a plain string
     * comparison, or to null after 60 s.
     */
    suspend fun scan(macAddress: String):BluetoothDevice? {
        return withTimeoutOrNull(60000) {
            suspendCancellableCoroutine { cont ->
                val scanner = BluetoothLeScannerCompat.getScanner()
                val settings = ScanSettings.Builder()
                    .setLegacy(false) // set to true if you want legacy
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .setUseHardwareBatchingIfSupported(false)
                    .build()

                // A mask with every bit set means the advertised service UUID must match the given
                // UUID exactly.
                val filter = ScanFilter.Builder()
                    .setServiceUuid(
                        ParcelUuid(UUID.fromString("00001234-0000-1000-8000-00805f9b34fb")),
                        ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"))
                    )
                    .build()

                val callback = object : ScanCallback() {
                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        super.onScanResult(callbackType, result)
                        Log.i(TAG, "Scanned ${result.device.address}")
                        // Scanning stops on the first match. The isCompleted check prevents a
                        // second resume when duplicate or batched results arrive after the match.
                        if (result.device.address == macAddress) {
                            scanner?.stopScan(this)
                            if(cont.isCompleted.not()) cont.resume(result.device)
                        }
                    }

                    override fun onBatchScanResults(results: List<ScanResult>) {
                        super.onBatchScanResults(results)
                        // Each batched result goes through the same matching path as a single
                        // result.
                        results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
                    }
                }

                scanner?.startScan(listOf(filter), settings, callback)
                Log.i(TAG, "Scanning for $macAddress")

                // Stops the scan when the 60 s timeout cancels the coroutine, so the scanner does
                // not keep running after scan returns null.
                cont.invokeOnCancellation {
                    scanner?.stopScan(callback)
                }
            }
        }
    }


    private val onMarlinEventListener = object : OnMarlinEventListener{
        override fun onBleServiceEvent(event: String?) {
        }

        // Only state and info updates are handled. Each one calls whatever lambda the field holds
        // at that moment, so the effect depends on which stage the worker has reached.
        override fun onMarlinsEvent(event: String?, address: String?) {
            when (event){
                "marlin_state_updated" -> onMarlinStateChanged()
                "marlin_info_updated" -> onMarlinInfoUpdated()
                else -> {}
            }
        }

        override fun onInvalidWorkoutUpload(invalidSummary: InvalidSummary?) {
        }

        override fun onOpenWaterWorkoutUpdate(openWaterSummary: OpenWaterSummary?) {
        }

        override fun onPoolWorkoutUpdate(poolSummary: PoolSummary?) {
        }

        override fun onSyncDataProgress(
            event: String?,
            percentage: Int,
            receivedBytes: Long,
            totalBytes: Long,
            syncDebugReport: SyncDebugReport?
        ) {
        }
    }

    /**
     * Starts as a no-op. doWork replaces it once a Marlin is connected.
     */
    private var onDataIntercepted = { _:ByteArray ->}

    private val dataInterceptListener = object : MarlinControl.DataInterceptListener{
        override fun onDataIntercepted(data: ByteArray?) {
            // Logs each byte as two uppercase hex digits separated by spaces. A null array is
            // logged but not forwarded.
            Log.d(TAG, "AgpsWorker onDataReceived: ${data?.joinToString(" "){String.format("%02X", it)}}")
            if (data != null) {
                this@AgpsWorker.onDataIntercepted(data)
            }
        }
    }

    /**
     * Starts as a no-op. connect swaps in a one-shot handler that resumes its continuation.
     */
    var onMarlinStateChanged = {}
    private var onMarlinInfoUpdated = {}


    /**
     * Every call builds a fresh notification with id 1, so each stage and each progress update
     * replaces the same notification instead of adding another. The Cancel action sends
     * WorkManager's cancel intent for this work id.
     */
    fun createForegroundInfo(title: String, message: String = "", progress:Int? = null, max:Int = 100): ForegroundInfo {
        // This PendingIntent can be used to cancel the worker
        val intent = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(getId())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This creates a notification channel.
            createChannel()
        }

        val notificationBuilder=
            NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title) // large text on notification
                .setTicker(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_zenrino)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, applicationContext.getString(R.string.Cancel), intent)

        // With a null progress no bar is shown. Otherwise the bar is determinate, for example
        // progress 1024 of max 4096.
        if(progress != null){
            notificationBuilder.setProgress(
                if(max < 0) 100 else max,
                if(max < 0) (100*progress.toDouble()/max).toInt() else progress,
                false
            )
        }
        val notification = notificationBuilder.build()

        return ForegroundInfo(1, notification)
    }


    /**
     * Called before each notification on API 26 and above. Creating a channel with an existing id
     * does not add a second channel.
     */
    private fun createChannel() {
        val mChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Marlin AGPS Sync",
            NotificationManager.IMPORTANCE_LOW
        )
        mChannel.description = "Marlin AGPS Sync"

        val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.createNotificationChannel(mChannel)
    }


}
