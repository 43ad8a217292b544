/*
 * Connects one USB MIDI controller through the nettoyeur USB MIDI library and bridges it to the
 * mixing session. chooseMidiDevice picks the first attached MIDI device and asks for USB
 * permission. The broadcast handler installed in the constructor then opens that device when
 * permission is granted, wires its first input to midiReceiver and its first output to midiOut,
 * and registers this object so the session can send outgoing messages through
 * midiMessageForOutput. Detach, permission denial, connection failure or exit clear midiDevice,
 * which the handler uses to ignore events from other devices.
 */
package com.evlevan.common.devices;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.mvlib.R;
import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.util.SystemMessageDecoder;
import com.noisepages.nettoyeur.midi.util.SystemMessageReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.util.List;

public class LegacyMidiDeviceManager {

    /**
     * Kept for the object's whole life: it is used to open the device, look up message strings and
     * uninstall the broadcast handler.
     */
    private Context context = null;
    /**
     * Set only when the first output of the first interface opens, and cleared again in
     * closeMidiDevice.
     */
    private RawByteReceiver midiOut = null;

    /**
     * Installed as the raw receiver of the device's first input in onPermissionGranted, so every
     * block of bytes the device sends arrives here.
     */
    private final RawByteReceiver midiReceiver = new RawByteReceiver() {

        // System messages are filtered out here; everything else
        // is passed on to the mixing session.
        private SystemMessageDecoder sysexDecoder = new SystemMessageDecoder(new SystemMessageReceiver.DummyReceiver());

        @Override
        public boolean beginBlock() {
            return false;
        }

        @Override
        public void endBlock() {

        }

        @Override
        public void onBytesReceived(int n, byte[] buffer) {
            // Only the first byte of a block decides the route. If the decoder accepts it, the
            // rest of the block also goes to the decoder, whose dummy receiver discards the
            // result. Otherwise the whole block of n bytes goes to the session.
            if (sysexDecoder.decodeByte(buffer[0])) {
                for (int i = 1; i < n; i++) {
                    sysexDecoder.decodeByte(buffer[i]);
                }
            } else {
                DjMixSession.instance.midi().midiMessageReceived(0, buffer, n);
            }
        }
    };

    /**
     * Set in chooseMidiDevice before permission is requested, so the handler callbacks act only on
     * events for this device.
     */
    private UsbMidiDevice midiDevice = null;

