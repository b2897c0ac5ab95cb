/*
 * Carries a minimum and maximum HR pair through Android Parcels and encodes it as a 10-byte array.
 */
package com.zenrino.platysensmarlin.ParamSetting

import android.os.Parcel
import android.os.Parcelable

data class ReportParamOW2(var minHR:Int,var maxHR:Int) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, minHR first; changing one side alone swaps the
     * two values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(minHR)
        parcel.writeInt(maxHR)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReportParamOW2> {
        override fun createFromParcel(parcel: Parcel): ReportParamOW2 {
            return ReportParamOW2(parcel)
        }

        override fun newArray(size: Int): Array<ReportParamOW2?> {
            return arrayOfNulls(size)
        }
    }
    fun toByteArray(): ByteArray {
        // Byte 0 is 0x37, bytes 1 and 2 are minHR and maxHR, and the rest are zero; toByte keeps
        // only the low 8 bits, so 300 becomes 44.
        val byteArray = ByteArray(10)
        byteArray.forEachIndexed { index, _ ->
            byteArray[index] = when (index) {
                0 -> 0x37.toByte()
                1 -> minHR.toByte()
                2 -> maxHR.toByte()
                else -> 0x00.toByte()
            }
        }
        return byteArray
    }
}
