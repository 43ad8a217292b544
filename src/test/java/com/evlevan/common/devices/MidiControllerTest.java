/*
 * Runs a MixSession with MIDI handling on and a controller already attached, and checks both
 * directions of the MIDI path through shadows that record what crosses them. MidiMapping records
 * the names announced to the engine and the bytes handed to it, and it captures the engine's
 * callback for outgoing messages. InPort records the bytes written to the device, and OutPort
 * keeps the receiver the app connects to the device's output. These records are static and outlive
 * a test, so setUp and tearDown reset them and the attached devices, and the refusal test clears
 * OutPort.app itself.
 */
package com.evlevan.common.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.media.MediaQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A MIDI controller plugged in while the session runs (API 23 and up, MidiDeviceManager): it is
 * announced to the engine by its product name, its messages reach the engine, and the engine's
 * messages reach the device. Robolectric has no MIDI service: the device is a plain stand-in
 * (shadows of MidiManager and its device and ports), and the engine's MIDI mapping, which the
 * engine stand-in lacks, knows the controller and keeps what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlevan", shadows = {
        djstandin.ShadowDjMixListening.class, djstandin.ShadowDjMixPlayer.class, djstandin.ShadowDjMixMixer.class,
        djstandin.ShadowDjMixFx.class, djstandin.ShadowDjMixSampler.class, djstandin.ShadowDjMixAnalyser.class,
        djstandin.ShadowDjMixRecorder.class, djstandin.ShadowDjMixEngine.class, djstandin.ShadowDjMixJuce.class,
        djstandin.ShadowDjMixRemoteMedia.class, MidiControllerTest.MidiMapping.class,
        MidiControllerTest.Midi.class, MidiControllerTest.Device.class, MidiControllerTest.InPort.class,
        MidiControllerTest.OutPort.class})
public class MidiControllerTest {

    /** The engine's MIDI mapping: knows the controllers whose name starts with "PIONEER". */
    @Implements(DjMixMidi.class)
    public static class MidiMapping extends djstandin.ShadowDjMixListening {
        static final List<String> detected = new ArrayList<>();
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        static Object sender;
        static String senderMethod;

        @Implementation
        protected boolean midiDeviceDetected(String name) {
            detected.add(name);
            // Only names with this prefix are accepted. Any other device is refused, which the
            // second test relies on.
            return name.startsWith("PIONEER");
        }

        @Implementation
        protected boolean midiMessageReceived(int device, byte[] message, int size) {
            // Keeps the first size bytes of the message from its start, whichever device sent it.
            received.write(message, 0, size);
            return true;
        }

        @Implementation
        protected void closeMidiDevice() {
        }

        @Override
        @Implementation
        protected boolean registerListener(DjMixListening.CBTarget target, String event, String className,
                                           String method, String signature, Object listener) {
            // The listener registered for this event is the object the engine calls to send a
            // message out. The test calls it directly by the recorded method name.
            if (event.equals("msg_to_send")) {
                sender = listener;
                senderMethod = method;
            }
            // Passes on to the base registration so the listener is still registered normally.
            return super.registerListener(target, event, className, method, signature, listener);
        }
    }

