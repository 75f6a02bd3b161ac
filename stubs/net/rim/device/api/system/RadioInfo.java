/*
 * Stand-in for BlackBerry's radio API (a device, not rebuilt here): only the member that
 * Fetcher.checkRadioState calls. The radio of the emulated phone is always on.
 */
package net.rim.device.api.system;

public class RadioInfo {

    /** The radio is on. */
    public static final int STATE_ON = 1;

    public static int getState() {
        return STATE_ON;
    }
}
