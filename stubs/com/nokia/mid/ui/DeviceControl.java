// Stand-in for the phone maker's com.nokia.mid.ui.DeviceControl, which no registry serves. The
// emulator has no lights or vibra, so both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int light, int level) {
	}

	public static void startVibra(int frequency, long duration) {
	}
}