    public LegacyMidiDeviceManager(Context context) {
        this.context = context;

        // The handler stays installed until exit uninstalls it.
        UsbDeviceWithInfo.installBroadcastHandler(context, new UsbBroadcastHandler() {

            @Override
            public void onDeviceDetached(UsbDevice device) {
                Log.i("Cross MidiManager", "USB MIDI device detached.");
                // Detach events for any device other than the selected one are ignored.
                if (midiDevice != null && midiDevice.matches(device)) {
                    closeMidiDevice();
                }
            }

            @Override
            public void onPermissionDenied(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    Log.i("Cross MidiManager", "Permission denied for device "
                            + midiDevice.getCurrentDeviceInfo() + ".");
                    // The selection is dropped without calling close, because the device is opened
                    // only after permission is granted.
                    midiDevice = null;
                }
            }

            @Override
            public void onPermissionGranted(UsbDevice device) {
                if (midiDevice == null || !midiDevice.matches(device)) {
                    return;
                }

                try {
                    midiDevice.open(LegacyMidiDeviceManager.this.context);
                } catch (ConnectionFailedException e) {
                    Log.i("Cross MidiManager", "Connection failed.");
                    // When opening fails, the selection is cleared, so later broadcasts for this
                    // device are ignored.
                    midiDevice = null;
                    return;
                }

                /* Only the first input and the first output of the
                 * first interface are used.
                 */
                boolean outputOpened = false;

                // Both size checks guard against a device that reports no interfaces, or no inputs
                // on its first interface.
                if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getInputs().size() > 0) {
                    UsbMidiDevice.UsbMidiInput midiIn = midiDevice.getInterfaces().get(0).getInputs().get(0);

                    midiIn.setRawReceiver(midiReceiver);

                    try {
                        // Start failures are only logged, and the code still goes on to set up the
                        // output.
                        midiIn.start();
                    } catch (DeviceNotConnectedException e) {
                        Log.i("Cross MidiManager", "MIDI device has been disconnected.");
                    } catch (InterfaceNotAvailableException e) {
                        Log.i("Cross MidiManager", "MIDI interface is unavailable.");
                    }

                    // The output is searched for only inside the input branch, so a device with
                    // outputs but no inputs never gets midiOut.
                    if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getOutputs().size() > 0) {
                        UsbMidiDevice.UsbMidiOutput midiOutput = midiDevice.getInterfaces().get(0).getOutputs().get(0);

                        try {
                            midiOut = midiOutput.getMidiOutRawReceiver();
                            // The session calls back by method name, so renaming
                            // midiMessageForOutput would break outgoing MIDI.
                            DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", LegacyMidiDeviceManager.this);
                            outputOpened = true;
                        } catch (DeviceNotConnectedException e) {
                            Log.i("Cross MidiManager", "MIDI device has been disconnected");
                        } catch (InterfaceNotAvailableException e) {
                            Log.i("Cross MidiManager", "MIDI interface is unavailable");
                        }
                    }
                }

                // manageDevice, with its success or failure message, runs only when an output was
                // opened; with an input alone, no message is shown.
                if (outputOpened) {
                    manageDevice(device);
                }
            }
        });
    }

    /**
     * Does nothing when no device is selected. The listener is unregistered first, so the session
     * stops routing outgoing messages here before the device is closed and midiOut is cleared.
     */
    private void closeMidiDevice() {
        if (midiDevice != null) {
            DjMixSession.instance.midi().unRegisterListener(this);
            midiDevice.close();
            midiDevice = null;
            midiOut = null;
            Log.i("Cross MidiManager", "USB MIDI connection closed.");
        }
    }

    /**
     * Maps the vendor id, then the product id, to a fixed controller name, and leaves the name
     * null for any unlisted pair. For example, vendor 8204 with product 13 yields a name, but
     * vendor 8204 with any other product does not. Products 389 and 416 of vendor 2276 map to the
     * same name.
     */
    private void manageDevice(UsbDevice device) {
        String deviceName = null;
        int vendorId = device.getVendorId();
        switch (vendorId) {
            case 2276:
                int productId = device.getProductId();
                switch (productId) {
                    case 389:
                        deviceName = new String("PIONEER DDJ-WeGO");
                        break;
                    case 400:
                        deviceName = new String("PIONEER DDJ-SB");
                        break;
                    case 416:
                        deviceName = new String("PIONEER DDJ-WeGO");
                        break;
                }
                break;
            case 8204:
                if (device.getProductId() == 13)
                    deviceName = new String("EvleVan U-MIX CONTROL");
                break;
            case 9159:
                if (device.getProductId() == 25856)
                    deviceName = new String("MIX2GO");
                break;
            case 17478:
                switch (device.getProductId()) {
                    case 0:
                        deviceName = new String("EvleVan U-MIX CONTROL 2");
                        break;
                    case 1:
                    case 12800:
                        deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
                        break;
                }
                break;
            case 32903:
                if (device.getProductId() == 32768) {
                    deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
                }
                break;
        }

        // A success message is shown only when the ids gave a name and the session accepts it.
        // Otherwise an unknown-device message is shown with an empty name argument.
        if (deviceName != null && DjMixSession.instance.midi().midiDeviceDetected(deviceName)) {
            String content = context.getResources().getString(R.string.connection_to_device_succeed, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), content);
        } else {
            String content = context.getResources().getString(R.string.the_connected_device_is_unknown, "");
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), content);

        }
    }

    /**
     * Returns without doing anything when there is no current activity or fragment manager. The
     * fragment manager itself is not used further.
     */
    public void chooseMidiDevice() {
        FragmentManager fragMgr = null;
        Activity currentActivity = DjMixSession.instance.juce().getCurrentActivity();
        if (currentActivity != null) {
            fragMgr = currentActivity.getFragmentManager();
        }
        if (fragMgr == null) {
            return;
        }

        final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(context);
        AsyncDeviceInfoLookup lookup = new AsyncDeviceInfoLookup() {

            @Override
            protected void onLookupComplete() {
                // Only the first device found is taken. The permission result arrives later
                // through the broadcast handler installed in the constructor.
                if (devices.size() > 0) {
                    closeMidiDevice();
                    midiDevice = devices.get(0);
                    Log.i("Cross MidiManager", "Selected device: " + midiDevice.getCurrentDeviceInfo());
                    midiDevice.requestPermission(context);
                } else {
                    DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), context.getString(R.string.no_device_detected));
                }
            }
        };
        // The lookup works on an array copy, while the callback reads the list captured above;
        // both hold the same devices.
        lookup.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
    }

    /**
     * Closes the device before the broadcast handler is removed.
     */
    public void exit() {
        closeMidiDevice();
        UsbDeviceWithInfo.uninstallBroadcastHandler(context);
    }

    // Invoked by name through the MIDI listener registration.
    public void midiMessageForOutput(byte[] midiData, int n) {
        // Writes n bytes of the session's outgoing message to the device output. The session calls
        // this only while registered, and registration happens right after midiOut is set.
        midiOut.onBytesReceived(n, midiData);
    }

};
