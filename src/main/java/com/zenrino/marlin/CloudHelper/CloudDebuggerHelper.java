/*
 * An empty class with no fields or methods.
 */
package com.zenrino.marlin.CloudHelper;

public class CloudDebuggerHelper {
}
