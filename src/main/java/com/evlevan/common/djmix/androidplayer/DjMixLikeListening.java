/*
 * Keeps listeners in Java for the Android-player session. Each one is an object, one of its
 * methods found by reflection (taking an int or a double) and a parameter id. addListenerAndNotify
 * registers a listener and sends it the current value. callListeners sends a new value to every
 * listener of one parameter id. removeListener drops all of an object's registrations. Every call
 * is posted to the main looper, so listeners always run on the main thread, in the order they were
 * posted.
 */
package com.evlevan.common.djmix.androidplayer;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The Java twin of the native listener registry, for the Android-player session: a listener is an
 * object, the name of one of its methods taking an int or a double, and a parameter id. Listeners
 * are called on the main thread.
 */
public class DjMixLikeListening {

    /**
     * Holds one registration. The method is resolved once at registration, not on each call.
     */
    public static class JNLLike {
        public final Object object;
        public final int paramId;
        final Method method;
        final Class<?> type;

        JNLLike(Object object, Method method, Class<?> type, int paramId) {
            this.object = object;
            this.method = method;
            this.type = type;
            this.paramId = paramId;
        }

        void call(double value) {
            try {
                // For an int method the double is cut toward zero: 2.9 becomes 2 and -2.9 becomes
                // -2.
                if (type == int.class) {
                    method.invoke(object, (int) value);
                } else {
                    method.invoke(object, value);
                }
            } catch (Exception e) {
                // A failing listener is logged and skipped, so the other listeners in the same
                // batch are still called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Guarded by its own monitor, because registrations may come from any thread.
     */
    protected final List<JNLLike> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Walks from the object's class up through its superclasses, so a private or inherited method
     * is found, and the most derived match wins. The parameter type must match exactly: a method
     * taking Integer is not found for int.class.
     */
    private static Method findMethod(Object object, String name, Class<?> type) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, type);
                // Needed so that private or package-private listener methods can be invoked.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    public void addListenerAndNotify(Object object, String methodName, Class<?> type, int paramId, double value) {
        Method method = findMethod(object, methodName, type);
        if (method == null) {
            // An unknown method name registers nothing and sends no value.
            return;
        }
        final JNLLike like = new JNLLike(object, method, type, paramId);
        synchronized (listeners) {
            // A second registration of the same object and method is kept as well, so that
            // listener is then called twice for each value.
            listeners.add(like);
        }
        mainHandler.post(() -> like.call(value));
    }

    public void callListeners(int paramId, double value) {
        // The matching listeners are copied under the lock and called later without it, so a
        // listener can add or remove listeners while it runs.
        final List<JNLLike> toCall = new ArrayList<>();
        synchronized (listeners) {
            for (JNLLike like : listeners) {
                if (like.paramId == paramId) {
                    toCall.add(like);
                }
            }
        }
        if (toCall.isEmpty()) {
            return;
        }
        mainHandler.post(() -> {
            for (JNLLike like : toCall) {
                like.call(value);
            }
        });
    }

    /**
     * A listener call that is already posted still runs after the listener is removed.
     */
    public boolean removeListener(Object object) {
        boolean removed = false;
        synchronized (listeners) {
            // The loop goes backwards so removing an entry does not shift the next one out of
            // reach. The match is by identity and covers every parameter id.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i).object == object) {
                    listeners.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }
}
