/*
 * Holds an HR range that survives Parcel round trips and packs into a 10-byte array led by 0x36.
 */
package com.zenrino.platysensmarlin.ParamSetting

import android.os.Parcel
import android.os.Parcelable

data class ReportParamPL2(var minHR:Int,var maxHR:Int) : Parcelable {
    /**
     * Field order must match writeToParcel: minHR is read first, then maxHR.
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

    companion object CREATOR : Parcelable.Creator<ReportParamPL2> {
        override fun createFromParcel(parcel: Parcel): ReportParamPL2 {
            return ReportParamPL2(parcel)
        }

        override fun newArray(size: Int): Array<ReportParamPL2?> {
            return arrayOfNulls(size)
        }
    }
    fun toByteArray(): ByteArray {
        // Only indexes 0 to 2 carry data, with 3 to 9 left zero; values wrap past 8 bits, for
        // example 200 is stored as -56 (0xC8).
        val byteArray = ByteArray(10)
        byteArray.forEachIndexed { index, _ ->
            byteArray[index] = when (index) {
                0 -> 0x36.toByte()
                1 -> minHR.toByte()
                2 -> maxHR.toByte()
                else -> 0x00.toByte()
            }
        }
        return byteArray
    }

}
