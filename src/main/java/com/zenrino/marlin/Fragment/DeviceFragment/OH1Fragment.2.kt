package com.zenrino.marlin.Fragment.DeviceFragment

/**
 * Bundle key for the marlin argument, visible only within this file.
 */
private const val ARG_MARLIN = "param_marlin"
