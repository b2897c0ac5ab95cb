/*
 * Callback with a single no-argument method, registered on a map fragment through
 * setCourseEditedListener.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

public interface CourseEditedListener {
    public void courseEdited();
}
