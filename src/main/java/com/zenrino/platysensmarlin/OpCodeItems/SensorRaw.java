/*
 * Decodes one raw sample record into a signed 16-bit time and the acc and mag triples, all parsed
 * once in the constructor. The record must span at least 18 bytes, ending with the Z pair at bytes
 * 16 and 17.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

public class SensorRaw {
    /**
     * Keeps the caller's array itself, so later writes to it show through getRaw_data but not in
     * the values already decoded.
     */
    private byte[] raw_data;
    private int time;

    /**
     * Indexed by X, Y and Z. The getters hand out these arrays themselves, so a caller writing
     * into them changes this sample.
     */
    private int[] acc = new int[3];
    private int[] mag = new int[3];

    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    public SensorRaw(byte[] value)
    {
        this.raw_data = value;
        // Reads from value while the axis reads below use raw_data; both name the same array.
        this.time = shortSignedAtOffset(value, raw_data_time_index);

        acc[X] = shortSignedAtOffset(raw_data, raw_data_acc_x_index);
        acc[Y] = shortSignedAtOffset(raw_data, raw_data_acc_y_index);
        acc[Z] = shortSignedAtOffset(raw_data, raw_data_acc_z_index);

        mag[X] = shortSignedAtOffset(raw_data, raw_data_mag_x_index);
        mag[Y] = shortSignedAtOffset(raw_data, raw_data_mag_y_index);
        mag[Z] = shortSignedAtOffset(raw_data, raw_data_mag_z_index);
    }

    // accessors
    public byte[] getRaw_data() {
        return raw_data;
    }

    public int[] getAcc() {
        return acc;
    }

    public int[] getMag() {
        return mag;
    }

    public int getTime() {
        return time;
    }

    //raw data field indexes
    private static final int raw_data_time_index = 2;
    private static final int raw_data_acc_x_index = 6;
    private static final int raw_data_acc_y_index = 8;
    private static final int raw_data_acc_z_index = 10;
    private static final int raw_data_mag_x_index = 12;
    private static final int raw_data_mag_y_index = 14;
    private static final int raw_data_mag_z_index = 16;

    // parser helper
    private static Integer shortSignedAtOffset(byte[] c, int Offset)
    {
        // Little-endian, with only the low byte masked so the high byte carries the sign: 0xFE
        // then 0xFF gives -2, and 0x10 then 0x00 gives 16.
        Integer lowerByte = (int)c[Offset] & 0xFF;
        Integer upperByte = (int)c[Offset+1] ;
        return (upperByte << 8) + lowerByte;
    }
    private static Integer longSignedAtOffset(byte[] c, int Offset)
    {
        Integer b0 = (int)c[Offset] & 0xFF;
        Integer b1 = (int)c[Offset+1] ;
        Integer b2 = (int)c[Offset+2];
        Integer b3 = (int)c[Offset+3];
        return (b3 << 24) + (b2 << 16) + (b1 << 8) +  b0;
    }
}
