package com.zenrino.marlin.Fragment.Home.OWMode

/**
 * Bundle argument keys; file-private, so other files may declare the same names.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
