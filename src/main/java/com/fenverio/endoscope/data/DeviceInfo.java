/*
 * Plain holder for a device's name, network address and port.
 */
package com.fenverio.endoscope.data;

public class DeviceInfo {
    public String name;
    public String address;
    public int port;
}
