/*
 * Holds one step of an OW workout program and converts it into three forms: a 10-byte frame for
 * the hardware, a Gson JSON string and a Parcel. toByteArray packs enum ordinals and scaled,
 * clamped numbers into fixed bit positions, so reordering enum constants changes the bytes that
 * are sent. The Parcel form writes enums by name, and Creator reads every field back in exactly
 * the order writeToParcel writes them. fromJSON reverses toJSON through Gson reflection.
 */
package com.zenrino.marlin.Object.Programs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * OW Programs consists steps to construct the whole workout
 * Each item in the steps are represent a single action.
 **/

class OWStep(
    var lengthType: LengthType = LengthType.DISTANCE,
    var lengthValue: Int = 100,
    var style: Style = Style.FREESTYLE,
    var repetition: Int = 1,
    var restMode: RestMode = RestMode.REST_TIME,
    var onOrRestTime: Int = 0,        // On time or rest time, depending on restMode
    var pace: Int = 0,               // [0, 255]
    var strokeRate: Int = 0,          // Actual range 30 to 130
    var reportInterval: Int = 0 // Display report interval
) : Parcelable {

    enum class Property() {
        STYLE,
        LENGTH_TYPE,
        LENGTH_VALUE,
        REPETITION,
        REST_MODE,
        ON_OR_REST_TIME,
        PACE,
        STROKE_RATE,
        REPORT_INTERVAL
    }

    /**
     * The ordinal fills the low 4 bits of byte 2, so the order here is part of the frame format.
     */
    enum class Style() {
        FREESTYLE,
        BREAST,
        BUTTERFLY,
        BACK,
        DRILL,
        FINS,
        PULL,
        KICK,
        REST
    }

    enum class LengthType() {
        DISTANCE,
        TIME
    }

    /**
     * The ordinal becomes bit 0 of byte 9, so ON_TIME is 0 and REST_TIME is 1.
     */
    enum class RestMode() {
        ON_TIME,
        REST_TIME
    }

    /**
     * 0: Attribute
     * 1: Step#
     * 2: (Length type << 4 | Style)
     * 3: Length value
     * 4: Pace
     * 5: (Time >> 8)
     * 6: (Time & 0xFF)
     * 7: Report interval
     * 8: ((Adjusted stroke rate & 0x7F) << 1)
     * 9: ((Repetition and 0x3f) shl 2) or restMode
     * */
    fun toByteArray(stepIndex: Int): ByteArray {
        val data = ByteArray(10)
        data[0] = 0x17
        // The step index is truncated to one byte.
        data[1] = stepIndex.toByte()
        data[2] = ((lengthType.ordinal shl 4) or style.ordinal).toByte()
        // Hardware uses units of 100 meters to communicate with
        val length = when (lengthType) {
            // Integer division drops the remainder; for example, 250 gives 2 and 150 with TIME
            // gives 2.
            LengthType.DISTANCE -> lengthValue / 100
            LengthType.TIME -> lengthValue / 60
        }
        data[3] = length.toByte()
        data[4] = pace.toByte()  // 注意到上側的footnote
        // The time is split big-endian across bytes 5 and 6; for example, 300 becomes 0x01, 0x2C,
        // and any bits above 16 are lost.
        data[5] = ((onOrRestTime and 0xFF00) shr 8).toByte()
        data[6] = (onOrRestTime and 0x00FF).toByte()
        val reportIntervalValue = when (lengthType) {
            // The interval is capped at the step length before scaling; for example, interval 200
            // with length 150 gives 150 / 50 = 3.
            LengthType.DISTANCE -> reportInterval.coerceAtMost(lengthValue) / 50
            LengthType.TIME -> reportInterval.coerceAtMost(lengthValue) / 30
        }.toByte()
        data[7] = reportIntervalValue
        // The offset and clamp map 29..130 onto 0..101; for example, a rate of 60 gives 31, so
        // byte 8 is 62.
        val strokeValue: Int = (strokeRate-29).coerceIn(0, 101)

        data[8] = (( strokeValue and 0x7F) shl 1).toByte()
        // Repetition keeps only 6 bits, so 64 wraps to 0; for example, 3 repetitions with
        // REST_TIME gives (3 << 2) | 1 = 13.
        data[9] = (( (repetition and 0x3f) shl 2 ) or (restMode.ordinal and 1)).toByte()
        return data
    }

    fun toJSON(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    override fun describeContents(): Int  = 0

    /**
     * The order here must match the argument order in Creator.createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel){
        writeString(lengthType.name)
        writeInt(lengthValue)
        writeString(style.name)
        writeInt(repetition)
        writeString(restMode.name)
        writeInt(onOrRestTime)
        writeInt(pace)
        writeInt(strokeRate)
        writeInt(reportInterval)
    }

    class Creator : Parcelable.Creator<OWStep> {
        override fun createFromParcel(parcel: Parcel): OWStep {
            return OWStep(
                LengthType.valueOf(parcel.readString()!!),
                parcel.readInt(),
                Style.valueOf(parcel.readString()!!),
                parcel.readInt(),
                RestMode.valueOf(parcel.readString()!!),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<OWStep?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OWStep> = Creator()

        fun fromJSON(json: String): OWStep {
            val gson = Gson()
            return gson.fromJson(json, OWStep::class.java)
        }
    }


}
