/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served by Maven Central), with
 * the members LegacyMidiDeviceManager calls: a USB device with MIDI streaming interfaces (audio
 * class, subclass 3). Each interface lists its bulk IN endpoints as inputs (device to app) and its
 * bulk OUT endpoints as outputs. USB carries MIDI as 4-byte event packets (cable and code index
 * first, then up to three MIDI bytes): an input unpacks them for its raw receiver, an output's raw
 * receiver packs the bytes it gets.
 */
package com.noisepages.nettoyeur.usb.midi;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbDeviceWithInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UsbMidiDevice extends UsbDeviceWithInfo {
    private static final int MIDI_STREAMING_SUBCLASS = 3;
    /** MIDI bytes carried by a packet, by code index number (low nibble of its first byte). */
    private static final int[] PACKET_MIDI_BYTES = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};

    private final List<UsbMidiInterface> interfaces = new ArrayList<>();

    private UsbMidiDevice(UsbDevice device) {
        super(device);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO
                    || iface.getInterfaceSubclass() != MIDI_STREAMING_SUBCLASS)
                continue;
            UsbMidiInterface midiInterface = new UsbMidiInterface();
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    midiInterface.inputs.add(new UsbMidiInput(iface, endpoint));
                else
                    midiInterface.outputs.add(new UsbMidiOutput(iface, endpoint));
            }
            interfaces.add(midiInterface);
        }
    }

    public static List<UsbMidiDevice> getMidiDevices(Context context) {
        List<UsbMidiDevice> devices = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbMidiDevice midiDevice = new UsbMidiDevice(device);
            if (!midiDevice.interfaces.isEmpty())
                devices.add(midiDevice);
        }
        return devices;
    }

    public List<UsbMidiInterface> getInterfaces() {
        return interfaces;
    }

    @Override
    public void close() {
        for (UsbMidiInterface midiInterface : interfaces)
            for (UsbMidiInput input : midiInterface.inputs)
                input.stop();
        super.close();
    }

    public class UsbMidiInterface {
        private final List<UsbMidiInput> inputs = new ArrayList<>();
        private final List<UsbMidiOutput> outputs = new ArrayList<>();

        public List<UsbMidiInput> getInputs() {
            return inputs;
        }

        public List<UsbMidiOutput> getOutputs() {
            return outputs;
        }
    }

    public class UsbMidiInput {
        private final UsbInterface iface;
        private final UsbEndpoint endpoint;
        private RawByteReceiver receiver = null;
        private UsbRequest request = null;

        private UsbMidiInput(UsbInterface iface, UsbEndpoint endpoint) {
            this.iface = iface;
            this.endpoint = endpoint;
        }

        public void setRawReceiver(RawByteReceiver receiver) {
            this.receiver = receiver;
        }

        public void start() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            if (connection == null)
                throw new DeviceNotConnectedException();
            if (!connection.claimInterface(iface, true))
                throw new InterfaceNotAvailableException();
            final UsbRequest usbRequest = new UsbRequest();
            if (!usbRequest.initialize(connection, endpoint))
                throw new InterfaceNotAvailableException();
            request = usbRequest;
            final android.hardware.usb.UsbDeviceConnection readConnection = connection;
            new Thread("usb-midi-in") {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(Math.max(4, endpoint.getMaxPacketSize()));
                    while (request == usbRequest && usbRequest.queue(buffer)
                            && readConnection.requestWait() == usbRequest) {
                        deliver(buffer.array(), buffer.position());
                        buffer.clear();
                    }
                }
            }.start();
        }

        private void stop() {
            if (request != null) {
                UsbRequest usbRequest = request;
                request = null;
                usbRequest.close();
            }
        }

        private void deliver(byte[] packets, int length) {
            RawByteReceiver target = receiver;
            if (target == null)
                return;
            boolean block = target.beginBlock();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i + 3 < length; i += 4) {
                int n = PACKET_MIDI_BYTES[packets[i] & 0x0F];
                if (n == 0)
                    continue;
                if (block) {
                    all.write(packets, i + 1, n);
                } else {
                    byte[] message = new byte[n];
                    System.arraycopy(packets, i + 1, message, 0, n);
                    target.onBytesReceived(n, message);
                }
            }
            if (block) {
                target.onBytesReceived(all.size(), all.toByteArray());
                target.endBlock();
            }
        }
    }

    public class UsbMidiOutput {
        private final UsbInterface iface;
        private final UsbEndpoint endpoint;

        private UsbMidiOutput(UsbInterface iface, UsbEndpoint endpoint) {
            this.iface = iface;
            this.endpoint = endpoint;
        }

        public RawByteReceiver getMidiOutRawReceiver() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            if (connection == null)
                throw new DeviceNotConnectedException();
            if (!connection.claimInterface(iface, true))
                throw new InterfaceNotAvailableException();
            return new RawByteReceiver() {
                @Override
                public boolean beginBlock() {
                    return false;
                }

                @Override
                public void endBlock() {
                }

                @Override
                public void onBytesReceived(int nBytes, byte[] buffer) {
                    byte[] packets = pack(nBytes, buffer);
                    if (connection != null && packets.length > 0)
                        connection.bulkTransfer(endpoint, packets, packets.length, 1000);
                }
            };
        }
    }

    /** Packs a MIDI byte stream (cable 0) into USB event packets. */
    static byte[] pack(int nBytes, byte[] midi) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int i = 0;
        while (i < nBytes) {
            int status = midi[i] & 0xFF;
            if (status == 0xF0) {
                // System exclusive goes three bytes a packet; the last packet says how many it has.
                int end = i;
                while (end < nBytes && (midi[end] & 0xFF) != 0xF7)
                    end++;
                end = Math.min(end + 1, nBytes);
                while (i < end) {
                    int n = Math.min(3, end - i);
                    boolean last = i + n == end && (midi[end - 1] & 0xFF) == 0xF7;
                    packets.write(last ? 4 + n : 0x4);
                    for (int k = 0; k < 3; k++)
                        packets.write(k < n ? midi[i + k] : 0);
                    i += n;
                }
                continue;
            }
            int cin;
            int n;
            if (status < 0x80) {
                cin = 0xF; n = 1;                  // a stray data byte goes alone
            } else if (status < 0xF0) {
                cin = status >> 4; n = (cin == 0xC || cin == 0xD) ? 2 : 3;
            } else if (status == 0xF2) {
                cin = 0x3; n = 3;
            } else if (status == 0xF1 || status == 0xF3) {
                cin = 0x2; n = 2;
            } else {
                cin = status >= 0xF8 ? 0xF : 0x5; n = 1;
            }
            n = Math.min(n, nBytes - i);
            packets.write(cin);
            for (int k = 0; k < 3; k++)
                packets.write(k < n ? midi[i + k] : 0);
            i += n;
        }
        return packets.toByteArray();
    }
}
