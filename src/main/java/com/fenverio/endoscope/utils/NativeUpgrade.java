/*
 * Loads the upgradejni native library on class initialisation and exposes its single native
 * method.
 */
package com.fenverio.endoscope.utils;

import com.fenverio.utils.annotation.NotProguard;

@NotProguard
public class NativeUpgrade {
	static {
		System.loadLibrary("upgradejni");
	}

	public native int SendUpgradeFile(String ip, String fileName);
}
