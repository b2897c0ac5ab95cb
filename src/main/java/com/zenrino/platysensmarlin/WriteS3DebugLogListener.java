/*
 * Callbacks that take a debug log line, either alone or tagged with a data name.
 */
package com.zenrino.platysensmarlin;

public interface WriteS3DebugLogListener {
    void writeS3DebugLog(String logString);
    void writeS3DebugLog(String dataName, String logString);
}
