/*
 * Decodes a start record into a device mode from byte 2, a pool length index from byte 5 and a
 * start time read by DataHelper from offset 6, exposing the time and the pool index.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import com.zenrino.platysensmarlin.DataHelper;

public class OPStart {

    private static int DEVICE_MODE_INDEX                = 2 ;
    private static int POOL_LENGTH_IDX_INDEX            = 5 ;
    private static int REAL_TIME_INDEX                  = 6 ;


    private int device_mode         = -1;
    private int real_time           = -1;

    private int pool_length_idx     = -1;

    private int ow_report_type      = -1;

    /**
     * Single bytes are masked with 0xff so a stored 200 reads as 200, not -56; the array must
     * reach past index 6.
     */
    public OPStart(byte[] item){
        device_mode = ((int)item[DEVICE_MODE_INDEX] & 0xff);

        real_time = (int)DataHelper.longUnsignedAtOffsetInverse(item,REAL_TIME_INDEX);

        pool_length_idx = ((int)item[POOL_LENGTH_IDX_INDEX] & 0xff);

    }

    public int getTime() {
        return real_time;
    }

    public int getPoolLengthIdx() {
        return pool_length_idx;
    }

    public int getOwReportType() {
        return ow_report_type;
    }
}
