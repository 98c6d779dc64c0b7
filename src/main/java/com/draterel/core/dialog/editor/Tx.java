/*
 * Declares a one-method functional interface that maps a key and optional arguments to a string.
 */
package com.draterel.core.dialog.editor;

/** Translation hook. */
@FunctionalInterface
public interface Tx {
    /**
     * The arguments are varargs, so callers may pass none.
     */
    String t(String key, Object... args);
}
