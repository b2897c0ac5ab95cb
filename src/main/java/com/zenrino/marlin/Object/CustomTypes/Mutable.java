package com.zenrino.marlin.Object.CustomTypes;

/**
 * Holder of a value that an inner class or a listener can replace.
 */
public class Mutable<T> {
    private T value;

    public Mutable(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
