/*
 * Carries a message string between UI activities and fragments, optionally with a list of programs
 * or an error text. Each constructor fills at most one optional field and leaves the other null,
 * so getPrograms or getErrorMessage returns null unless its matching constructor was used.
 */
package com.zenrino.marlin.Communication;

import com.zenrino.marlin.Object.Programs.Program;

import java.util.ArrayList;

/**
 *
 * The object that would be passed between UI activities and Fragments.
 */
public class MessageEvent {
    public final String message;
    private ArrayList<Program> programs;
    private String error;

    public MessageEvent(String message){
        this.message = message;
    }

    public MessageEvent(String message, ArrayList<Program> programs){
        this.message = message;
        this.programs = programs;
    }

    public MessageEvent(String message, String error_mess){
        this.message = message;
        this.error = error_mess;
    }

    public ArrayList<Program> getPrograms(){
        return programs;
    }

    public String getErrorMessage(){
        return error;
    }
}
