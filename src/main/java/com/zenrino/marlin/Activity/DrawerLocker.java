package com.zenrino.marlin.Activity;

/**
 * Implemented by the activity that hosts the navigation drawer. Fragments cast their activity to
 * it to lock the drawer (and show the up arrow) on sub screens, and to unlock it on top screens.
 */
public interface DrawerLocker {
    void setDrawerEnabled(boolean enabled);
}
