/*
 * Splits a raw recording file into workout segments and reports each one. The file name carries a
 * Base64 header that gives the firmware version and device details. The body is read as 21-byte
 * records, and the first byte of each record selects whether it feeds the open-water summary or
 * the pool summary. Every record is also copied into a temp file. When a test-step marker or a
 * summary record closes the segment, the temp file is copied to a dat file named by the summary's
 * times and the listener is told. Fresh summaries and a fresh temp file then start the next
 * segment.
 */
package com.zenrino.marlin.SystemHelper

import android.content.Context
import android.util.Base64
import com.zenrino.platysensmarlin.Debug.InvalidSummary
import com.zenrino.platysensmarlin.OpCodeItems.GpsRaw
import com.zenrino.platysensmarlin.OpCodeItems.GpsResult
import com.zenrino.platysensmarlin.OpCodeItems.OPStart
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object RawDatParser {
    @Throws(IOException::class)
    fun parse(context: Context, file: File, listener: RawDataParserListener) {
        val helper = FileHelper(context)
        val filename = file.name
        (Regex("raw_(.+).dat").find(filename, 0))?.let {
            (it.groupValues)?.let {
                val data = Base64.decode(it[1], Base64.URL_SAFE or Base64.NO_WRAP)
                // Header layout by offset: 0-5 are the address bytes, a big-endian long is read
                // from 6, 14-16 hold the firmware version, 17-18 the battery voltage and 20 the
                // battery level.
                val mac = (0..5).map { data[it] }.joinToString(":")
                val timestamp: Long = data.readLongBE(6)
                // Reads a big-endian 24-bit value. Header bytes 02 08 00 give 0x020800, which is
                // compared with firmwareVersionCode below and passed to GpsResult and
                // DeviceConfig.
                val firmwareVersion = ((data[14].toInt() and 0xff) shl 16) or ((data[15].toInt() and 0xff) shl 8) or (data[16].toInt() and 0xff)
                val batteryVolt = (((data[17].toInt() and 0xff) shl 8) or (data[18].toInt() and 0xff)).toShort()
                val charging: Byte = data[9]

                val batteryLevel = (data[20].toInt() and 0xff).toByte()

                val DAYHIGH = (data[21].toInt() and 0xff).toByte()
                val DAYLOW = (data[22].toInt() and 0xff).toByte()

                val today1 = (data[23].toInt() and 0xff)
                val today2 = (data[24].toInt() and 0xff)
                val today3 = (data[25].toInt() and 0xff)

                val generalInfoVersion = (data[26].toInt() and 0xff).toByte()
                val generalInfoSubVersion = (data[27].toInt() and 0xff).toByte()
                val poolTime = (data[28].toInt() and 0xff).toByte()
                val poolTime2 = (data[29].toInt() and 0xff).toByte()
                val poolTime3 = (data[30].toInt() and 0xff).toByte()

                var openWaterSummary = OpenWaterSummary()
                var poolSummary = PoolSummary()

                var destination = File.createTempFile("dat_temp", null, context.cacheDir)
                var out = FileOutputStream(destination)

                var isTestStep = false;
                // Records are fixed at 21 bytes. Each read fills buffer, and the whole buffer is
                // written to the temp file before it is parsed.
                val buffer = ByteArray(21)

                try {
                file.inputStream().use {
                    // Holds the subtype of the last type-0 record, so a run of identical markers
                    // only acts on the first one.
                    var lastTypeId: Byte = 0
                    while (it.read(buffer) > 0) {
                        out.write(buffer)
                        when (buffer[0].toInt()) {
                            0 -> {
                                when (buffer[1].toInt()) {
                                    // Subtype 0x52 starts a test step, which closes the current
                                    // segment at the end of this iteration.
                                    0x52 -> {
                                        if (lastTypeId.toInt() != buffer[1].toInt()) {
                                            isTestStep = true;
                                        }
                                    }
                                    // Both summaries get the same start record, because the kind
                                    // of segment is not known yet.
                                    0x53 -> {
                                        if (lastTypeId.toInt() != buffer[1].toInt()) {
                                            openWaterSummary.setOPStart(OPStart(buffer))
                                            poolSummary.setOPStart(OPStart(buffer))
                                        }
                                    }
                                }
                                lastTypeId = buffer[1]
                            }
                            1 -> {
                                poolSummary.addSwimLapResult(SwimLapResult(buffer))
                            }
                            4 -> {
                                openWaterSummary.addGpsRaw(GpsRaw(buffer))
                            }
                            5 -> {
                                openWaterSummary.addGpsResults(GpsResult(buffer, firmwareVersion))
                            }
                            9 -> {
                                openWaterSummary.setSummary(buffer, System.currentTimeMillis())
                            }
                            0xa -> {
                                poolSummary.setSummary(buffer, System.currentTimeMillis())
                            }
                            0xd -> {
                                poolSummary.poolWorkoutConfig = DeviceConfig(firmwareVersion, "pl_mode", buffer)
                            }
                            0xe -> {
                                openWaterSummary.openWaterModeConfig = DeviceConfig(firmwareVersion, "ow_mode", buffer)
                            }
                            0xf -> {
                                var position = 1
                                // From the firmware value given by firmwareVersionCode(2, 8, 0)
                                // onward, the 4-byte id sits at offset 5 instead of 1.
                                if (firmwareVersion >= firmwareVersionCode(2, 8, 0))
                                    position = 5

                                // Builds a big-endian 32-bit id, so bytes 00 00 01 02 give 258.
                                openWaterSummary.course_id = (((buffer[position + 0].toInt() shl 24) and 0xFF000000.toInt()).toInt() +
                                        ((buffer[position + 1].toInt() shl 16) and 0xFF0000).toInt() +
                                        ((buffer[position + 2].toInt() shl 8) and 0xFF00).toInt() +
                                        ((buffer[position + 3].toInt()) and 0xFF).toInt()).toLong()
                            }
                            0x12 -> {

                                var position = 1
                                if (firmwareVersion >= firmwareVersionCode(2, 8, 0))
                                    position = 5


                                poolSummary.program_id = (((buffer[position + 0].toInt() shl 24) and 0xFF000000.toInt()).toInt() +
                                        ((buffer[position + 1].toInt() shl 16) and 0xFF0000).toInt() +
                                        ((buffer[position + 2].toInt() shl 8) and 0xFF00).toInt() +
                                        ((buffer[position + 3].toInt()) and 0xFF).toInt()).toLong()
                            }
                        }

                        // A test step marker or a summary record closes the current segment:
                        // store it as a dat file, report it and start a new temp file
                        if (isTestStep || buffer[0].toInt() == 0x09 || buffer[0].toInt() == 0x0a) {
                            out.flush()
                            out.close()
                            // A segment is filed under whichever summary has a positive real_time,
                            // with open water checked first. Invalid summaries go to
                            // onInvalidSummary with a flag that is true for pool and false for
                            // open water.
                            if (openWaterSummary.real_time > 0L) {
                                destination.copyTo(helper.datFile(openWaterSummary.real_time, openWaterSummary.sync_time))

                                if (openWaterSummary.isValidSummary) {
                                    listener.onOpenWaterSummary(openWaterSummary)
                                } else {
                                    listener.onInvalidSummary(InvalidSummary(openWaterSummary.real_time.toInt(), openWaterSummary.sync_time, openWaterSummary.getErrorMessage(), false, firmwareVersion))
                                }
                            } else if (poolSummary.real_time > 0L) {
                                destination.copyTo(helper.datFile(poolSummary.real_time, poolSummary.sync_time))
                                if (poolSummary.isValidSummary) {
                                    listener.onPoolSummary(poolSummary)
                                } else {

                                    listener.onInvalidSummary(InvalidSummary(poolSummary.real_time.toInt(), poolSummary.sync_time, poolSummary.getErrorMessage(), true, firmwareVersion))
                                }
                            } else {
                                // If neither summary has a real_time, errorFix with the current
                                // time is applied to whichever one is valid, pool first, before
                                // its dat file is named. If neither is valid, nothing is stored.
                                if (poolSummary.isValidSummary) {
                                    poolSummary.errorFix(System.currentTimeMillis())
                                    destination.copyTo(helper.datFile(poolSummary.real_time, poolSummary.sync_time))
                                    listener.onPoolSummary(poolSummary)
                                } else if (openWaterSummary.isValidSummary) {
                                    openWaterSummary.errorFix(System.currentTimeMillis())
                                    destination.copyTo(helper.datFile(openWaterSummary.real_time, openWaterSummary.sync_time))
                                }
                            }
                            // Resets state so the next record begins a new segment. Summaries and
                            // temp files are never carried over from one segment to the next.
                            destination.deleteIfExists()
                            destination = File.createTempFile("dat_temp", null, context.cacheDir)
                            out = FileOutputStream(destination)
                            isTestStep = false;
                            openWaterSummary = OpenWaterSummary()
                            poolSummary = PoolSummary()
                        }
                    }
                }
                } finally {
                // Runs on success and on exception. Records after the last segment-closing record
                // are discarded along with the temp file.
                out.close()
                destination.deleteIfExists()
                }
            }
        }
    }

    /**
     * parse calls this once for each closed segment whose summary has a positive real_time, and
     * once for each valid pool summary that lacks one.
     */
    interface RawDataParserListener {
        fun onOpenWaterSummary(openWaterSummary: OpenWaterSummary)
        fun onPoolSummary(poolSummary: PoolSummary)
        fun onInvalidSummary(invalidSummary: InvalidSummary)
    }


}
