/*
 * Holds no state; its only constructor takes no arguments and does nothing.
 */
package com.zenrino.marlin.Activity.Controller;

public class CourseController {

    public CourseController(){

    }
}
