/*
 * Stand-in for the native audio engine (not the engine): its listener registry. Java objects
 * register a method by name and JVM descriptor for an event of a callback target; the stand-in
 * calls them back by reflection on the main looper, as the native side calls them through JNI.
 */
package djstandin;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class Listeners {

    static final class Entry {
        final String target;
        final String event;
        final Object listener;
        final Method method;

        Entry(String target, String event, Object listener, Method method) {
            this.target = target;
            this.event = event;
            this.listener = listener;
            this.method = method;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static Class<?>[] parameterTypes(String descriptor) {
        List<Class<?>> types = new ArrayList<>();
        int i = descriptor.indexOf('(') + 1;
        while (descriptor.charAt(i) != ')') {
            boolean array = descriptor.charAt(i) == '[';
            if (array) {
                i++;
            }
            Class<?> type;
            char c = descriptor.charAt(i);
            switch (c) {
                case 'D': type = double.class; break;
                case 'F': type = float.class; break;
                case 'I': type = int.class; break;
                case 'J': type = long.class; break;
                case 'Z': type = boolean.class; break;
                case 'B': type = byte.class; break;
                case 'L':
                    int end = descriptor.indexOf(';', i);
                    try {
                        type = Class.forName(descriptor.substring(i + 1, end).replace('/', '.'));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalArgumentException(descriptor);
                    }
                    i = end;
                    break;
                default:
                    throw new IllegalArgumentException(descriptor);
            }
            types.add(array ? java.lang.reflect.Array.newInstance(type, 0).getClass() : type);
            i++;
        }
        return types.toArray(new Class<?>[0]);
    }

    /**
     * Returns false, as a failed JNI method lookup would, when the listener has no such method.
     */
    synchronized boolean add(String target, String event, Object listener, String methodName, String descriptor) {
        Class<?>[] types = parameterTypes(descriptor);
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(methodName, types);
                m.setAccessible(true);
                for (Entry e : entries) {
                    if (e.target.equals(target) && e.event.equals(event) && e.listener == listener && e.method.equals(m)) {
                        return true;
                    }
                }
                entries.add(new Entry(target, event, listener, m));
                return true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return false;
    }

    synchronized boolean remove(String target, Object listener) {
        boolean removed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.target.equals(target) && e.listener == listener) {
                entries.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    synchronized boolean has(String target, String event) {
        for (Entry e : entries) {
            if (e.target.equals(target) && e.event.equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls every listener of the event, later on the main looper.
     */
    void fire(String target, String event, Object... args) {
        final List<Entry> toCall = new ArrayList<>();
        synchronized (this) {
            for (Entry e : entries) {
                if (e.target.equals(target) && e.event.equals(event)) {
                    toCall.add(e);
                }
            }
        }
        for (Entry e : toCall) {
            fireOne(e, args);
        }
    }

    void fireTo(Object listener, String target, String event, Object... args) {
        final List<Entry> toCall = new ArrayList<>();
        synchronized (this) {
            for (Entry e : entries) {
                if (e.target.equals(target) && e.event.equals(event) && e.listener == listener) {
                    toCall.add(e);
                }
            }
        }
        for (Entry e : toCall) {
            fireOne(e, args);
        }
    }

    void dropPending() {
        main.removeCallbacksAndMessages(null);
    }

    private void fireOne(final Entry e, final Object[] args) {
        main.post(() -> {
            try {
                e.method.invoke(e.listener, args);
            } catch (Exception ex) {
                throw new RuntimeException("engine callback " + e.event + " -> " + e.method, ex);
            }
        });
    }
}
