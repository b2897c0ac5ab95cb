/*
 * Decodes one raw GPS packet into time, signed decimal-degree latitude and longitude and HDOP, and
 * measures great-circle distance between two readings. Bit 0 of flag byte 13 and an HDOP within
 * 0–450 decide validity; otherwise every value stays zero and isValid is false. Coordinates arrive
 * as degrees and minutes, split into integer and fractional 16-bit parts. Bits 1 and 2 of the flag
 * byte give the hemispheres.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import com.zenrino.platysensmarlin.DataHelper;

public class GpsRaw {
    public static final double GPS_RAW_DISTANCE_LOWER_BOUND = 0.5;
    public static final double GPS_RAW_DISTANCE_UPPER_BOUND = 50.0;
    public static final int GPS_RAW_HDOP_LOWER_BOUND = 0;
    public static final int GPS_RAW_HDOP_UPPER_BOUND = 450;
    /**
     * WGS84 equatorial radius in metres, so gps2m returns metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    private int time;
    private double latitude;
    private double longitude;
    private int hdop;
    private boolean valid;

    public GpsRaw(byte[] data) {
        time = 0;
        latitude = 0.0;
        longitude = 0.0;
        hdop = 0;
        valid = false;
        // Bit 0 marks a position; without it HDOP is not even read.
        if ((data[13] & 0x01) == 0x01) {
            hdop = DataHelper.shortUnsignedAtOffset(data, 15);
            if (hdop >= GPS_RAW_HDOP_LOWER_BOUND && hdop <= GPS_RAW_HDOP_UPPER_BOUND) {
                valid = true;
                time = DataHelper.shortUnsignedAtOffset(data, 1);
                long latIntPart = DataHelper.shortUnsignedAtOffset(data, 5);
                long latFracPart = DataHelper.shortUnsignedAtOffset(data, 7);
                long lonIntPart = DataHelper.shortUnsignedAtOffset(data, 9);
                long lonFracPart = DataHelper.shortUnsignedAtOffset(data, 11);
                // The integer part is DDMM and the fraction is ten-thousandths of a minute. For
                // example, latInt 2503 with latFrac 3000 gives 25 + (3 + 0.3)/60 = 25.055 degrees.
                // latIntPart / 100 is already integer division on a long, so Math.floor leaves it
                // unchanged.
                double newLatitude = Math.floor(latIntPart / 100) + ((latIntPart % 100) + (latFracPart / 10000.0)) / 60.0;
                double newLongitude = Math.floor(lonIntPart / 100) + ((lonIntPart % 100) + (lonFracPart / 10000.0)) / 60.0;
                // A clear bit 2 means west and a clear bit 1 means south, so those coordinates are
                // negated.
                if ((data[13] & 0x04) == 0) {
                    newLongitude = -newLongitude;
                }
                if ((data[13] & 0x02) == 0) {
                    newLatitude = -newLatitude;
                }
                latitude = newLatitude;
                longitude = newLongitude;
            }
        }
    }

    public int getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getHdop() {
        return hdop;
    }


    public boolean isValid() {
        return valid;
    }

    public double distanceTo(GpsRaw other) {
        return gps2m(this, other);
    }

    /**
     * Haversine formula on radian inputs; two readings 0.001 degrees of latitude apart at the same
     * longitude come out about 111.3 m. Validity is not checked, so an invalid reading counts as
     * the point 0,0.
     */
    public static double gps2m(GpsRaw self, GpsRaw other) {
        double lat_a = self.getLatitude() * Math.PI / 180;
        double lat_b = other.getLatitude() * Math.PI / 180;
        double lng_a = self.getLongitude() * Math.PI / 180;
        double lng_b = other.getLongitude() * Math.PI / 180;
        double t1 = Math.pow(Math.sin((lat_a - lat_b) / 2), 2);
        double t2 = Math.cos(lat_a) * Math.cos(lat_b);
        double t3 = Math.pow(Math.sin((lng_a - lng_b) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(t1 + t2 * t3));
    }
}
