package com.fenverio.utils;

/**
 * Callback that receives a result object and three int arguments whose meaning each caller sets
 * (status, offset, length...), and returns a value of type T.
 */
public interface ResultCallback<T> {
    /**
     * The ints are positional; ToastDialog, for one, passes order, priority and row.
     */
    T process(Object data, int arg1, int arg2, int arg3);
}
