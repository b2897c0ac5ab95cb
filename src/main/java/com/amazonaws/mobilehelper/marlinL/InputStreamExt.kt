package com.amazonaws.mobilehelper.marlinL

import java.io.InputStream

/**
 * The whole stream as UTF-8 text. The stream is closed afterwards.
 */
fun InputStream.getString(): String = bufferedReader(Charsets.UTF_8).use { it.readText() }
