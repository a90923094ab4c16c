// Stand-in for Atlassian UPM's API (not published on Maven Central): a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return null != value;
    }

    public T get() {
        if (null == value) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
