package com.zenrino.marlin.Activity;

/**
 * Implemented by the host activity, so that a screen can lock its navigation drawer while it is
 * shown and unlock it again.
 */
public interface DrawerLocker {
    void setDrawerEnabled(boolean enabled);
}
