/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the sampler's
 * native; the pads are the stand-in's player slots 2..13.
 */
package djstandin;

import com.evlevan.common.djmix.api.DjMixSampler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixSampler.class)
public class ShadowDjMixSampler extends ShadowDjMixListening {

    @Implementation
    protected void stopAllVoices(int sampler) {
        Engine.get().stopAllVoices(sampler);
    }
}
