/*
 * Shows a list of nearby heart-rate sensors that can be paired with the Marlin held by
 * MainActivity, or, once a nonzero oh1id is set, shows the paired sensor's live heart rate.
 * Scanning starts in onCreate and restarts in onStart and on every state or id update event. Each
 * restart picks name-based filters for the paired id, or the general scanFilters when the id is 0.
 * The scan callback either reads a BPM byte from the paired device's advertisement or keeps
 * scanResults up to date. That list is shared with the adapter and with ScanExpireTask, which
 * removes stale entries. Pair parses an eight-digit hex id from the selected device name and sends
 * it through configOh1Id; Unpair sends 0.
 */
package com.zenrino.marlin.Fragment.DeviceFragment

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrino.marlin.Activity.DrawerLocker
import com.zenrino.marlin.Activity.MainActivity
import com.zenrino.marlin.Communication.FragmentEvent
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.onItemClick
import com.zenrino.platysensmarlin.Marlin
import java.util.Timer
import java.util.UUID
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_MARLIN = "param_marlin"

class OH1Fragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Internal so ScanExpireTask can notify removals and clear the selection.
     */
    internal lateinit var recyclerViewAdapter: OH1DeviceRecyclerViewAdapter
    private lateinit var recyclerViewManager:RecyclerView.LayoutManager
    private lateinit var layoutNotPaired: RelativeLayout
    private lateinit var layoutPaired: RelativeLayout
    /**
     * Internal so ScanExpireTask can disable it when the selected device expires.
     */
    internal lateinit var btnPair: Button
    private lateinit var txtPairedOH1Name: TextView
    private lateinit var txtCurrentHR: TextView
    private lateinit var btnUnpair: Button
    /**
     * Re-read from MainActivity in onCreate, refreshUI and every event; an oh1id of 0 means
     * unpaired throughout this class.
     */
    internal var marlin: Marlin? = null

    private val scanner = BluetoothLeScannerCompat.getScanner()

    /**
     * Filter set used while unpaired; getPairedScanFilters repeats the same service and
     * manufacturer-data constraints and adds a device name.
     */
    private val scanFilters =
            listOf(ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")),
                        ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")))
                    .setManufacturerData(
                        107,
                        byteArrayOf(0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00),
                        byteArrayOf(0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00))
                    .build())

    /**
     * Report delay 0 and no hardware batching, so results normally arrive one at a time through
     * onScanResult.
     */
    private val scanSettings = ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .setUseHardwareBatchingIfSupported(false)
            .build()

    /**
     * Backs the adapter, so list index equals row position; entries are keyed by device address,
     * one per address.
     */
    internal val scanResults = ArrayList<ScanResult>()
    /**
     * Milliseconds; serves both as the timer period and as the maximum age of a scan result before
     * it is removed.
     */
    internal val expireInterval=5000L

    /**
     * Starts when the fragment object is constructed: first run after 5 s, then every 5 s until
     * onDestroy cancels it.
     */
    private val scanExpireTimer= Timer().apply {
        schedule(ScanExpireTask(this@OH1Fragment), expireInterval, expireInterval)
    }


    private val scanCallback = object : ScanCallback() {
        // Batched results are replayed one by one so both delivery paths share the single-result
        // handler.
        override fun onBatchScanResults(results: List<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it)
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // A nonzero id means paired mode, where results only update the heart rate; 0 means
            // discovery mode, where the list is maintained.
            if ((marlin?.oh1id ?: 0) != 0) {
                // The id is formatted through both name resources, so only the paired OH1 or Sense
                // device updates the display.
                if (result.device.name == getString(R.string.Polar_OH1_08x, marlin?.oh1id) || result.device.name == getString(R.string.Polar_Sense_08x,marlin?.oh1id)) {
                    val manufacturerData = result.scanRecord?.manufacturerSpecificData
                    manufacturerData?.apply {
                        val data: ByteArray? = get(107) as? ByteArray
                        data?.let {
                            // The last byte is read unsigned, so a byte of 0xB4 shows as 180 BPM
                            // rather than -76.
                            val hr = it.last().toUByte().toInt()
                            txtCurrentHR.text = getString(R.string.d_BPM, hr)
                        }
                    }
                }
            } else {
                // Deduplicates by address: an unseen device is appended and inserted as the last
                // row, while a known one is replaced in place so its timestamp is renewed for
                // expiry, without rebinding the row.
                with(scanResults.indexOfFirst { it.device.address == result.device.address }) {
                    if (this < 0) {

                        scanResults.add(result)
                        recyclerViewAdapter.notifyItemInserted(scanResults.size - 1)

                    } else {
                        scanResults[this] = result
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }
        marlin = (activity as? MainActivity)?.marlin
        // The filter choice depends on the marlin read just above.
        scanner.startScan(getPairedScanFilters() ?: scanFilters, scanSettings, scanCallback)
    }

    /**
     * Returns null when no id is paired, so callers fall back to scanFilters through ?:; otherwise
     * it returns two filters, one per name resource.
     */
    private fun getPairedScanFilters():List<ScanFilter>?{
        val id = marlin?.oh1id ?: 0
        if (id == 0)
            return null
        return listOf(ScanFilter.Builder().setDeviceName(getString(R.string.Polar_OH1_08x,id))
            .setServiceUuid(ParcelUuid(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")),
                ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")))
            .setManufacturerData(
                107,
                byteArrayOf(0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00),
                byteArrayOf(0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00))
            .build(),
            ScanFilter.Builder().setDeviceName(getString(R.string.Polar_Sense_08x,id))
                .setServiceUuid(ParcelUuid(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")),
                    ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")))
                .setManufacturerData(
                    107,
                    byteArrayOf(0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00),
                    byteArrayOf(0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00))
                .build())
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_oh1, container, false)
        view?.run {
            this@OH1Fragment.context?.run {
                layoutNotPaired=findViewById(R.id.layout_not_paired)
                layoutPaired=findViewById(R.id.layout_paired)
                recyclerViewManager= LinearLayoutManager(this)
                // The adapter wraps this same list instance, so changes made by the callback and
                // by ScanExpireTask appear once notify is called.
                recyclerViewAdapter=OH1DeviceRecyclerViewAdapter(scanResults)


                recyclerView = findViewById<RecyclerView>(R.id.oh1_recycler_view).also {
                    it.setHasFixedSize(true)
                    it.layoutManager = recyclerViewManager
                    it.adapter = recyclerViewAdapter
                    it.addItemDecoration(
                            DividerItemDecoration(
                                    this,
                                    DividerItemDecoration.VERTICAL
                            )
                    )
                    // Finds the previous selection's row by address so it can be redrawn
                    // unselected; for example, moving from row 0 to row 2 notifies row 0, then row
                    // 2.
                    it.onItemClick { recyclerView, position, view ->
                        val device = scanResults[position].device
                        Log.d(this@OH1Fragment.javaClass.simpleName, "Clicked ${device.name}")
                        val old = recyclerViewAdapter.selectedDevice?.let {
                            scanResults.indexOfFirst { it.device.address == recyclerViewAdapter.selectedDevice!!.address }
                        }
                        recyclerViewAdapter.selectedDevice = device
                        old?.let {
                            recyclerViewAdapter.notifyItemChanged(old)
                        }
                        recyclerViewAdapter.notifyItemChanged(position)
                        // The selection was just assigned above, so Pair becomes enabled here.
                        btnPair.isEnabled = recyclerViewAdapter.selectedDevice != null
                    }

                }
                btnPair=findViewById(R.id.btn_pair)
                btnPair.isEnabled=recyclerViewAdapter.selectedDevice!=null
                btnPair.setOnClickListener {
                    recyclerViewAdapter.selectedDevice?.name?.let {
                        // The hex id is taken from an OH1 name first, otherwise from a Sense name
                        ("Polar OH1 ([0-9a-fA-F]{8})".toRegex().find(it)?.groupValues?.get(1)
                                ?: "Polar Sense ([0-9a-fA-F]{8})".toRegex().find(it)?.groupValues?.get(1))
                                ?.toUIntOrNull(radix = 16)?.let {
                                    // For example, "Polar OH1 F0000000" yields "F0000000", and
                                    // toUIntOrNull(16) gives 0xF0000000. That value exceeds Int,
                                    // which is why it is parsed as UInt; toInt keeps the bits and
                                    // gives a negative Int.
                                    marlin?.configOh1Id(it.toInt())
                                }
                    }
                }
                txtPairedOH1Name=findViewById(R.id.oh1_name)
                txtCurrentHR=findViewById(R.id.heart_rate)
                btnUnpair=findViewById(R.id.btn_unpair)
                btnUnpair.setOnClickListener {
                    // Sends id 0, the value this class treats as unpaired.
                    marlin?.configOh1Id(0)
                    recyclerViewAdapter.selectedDevice=null
                    btnPair.isEnabled=recyclerViewAdapter.selectedDevice!=null
                }
                (activity as DrawerLocker?)?.setDrawerEnabled(false)

                // Sets the initial layout visibility, or leaves the fragment if the Marlin is
                // missing or not connected.
                refreshUI()
            }
        }
        return  view
    }

    /**
     * onStop has normally stopped the scan already; the timer, however, is only cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        scanner.stopScan(scanCallback)
        scanExpireTimer.cancel()
    }

    /**
     * Shows exactly one of the two layouts, chosen by whether oh1id is 0, and pops the back stack
     * in any state other than connected.
     */
    private fun refreshUI(){
        marlin = (activity as? MainActivity)?.marlin
        if (marlin == null)
            // With a null marlin, the run block below is skipped.
            fragmentManager?.popBackStack()
        marlin?.run {
            when(state){
                "marlin_state_connected"->{
                    layoutPaired.visibility=if (oh1id != 0) View.VISIBLE else View.GONE
                    layoutNotPaired.visibility=if (marlin?.oh1id == 0) View.VISIBLE else View.GONE
                    txtPairedOH1Name.text=getString(R.string.polar_id_08x,marlin?.oh1id)
                    // Shows a prompt until the next matching advertisement replaces it with a BPM
                    // value.
                    txtCurrentHR.text=getString(R.string.turn_on_oh1)
                }
                else->{
                    fragmentManager?.popBackStack()
                }

            }
        }
    }
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // Stops first so the callback is not started twice while a scan from onCreate or an
        // earlier start is still active.
        scanner.stopScan(scanCallback)
        scanner.startScan(getPairedScanFilters() ?: scanFilters, scanSettings, scanCallback)
    }

    override fun onStop() {
        super.onStop()
        // No events or scans while stopped; onStart restores both.
        EventBus.getDefault().unregister(this)
        scanner.stopScan(scanCallback)
    }

    /**
     * Runs on the main thread. Both messages redraw and restart the scan, because the choice of
     * filters depends on oh1id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FragmentEvent) {
        marlin = (activity as? MainActivity)?.marlin
        with(event.message){
            when(this){
                "marlin_state_update",
                "marlin_oh1_id_updated"->{
                    refreshUI()
                    scanner.stopScan(scanCallback)
                    scanner.startScan(getPairedScanFilters() ?: scanFilters, scanSettings, scanCallback)
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() =
                OH1Fragment().apply {
                    arguments = Bundle()
                }
    }

    /**
     * Lists the scan results and highlights the row whose address matches selectedDevice.
     */
    class OH1DeviceRecyclerViewAdapter(private val scanResults:ArrayList<ScanResult>): RecyclerView.Adapter<OH1DeviceRecyclerViewAdapter.OH1DeviceViewHolder>(){
        /**
         * Compared by address rather than identity, because scan results for the same device
         * replace one another in the list.
         */
        var selectedDevice:BluetoothDevice?=null
        override fun getItemCount() = scanResults.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OH1DeviceViewHolder {
            val view=LayoutInflater.from(parent.context).inflate(R.layout.oh1_device_item,parent,false)
            return OH1DeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: OH1DeviceViewHolder, position: Int) {
            val scanResult=scanResults[position]
            holder.bind(scanResult,scanResults[position].device.address==selectedDevice?.address)
        }

        override fun getItemId(position: Int)=position.toLong()


        class OH1DeviceViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            private val icon: ImageView=itemView.findViewById(R.id.icon)
            private val title:TextView=itemView.findViewById(R.id.title)
            private val detail:TextView=itemView.findViewById(R.id.detail1)
            // The icon is always hidden, and selection is shown only through the item view's
            // selected state.
            fun bind(scanResult: ScanResult,selected:Boolean){
                icon.visibility=View.GONE
                title.text=scanResult.device.name
                detail.text=scanResult.device.address
                itemView.isSelected=selected
            }
        }

    }
}
