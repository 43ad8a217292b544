/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the recorder's
 * natives. While on, the stand-in fills the buffers it was given with the mix as 16-bit stereo
 * PCM and hands them back one by one; it has no Ogg encoder, so an Ogg file can't be opened.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(DjMixRecorder.class)
public class ShadowDjMixRecorder extends ShadowDjMixListening {

    @Implementation
    protected boolean openOggOutputFile(String fileName, int recordFormatIndex) {
        return false;
    }

    @Implementation
    protected void sendBufferToNativeRecorder(ByteBuffer[] buffers) {
        Engine e = Engine.get();
        e.recorderBuffers = buffers;
        e.freeBuffers.clear();
        for (int i = 0; i < buffers.length; i++) {
            e.freeBuffers.add(i);
        }
    }

    @Implementation
    protected void sendEmptyBufferIndexToNativeRecorder(int bufferIndex) {
        Engine.get().freeBuffers.add(bufferIndex);
    }

    @Implementation
    protected void setNativeRecorderState(DjMixRecorder.RecorderState state) {
        Engine.get().setRecorderState(state == DjMixRecorder.RecorderState.ON);
    }
}
