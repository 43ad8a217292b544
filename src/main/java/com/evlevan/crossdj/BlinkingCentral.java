/*
 * A shared timer that drives blinking UI. A handler on the constructing thread's looper ticks
 * every 250 ms. Fast clients are toggled on every tick, and normal clients on every second tick.
 * Clients are kept in synchronized sets, and unregistering a client calls its finishTransition.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BlinkingCentral {
    final private static int FAST_FREQUENCY_BLINK = 250;
    final private static int FREQUENCY_BLINK = 500;

    /**
     * Created when the class loads; its Handler binds to the looper of that thread.
     */
    public static BlinkingCentral blinkingCentral = new BlinkingCentral();

    public interface BlinkingClient {
        public void doBlink(boolean onState);
        void finishTransition();
    }

    /**
     * Counts the elapsed milliseconds and is kept below 500 by the modulo in updateBlink.
     */
    int samplePeriod = 0;
    Runnable scheduledRunnable;

    private Handler scheduledHandler;

    Set<BlinkingClient> clientList;
    Set<BlinkingClient> fastClientList;

    boolean onState;
    boolean onFastState;

    public BlinkingCentral() {

        scheduledRunnable = new Runnable() {
            @Override
            public void run() {
                updateBlink();
            }
        };

        scheduledHandler = new Handler();

        clientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
        fastClientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
        onState = false;
        onFastState = false;
        // The first tick fires 250 ms after construction.
        scheduledHandler.postDelayed(scheduledRunnable , FAST_FREQUENCY_BLINK);
    }

    private void updateBlink(){
        // Drops any pending tick so only one is ever queued.
        scheduledHandler.removeCallbacks(scheduledRunnable);
        // Trace: a tick at 0 toggles normal clients, a tick at 250 does not, and at 500 the modulo
        // wraps to 0 and they toggle again, so normal clients switch every 500 ms.
        samplePeriod %= FREQUENCY_BLINK;
        boolean mustBeBlinking = samplePeriod == 0;
        onFastState = !onFastState;
        if(mustBeBlinking){
            onState = !onState;
            for (BlinkingClient blinkingClient : clientList.toArray(new BlinkingClient[0])) {
                blinkingClient.doBlink(onState);
            }
        }
        for (BlinkingClient fastBlinkingClient : fastClientList.toArray(new BlinkingClient[0])) {
            fastBlinkingClient.doBlink(onFastState);
        }

        samplePeriod += FAST_FREQUENCY_BLINK;
        scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
    }

    private boolean registerClientInternal(BlinkingClient client, Set<BlinkingClient> list){
        if (client == null) return false;

        // A call off the main thread only logs a warning; the client is still added.
        boolean isMain = Looper.getMainLooper().getThread() == Thread.currentThread();

        if (!isMain) {
            Log.w("BlinkingCentral", "We're not in the main thread :" + Thread.currentThread().getName());
        }

        // Returns false for a client that is already in the set.
        if (list.add(client)) {
            return true;
        }
        return false;
    }

    public boolean registerClient(BlinkingClient client){
        return registerClientInternal(client,clientList);
    }

    public boolean registerFastClient(BlinkingClient client){
        return registerClientInternal(client,fastClientList);
    }

    public boolean unRegisterClient(BlinkingClient client){
        if( client == null) return false;

        boolean isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
        if(!isMain) {
            Log.w("BlinkingCentral", "We're not in the main thread :" + Thread.currentThread().getName());
        }
        // finishTransition is called before the lookup, so it runs even when the client was not
        // registered; the normal set is searched before the fast one.
        client.finishTransition();

        boolean found = clientList.remove(client);
        if(!found){
            found = fastClientList.remove(client);
        }

        return found;
    }
}
