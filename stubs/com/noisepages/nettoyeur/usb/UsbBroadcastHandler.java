/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served by Maven Central): told
 * of the USB permission answers and detached devices (UsbDeviceWithInfo.installBroadcastHandler).
 */
package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

public interface UsbBroadcastHandler {
    void onPermissionGranted(UsbDevice device);

    void onPermissionDenied(UsbDevice device);

    void onDeviceDetached(UsbDevice device);
}
