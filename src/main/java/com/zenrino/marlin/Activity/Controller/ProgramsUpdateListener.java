/*
 * Callback pair fired by ProgramController after a program list refresh succeeds or fails.
 */
package com.zenrino.marlin.Activity.Controller;

import com.zenrino.marlin.Object.Programs.Program;

import java.util.ArrayList;

public interface ProgramsUpdateListener {
    public void onProgramsChange(ArrayList<Program> programs);
    public void onProgramUpdateError(String message);
}
