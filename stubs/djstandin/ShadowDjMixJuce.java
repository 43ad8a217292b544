/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the natives that
 * start and end the framework the engine runs in; there is nothing to start here.
 */
package djstandin;

import android.content.Context;

import com.evlevan.common.djmix.api.DjMixJuce;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixJuce.class)
public class ShadowDjMixJuce {

    @Implementation
    protected void initialiseNative(Context context) {
    }

    @Implementation
    protected void shutdownNative() {
    }
}
