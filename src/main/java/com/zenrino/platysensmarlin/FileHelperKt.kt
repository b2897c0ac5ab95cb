/*
 * Creates a directory and any missing parents unless the path already exists.
 */
@file:JvmName("FileHelperKt")

package com.zenrino.platysensmarlin

import java.io.File

fun File.mkdirsIfNotExist() {
    if (!exists()) {
        mkdirs()
    }
}
