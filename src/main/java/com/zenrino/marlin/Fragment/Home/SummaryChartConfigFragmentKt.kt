/*
 * Sets the JVM class name that holds these private argument key constants.
 */
@file:JvmName("SummaryChartConfigFragmentKt")

package com.zenrino.marlin.Fragment.Home

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
