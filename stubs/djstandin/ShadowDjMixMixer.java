/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the mixer's
 * natives: values kept per parameter and echoed to their listeners.
 */
package djstandin;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.api.DjMixMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixMixer.class)
public class ShadowDjMixMixer extends ShadowDjMixListening {

    @Implementation
    protected double getMixerParameter(IMixMixer.Parameters parameter) {
        return Engine.get().getMixer(parameter);
    }

    @Implementation
    protected void setMixerParameter(IMixMixer.Parameters parameter, double value) {
        Engine.get().setMixer(parameter, value);
    }
}
