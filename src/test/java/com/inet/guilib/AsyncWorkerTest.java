/*
 * Tests the worker base through the Job test worker. It checks that success, failure and
 * cancellation each reach their callback on the dispatch thread, and that the unlock property
 * event carries the end state and the result. It also checks the minimum time that each type and
 * constructor gives, and that an AsyncRunnableChain runs its steps one by one and stops at the
 * first failure.
 */
package com.inet.guilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AsyncWorkerTest {

    @Test
    public void callbacksGetResultFailureAndCancelOnDispatchThread() throws Exception {
        Job success = new Job(j -> "result");
        // The listener keeps only the PROPERTY_UNLOCK event; the assertions below read its old
        // value as the end state and its new value as the result.
        AtomicReference<PropertyChangeEvent> unlock = new AtomicReference<>();
        success.addPropertyChangeListener(e -> {
            if (AsyncWorker.PROPERTY_UNLOCK.equals(e.getPropertyName())) {
                unlock.set(e);
            }
        });
        success.execute();
        assertEquals("result", success.await());
        assertTrue(success.onDispatchThread);
        assertSame(AsyncWorker.State.SUCCESS, unlock.get().getOldValue());
        assertEquals("result", unlock.get().getNewValue());

        IOException failure = new IOException("broken");
        Job failing = new Job(j -> {
            throw failure;
        });
        failing.execute();
        // assertSame proves that onFailure gets the very exception thrown in call(), not a wrapper
        // around it.
        assertSame(failure, failing.await());
        assertTrue(failing.onDispatchThread);

        Job slow = new Job(j -> {
            Thread.sleep(30000);
            return "too late";
        });
        slow.execute();
        // Waiting for the start means the body is already sleeping when cancel(true) comes, so the
        // test covers a running worker ending in onCancel rather than a worker that was never run.
        slow.awaitStart();
        slow.cancel(true);
        assertEquals(Job.CANCELLED, slow.await());
        assertTrue(slow.onDispatchThread);
    }

    @Test
    public void minimumTimeHoldsResultUntilEndOfSleepWindow() throws Exception {
        Job off = new Job(j -> {
            Thread.sleep(300);
            return "held";
        });
        off.setType(AsyncWorker.Type.OFF);
        // Type OFF gives a minimum of 200 ms; the default type and DETERMINATE give 500, and the
        // constructor argument 0 gives 0.
        assertEquals(200, off.getMinimumTime());
        // The clock starts before execute, so the measured time includes any wait before call()
        // begins.
        long begin = System.nanoTime();
        off.execute();
        assertEquals("held", off.await());
        // call() ends after 300 ms, inside [200, 700], so it is held until 200 + 500 ms.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin) >= 700);

        assertEquals(500, new Job(j -> null).getMinimumTime());
        Job determinate = new Job(j -> null);
        determinate.setType(AsyncWorker.Type.DETERMINATE);
        assertEquals(500, determinate.getMinimumTime());
        assertEquals(0, new Job(0, j -> null).getMinimumTime());
    }

    @Test
    public void chainRunsCallbacksInOrderAndStopsAtFailure() throws Exception {
        // The list is synchronized because call() adds from a worker thread while the callbacks
        // add from the dispatch thread.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        AsyncRunnableChain<Void, Void> chain = AsyncRunnableChain.firstDo(step("a", false, log))
                .thenDo(step("b", false, log));
        chain.execute();
        chain.get(20, TimeUnit.SECONDS);
        // Each step's onSuccess comes before the next step's call, so one step's callbacks end
        // before the next step begins.
        assertEquals(Arrays.asList("a.call", "a.onSuccess", "b.call", "b.onSuccess"), log);

        log.clear();
        // Step b throws, so c must leave no entry at all: neither its call nor any of its
        // callbacks.
        chain = AsyncRunnableChain.firstDo(step("a", false, log)).thenDo(step("b", true, log))
                .thenDo(step("c", false, log));
        chain.execute();
        chain.get(20, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("a.call", "a.onSuccess", "b.call", "b.onFailure"), log);
    }

    /**
     * Builds a chain step that logs its call and its callback under its name, and throws an
     * IOException from call() when fail is set.
     */
    private static AsyncCallback<Void, Void> step(String name, boolean fail, List<String> log) {
        return new AsyncCallback<Void, Void>() {
            @Override
            public Void call() throws Exception {
                log.add(name + ".call");
                if (fail) {
                    throw new IOException(name);
                }
                return null;
            }

            @Override
            public void onSuccess(Void v) {
                log.add(name + ".onSuccess");
            }

            @Override
            public void onFailure(Throwable caught) {
                log.add(name + ".onFailure");
            }
        };
    }
}
