/*
 * Its class names give UsbAccessoryHandler its log tag and permission action.
 */
package com.fenverio.utils.Proxy;

public abstract class ProxyConstants {
    private static final String SIMPLE_NAME = "b";
    private static final String QUALIFIED_NAME = "com.fenverio.utils.Proxy" + "." + SIMPLE_NAME;
}
