/*
 * Holds the field settings as given and exposes them through getters. The two-argument constructor
 * uses the label as the prompt, no default value and plain text input.
 */
package com.zenrino.marlin.Object.CustomTypes;

import android.text.InputType;

/**
 * One piece of member information a swim club asks for: its JSON key, title, prompt and input type.
 */
public class SwimClubInfoField {
    /**
     * The JSON key under which the answer is stored.
     */
    String identifier;
    String label;
    String message;
    String defaultValue;
    int inputType;

    /**
     * inputType takes android.text.InputType flags.
     */
    public SwimClubInfoField(String identifier, String label, String message, String defaultValue, int inputType) {
        this.identifier = identifier;
        this.label = label;
        this.message = message;
        this.defaultValue = defaultValue;
        this.inputType = inputType;
    }

    /**
     * Example: ("name", "Name") gives prompt "Name", no default value and TYPE_CLASS_TEXT.
     */
    public SwimClubInfoField(String identifier, String label) {
        this(identifier, label, label, null, InputType.TYPE_CLASS_TEXT);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the InputType flags to apply to the entry field.
     */
    public int getInputType() {
        return inputType;
    }
}
