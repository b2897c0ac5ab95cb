package com.zenrino.marlin.Fragment.Home.PLMode

/**
 * Bundle argument keys; file-private, so they cannot clash with same-named keys elsewhere.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
