/*
 * Decodes 16- and 32-bit integers from a byte array at a given offset, in little- or big-endian
 * order. Each method reads offset through offset+1 or offset+3, so those indices must lie inside
 * the array.
 */
package com.zenrino.platysensmarlin;

/**
 * Common used helper functions
 */
public class DataHelper {

    /**
     * Only the low byte is masked, so the high byte sign-extends: {0x34, 0xFF} gives -204.
     */
    public static Integer shortSignedAtOffset(byte[] b, int offset) {
        Integer lowerByte = Integer.valueOf(b[offset]) & 0xFF;
        return lowerByte | (Integer.valueOf(b[offset + 1]) << 8);
    }

    public static Integer shortUnsignedAtOffset(byte[] b, int offset) {
        Integer lowerByte = Integer.valueOf(b[offset]) & 0xFF;
        Integer upperByte = Integer.valueOf(b[offset + 1]) & 0xFF;
        return lowerByte | (upperByte << 8);
    }

    /**
     * Big-endian, so the byte at offset is the high byte.
     */
    public static Integer shortUnsignedAtOffset2(byte[] b, int offset) {
        Integer lowerByte = Integer.valueOf(b[offset]) & 0xFF;
        Integer upperByte = Integer.valueOf(b[offset + 1]) & 0xFF;
        return upperByte | (lowerByte << 8);
    }

    public static Integer longUnsignedAtOffset(byte[] b, int offset) {
        Integer byte0 = Integer.valueOf(b[offset]) & 0xFF;
        Integer byte1 = Integer.valueOf(b[offset + 1]) & 0xFF;
        Integer byte2 = Integer.valueOf(b[offset + 2]) & 0xFF;
        Integer byte3 = Integer.valueOf(b[offset + 3]) & 0xFF;

        // The result is an int, so a top byte of 0x80 or more gives a negative Integer; for
        // example {0, 0, 0, 0x80} gives Integer.MIN_VALUE.
        return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
    }

    public static Integer longUnsignedAtOffsetInverse(byte[] b, int offset) {
        Integer byte0 = Integer.valueOf(b[offset]) & 0xFF;
        Integer byte1 = Integer.valueOf(b[offset + 1]) & 0xFF;
        Integer byte2 = Integer.valueOf(b[offset + 2]) & 0xFF;
        Integer byte3 = Integer.valueOf(b[offset + 3]) & 0xFF;

        return  (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;
    }

}
