/*
 * Checks that JobListenerGroup forwards every JobListener method to each listener in its list, in
 * list order and with the same handler argument. The listeners and the handler are dynamic
 * proxies, so the test covers whatever methods the interface declares. A listener added to the
 * list after the group is built must still be called, which shows the group reads the list it was
 * given and not a copy.
 */
package com.calravik.retail.android.internal.location;

import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.internal.CompletionHandler;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobListenerTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * A do-nothing CompletionHandler, used only for its identity.
     */
    private final CompletionHandler lock = (CompletionHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CompletionHandler.class}, (p, m, a) -> null);

    private JobListener recorder(String name) {
        return (JobListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JobListener.class},
                (p, m, a) -> {
                    // Records the listener name, the method name, and whether the first argument
                    // is the same handler object, giving an entry such as "a", the method name and
                    // true joined together.
                    calls.add(name + "." + m.getName() + (a[0] == lock));
                    return null;
                });
    }

    @Test
    public void forwardsRefreshAndDataUpdateToTheCurrentListenersInOrderWithTheSameHandler() throws Exception {
        List<JobListener> listeners = new ArrayList<>(Arrays.asList(recorder("a")));
        JobListener group = new JobListener.JobListenerGroup(listeners);
        // Added after construction, so it is only called if the group reads this same list.
        listeners.add(recorder("b"));
        // Every interface method takes exactly one argument, since each is invoked with lock
        // alone.
        for (Method m : JobListener.class.getMethods()) {
            calls.clear();
            m.invoke(group, lock);
            assertEquals(Arrays.asList("a." + m.getName() + true, "b." + m.getName() + true), calls);
        }
    }
}
