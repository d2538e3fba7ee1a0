package com.fenverio.utils;

/**
 * A ResultCallback that processes data handed over by a link (USB proxy replies, state changes).
 */
public interface ProcessCallback<T> extends ResultCallback<T> {
}
