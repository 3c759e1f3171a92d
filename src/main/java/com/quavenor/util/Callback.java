/*
 * Declares three hooks a caller implements: one taking a T, one taking a Throwable, one with no
 * arguments.
 */
package com.quavenor.util;

public interface Callback<T> {
    void run(T t);
    void error(Throwable t);
    void finish();
}
