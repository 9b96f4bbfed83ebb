/*
 * Checks that Listener.CompositeListener forwards every Listener method to each listener in list
 * order with the same lock, and that an exception from one listener ends the forwarding. Recording
 * proxies log each call as listener name, method name and whether the argument was the lock
 * itself.
 */
package com.calravik.retail.android.internal.events;

import static org.junit.Assert.*;

import com.calravik.retail.android.internal.CompletionHandler;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListenerTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * A do-nothing proxy used only for its identity, which the recorders compare with ==.
     */
    private final CompletionHandler lock = (CompletionHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CompletionHandler.class}, (p, m, a) -> null);

    private Listener recorder(String name) {
        return (Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Listener.class},
                (p, m, a) -> {
                    calls.add(name + "." + m.getName() + (a[0] == lock));
                    if (name.equals("bad")) throw new IllegalStateException();
                    return null;
                });
    }

    @Test
    public void forwardsEachCallbackToTheCurrentListenersInOrderWithTheSameLock() throws Exception {
        List<Listener> listeners = new ArrayList<>(Arrays.asList(recorder("a")));
        // b joins after construction, so the group must read this same list rather than a snapshot
        // of it.
        Listener group = new Listener.CompositeListener(listeners);
        listeners.add(recorder("b"));
        // Each Listener method is invoked with the lock as its one argument.
        for (Method m : Listener.class.getMethods()) {
            calls.clear();
            m.invoke(group, lock);
            assertEquals(Arrays.asList("a." + m.getName() + true, "b." + m.getName() + true), calls);
        }
        // Put first, its exception must stop the call before a and b run, leaving only its own
        // entry.
        listeners.add(0, recorder("bad"));
        calls.clear();
        try {
            group.onStop(lock);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(Arrays.asList("bad.onStoptrue"), calls);
    }
}