    /** The system's MIDI service with one device attached. */
    @Implements(MidiManager.class)
    public static class Midi {
        static MidiDeviceInfo[] attached = new MidiDeviceInfo[0];

        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        }

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            return attached;
        }

        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            MidiDevice device = Shadow.newInstanceOf(MidiDevice.class);
            // The opened device is handed back through the caller's handler. It arrives only once
            // that handler's looper runs, which is why each test idles the main looper after
            // create().
            handler.post(() -> listener.onDeviceOpened(device));
        }
    }

    @Implements(MidiDevice.class)
    public static class Device {
        @Implementation
        protected MidiInputPort openInputPort(int port) {
            MidiInputPort in = Shadow.newInstanceOf(MidiInputPort.class);
            // newInstanceOf skips the constructor, so this field would otherwise stay 0.
            // MidiReceiver.send cuts a message into pieces no longer than getMaxMessageSize(), and
            // 1024 lets a short message go through as one onSend call.
            ReflectionHelpers.setField(MidiReceiver.class, in, "mMaxMessageSize", 1024);
            return in;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int port) {
            return Shadow.newInstanceOf(MidiOutputPort.class);
        }

        @Implementation
        protected void close() {
        }
    }

    /** What the app sends to the device. */
    @Implements(MidiInputPort.class)
    public static class InPort {
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            // Records only count bytes from offset, so the assertions show exactly what was asked
            // to be sent.
            sent.write(msg, offset, count);
        }

        @Implementation
        protected void close() {
        }
    }

    /** Where the device's messages go. */
    @Implements(MidiOutputPort.class)
    public static class OutPort {
        static MidiReceiver app;

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            // Keeps the receiver the app connects to the device's output. The test sends to it as
            // if the controller had sent the bytes.
            app = receiver;
        }

        @Implementation
        protected void close() {
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers a binder for the MIDI service so the context can return a MidiManager. Its
        // calls are then answered by the Midi shadow.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
        MidiMapping.detected.clear();
        MidiMapping.received.reset();
        InPort.sent.reset();
        // MIDI handling is switched on before MixSession.create, and tearDown switches it off
        // again.
        MixSession.setHandleMidi(true);
        MediaQueue.getInstance(context);
    }

    @After
    public void tearDown() {
        MixSession.destroy();
        MixSession.setHandleMidi(false);
        // Clears the attached devices so the next test starts with no device present.
        Midi.attached = new MidiDeviceInfo[0];
    }

    private static MidiDeviceInfo device(String product) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        // MidiDeviceInfo's constructor is hidden, so it is called through reflection. The type is
        // USB and the product property is the name the app reports.
        return ReflectionHelpers.callConstructor(MidiDeviceInfo.class,
                ClassParameter.from(int.class, MidiDeviceInfo.TYPE_USB), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1),
                ClassParameter.from(String[].class, new String[]{"in"}), ClassParameter.from(String[].class, new String[]{"out"}),
                ClassParameter.from(Bundle.class, properties), ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, MidiDeviceInfo.PROTOCOL_UNKNOWN));
    }

    @Test
    public void controllerIsAnnouncedAndMessagesFlowBothWays() throws Exception {
        Midi.attached = new MidiDeviceInfo[]{device("PIONEER DDJ-WeGO3")};
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The name the engine receives is expected without the last character of the product
        // string.
        assertEquals(List.of("PIONEER DDJ-WeGO"), MidiMapping.detected);
        assertEquals("USB device\nConnected to PIONEER DDJ-WeGO", ShadowToast.getTextOfLatestToast());

        // A knob turned on the controller: a control change, handed over from the middle of a buffer.
        OutPort.app.send(new byte[]{0, (byte) 0xB0, 0x10, 0x40}, 1, 3);
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x10, 0x40}, MidiMapping.received.toByteArray());

        // The engine lights a pad: its message reaches the device.
        assertNotNull(MidiMapping.sender);
        // The callback is looked up by the name it was registered under, taking a byte array and a
        // size.
        Method send = MidiMapping.sender.getClass().getMethod(MidiMapping.senderMethod, byte[].class, int.class);
        // Four bytes are passed with size 3, so only the first three may reach the device.
        send.invoke(MidiMapping.sender, new byte[]{(byte) 0x90, 0x24, 0x7F, 0}, 3);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x24, 0x7F}, InPort.sent.toByteArray());
    }

    @Test
    public void unknownDeviceIsRefusedAndNotOpened() {
        Midi.attached = new MidiDeviceInfo[]{device("Some Keyboard")};
        // OutPort.app still holds the receiver from an earlier test, so it is cleared first.
        // Staying null below shows that the output port was never connected.
        OutPort.app = null;
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Some Keyboard"), MidiMapping.detected);
        assertEquals("USB connection failure\nThe connected device Some Keyboard is not supported",
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, OutPort.app);
    }
}
