package com.zenrino.marlin.Communication;

/**
 *
 * The object that would be passed between UI activities and Fragments.
 * Put in String param for updating.
 */
public class FragmentEvent {
    public final String message;
    private String error;
    private int int_param = 0;
    private boolean bool_param = false;


    /**
     * Each constructor sets at most one payload. The other payloads keep their defaults: int_param
     * 0, bool_param false. error is never assigned, so getErrorMessage always returns null.
     */
    public FragmentEvent(String message){
        this.message = message;
    }

    public FragmentEvent(String message, int v){
        this.message = message;
        int_param = v;
    }

    public FragmentEvent(String message, boolean b){
        this.message = message;
        bool_param = b;
    }

    public String getErrorMessage(){
        return error;
    }

    public int getInt_param() {
        return int_param;
    }

    public boolean getBool_param() {
        return bool_param;
    }

}
