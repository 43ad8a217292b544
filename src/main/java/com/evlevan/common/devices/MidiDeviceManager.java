/*
 * Uses Android's MidiManager to connect the mixing session to one MIDI controller. The constructor
 * registers this object as a device callback on the main looper and replays already attached
 * devices through onDeviceAdded. Each device whose product name the session recognises is opened,
 * and currentDeviceInfo allows only one open device at a time. Once the device is open, its output
 * port 0 feeds incoming messages to the session, and its input port 0 takes the messages the
 * session sends through midiMessageForOutput. Removing the current device, or calling exit, closes
 * everything and unregisters.
 */
package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.mvlib.R;

import java.io.IOException;
import java.util.Arrays;

@TargetApi(23)
public class MidiDeviceManager extends MidiManager.DeviceCallback {
    /**
     * Static, so it is shared by all instances. It is set for certain product-name prefixes, makes
     * the user messages say "controller" instead of the product name, and is reset only when the
     * current device is removed.
     */
    public static boolean wellJointDevices = false;

    private Context context = null;

    private MidiManager midiManager = null;

    private MidiInputPort inputPort = null;
    private MidiOutputPort outputPort = null;

    private MidiDeviceInfo currentDeviceInfo = null;
    private MidiDevice currentDevice = null;

    public MidiDeviceManager(Context context) {
        this.context = context;

        // If the service is missing, nothing is registered and exit skips the unregister step.
        midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        if (midiManager != null) {
            midiManager.registerDeviceCallback(this, new Handler(Looper.getMainLooper()));
            MidiDeviceInfo[] infos = midiManager.getDevices();
            for (MidiDeviceInfo info : infos) {
                // Devices attached before registration get the same handling as devices added
                // later.
                onDeviceAdded(info);
            }
        }
    }

    private void open(final MidiDeviceInfo info) {
        // currentDeviceInfo is set before the asynchronous open, so a second detection during
        // opening is rejected here.
        if (currentDeviceInfo != null) {
            Log.e("Midi Device", "MIDI device already open");
            return;
        }
        currentDeviceInfo = info;
        midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                currentDevice = device;

                if (device == null) {
                    Log.e("Midi Device", "could not open device " + info);
                    currentDeviceInfo = null;
                } else {
                    if (outputPort != null || inputPort != null) {
                        Log.e("Midi Device", "MIDI port already open");
                        return;
                    }

                    // In Android MIDI terms, the input port carries data from the app to the
                    // device and the output port carries data from the device to the app.
                    inputPort = device.openInputPort(0);
                    // The session calls back by method name, so midiMessageForOutput must keep its
                    // name.
                    DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", MidiDeviceManager.this);

                    outputPort = device.openOutputPort(0);
                    outputPort.connect(new MidiReceiver() {
                        @Override
                        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
                            // The message bytes need not start at index 0 of msg: they are copied
                            // out, since the session takes a device, a message and its size.
                            DjMixSession.instance.midi().midiMessageReceived(0, Arrays.copyOfRange(msg, offset, offset + count), count);
                        }
                    });
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Every close is null-checked, so this can run when nothing is open, as it does from exit.
     */
    private void close(MidiDeviceInfo info) {
        DjMixSession.instance.midi().unRegisterListener(this);

        currentDeviceInfo = null;
        try {
            if (currentDevice != null) {
                currentDevice.close();
            }
            if (outputPort != null) {
                outputPort.close();
            }
            if (inputPort != null) {
                inputPort.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        outputPort = null;
        inputPort = null;
        currentDevice = null;
    }

    public void exit() {
        close(null);
        if (midiManager != null)
            midiManager.unregisterDeviceCallback(this);
    }

    // Invoked by name through the MIDI listener registration.
    public void midiMessageForOutput(byte[] midiData, int n) {
        // When no port is open, outgoing messages are dropped.
        if (inputPort != null) {
            try {
                inputPort.send(midiData, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
        String deviceName = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);

        // Any product name with this prefix is reduced to the exact prefix, so the session's name
        // lookup matches every variant.
        if (deviceName != null && deviceName.startsWith("PIONEER DDJ-WeGO")) {
            deviceName = new String("PIONEER DDJ-WeGO");
        }

        // A null or unrecognised name leads to the unknown-device message. For example, a product
        // named "MIDI32 xyz" that the session accepts sets the flag, is opened, and is announced
        // as "controller".
        if (deviceName != null && DjMixSession.instance.midi().midiDeviceDetected(deviceName)) {
            if (currentDeviceInfo != null) {
                Log.e("Midi Device", "MIDI device already open");
                return;
            }
            if (deviceName.startsWith("MIX2GO") || deviceName.startsWith("MIDI32") || deviceName.startsWith("MIDI28")) {
                wellJointDevices = true;
            }
            open(info);

            if (wellJointDevices) {
                deviceName = "controller";
            }

            String content = context.getResources().getString(R.string.connection_to_device_succeed, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), content);
        } else {
            String content = context.getResources().getString(R.string.the_connected_device_is_unknown, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), content);
        }
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo info) {
        // equals is called on the incoming info, so a null currentDeviceInfo simply fails the
        // match.
        if (info.equals(currentDeviceInfo)) {
            String deviceName = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
            if (wellJointDevices)
                deviceName = "controller";
            // The message is built before the flag is reset, because the flag decides which name
            // appears in it.
            String content = context.getResources().getString(R.string.device_disconnection, deviceName);

            wellJointDevices = false;
            close(info);

            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), content);
        }
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {

    }
}
