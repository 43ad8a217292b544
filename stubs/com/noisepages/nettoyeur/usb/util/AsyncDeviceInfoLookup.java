/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served by Maven Central), with
 * the members LegacyMidiDeviceManager calls: reads the names of the given devices off the main
 * thread, then calls onLookupComplete on it.
 */
package com.noisepages.nettoyeur.usb.util;

import android.os.AsyncTask;

import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;

public abstract class AsyncDeviceInfoLookup extends AsyncTask<UsbDeviceWithInfo, Void, Void> {

    @Override
    protected Void doInBackground(UsbDeviceWithInfo... devices) {
        for (UsbDeviceWithInfo device : devices)
            device.lookUpInfo();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onLookupComplete();
    }

    protected abstract void onLookupComplete();
}
