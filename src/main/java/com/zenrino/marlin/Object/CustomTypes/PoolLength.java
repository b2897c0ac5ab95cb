/*
 * Models a pool length as a number with a unit and keeps a fixed table of fourteen presets that
 * callers pick by index. getMeter converts a length through its unit's factor. The firmware
 * variants limit the presets to as many as the firmware config lists for the pool length setting.
 * Each unit also supplies full and short localized names from string resources.
 */
package com.zenrino.marlin.Object.CustomTypes;

import android.content.Context;

import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import java.util.Arrays;

public class PoolLength {
    /**
     * Position in this table is the index used by get and getForFirmware, and optionsForFirmware
     * keeps only a leading part of it, so reordering entries changes which length a stored index
     * selects.
     */
    public static PoolLength[] options = {
            new PoolLength(25, Unit.meter),
            new PoolLength(50, Unit.meter),
            new PoolLength(25, Unit.yard),
            new PoolLength(33.3, Unit.meter),
            new PoolLength(33.3, Unit.yard),
            new PoolLength(16, Unit.meter),
            new PoolLength(20, Unit.meter),
            new PoolLength(30, Unit.meter),
            new PoolLength(138, Unit.meter),
            new PoolLength(100, Unit.yard),
            new PoolLength(13.3,Unit.yard),
            new PoolLength(60, Unit.meter),
            new PoolLength(18, Unit.meter),
            new PoolLength(70, Unit.meter)
    };

    double value;
    Unit unit;

    public PoolLength(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Multiplies by meters per unit, so 25 yards gives 25 * 0.9144 = 22.86 m.
     */
    public double getMeter() {
        return value*unit.getValue();
    }

    public double getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    public enum Unit {
        meter(1.){
            public String getFullString(Context context) {
                return context.getString(R.string.distance_unit_meter);}
            public String getShortString(Context context) {
                return context.getString(R.string.distance_unit_m);}
        },
        yard(0.9144) {
            public String getFullString(Context context) {
                return context.getString(R.string.distance_unit_yard);}
            public String getShortString(Context context) {
                return context.getString(R.string.distance_unit_yd);}
        };

        /**
         * Meters per one unit: 1 for meter and 0.9144 for yard.
         */
        private double value;
        Unit(double value) {
            this.value = value;
        }

        public double getValue() {
            return this.value;
        }

        /**
         * Base versions return null; both constants override them with resource strings.
         */
        public String getFullString(Context context) {
            return null;
        }
        public String getShortString(Context context) {
            return null;
        }
    }

    /**
     * Copies the first N presets, where N is the number of ids the config returns for "Set pool
     * length". If N is more than fourteen, Arrays.copyOf pads the end with null.
     */
    public static PoolLength[] optionsForFirmware(int firmwareValue) {
        firmwareConfig config = new firmwareConfig(firmwareValue,"pl_mode");
        String[] idOptions = config.getIdOptions("Set pool length");
        return Arrays.copyOf(PoolLength.options,idOptions.length);
    }

    /**
     * An index past the end falls back to preset 0 (25 m); a negative index throws.
     */
    public static PoolLength get(int index) {
        return PoolLength.options[index >= PoolLength.options.length ? 0 : index];
    }

    /**
     * The fallback to preset 0 is triggered by the firmware's option count, while the element
     * itself is read from the full table: with 3 firmware ids, index 3 gives 25 m.
     */
    public static PoolLength getForFirmware(int firmwareValue, int index) {
        PoolLength[] options = PoolLength.optionsForFirmware(firmwareValue);
        return PoolLength.options[index >= options.length ? 0 : index];
    }
}
