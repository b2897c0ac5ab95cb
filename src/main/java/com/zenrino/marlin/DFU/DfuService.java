/*
 * A firmware update service built on the Nordic DFU base service, whose notifications open
 * NotificationActivity.
 */
package com.zenrino.marlin.DFU;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

}
