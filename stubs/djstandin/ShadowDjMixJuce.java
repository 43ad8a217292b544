/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the natives that
 * start and end the framework the engine runs in; there is nothing to start here. It keeps the
 * app's context that the framework is started with, for the other natives that need one.
 */
package djstandin;

import android.content.Context;

import com.evlevan.common.djmix.api.DjMixJuce;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DjMixJuce.class)
public class ShadowDjMixJuce {

    static Context appContext;

    @Implementation
    protected void initialiseNative(Context context) {
        appContext = context.getApplicationContext();
    }

    @Implementation
    protected void shutdownNative() {
    }
}
