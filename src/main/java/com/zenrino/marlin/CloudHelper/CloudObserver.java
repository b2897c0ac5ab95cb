/*
 * An empty class; CloudHelper's upload methods return new instances of it.
 */
package com.zenrino.marlin.CloudHelper;

public class CloudObserver {
}
