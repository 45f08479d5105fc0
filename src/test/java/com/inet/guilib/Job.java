/*
 * Test worker that runs a supplied body and records how it ended. Whichever of the three callbacks
 * fires stores its value in outcome, notes whether it ran on the dispatch thread, and opens the
 * finished latch. The start latch opens when call() begins, so tests can wait for a body that
 * blocks and then await the outcome.
 */
package com.inet.guilib;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Test worker: runs a body, records which callback ended it and whether that ran on the dispatch
 * thread.
 */
class Job extends AsyncCallback<Object, Integer> {

    interface Body {
        Object run(Job job) throws Exception;
    }

    /**
     * Outcome stored by onCancel, so a test can tell a cancel from any result or exception.
     */
    static final String CANCELLED = "cancelled";

    /**
     * Opened as the first step of call(); a count still at 1 shows that the body never ran.
     */
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch finished = new CountDownLatch(1);
    private final Body body;
    /**
     * Written by finish and read by the test thread after await.
     */
    volatile Object outcome;
    volatile boolean onDispatchThread;

    Job(Body body) {
        this.body = body;
    }

    Job(int minTime, Body body) {
        super(minTime);
        this.body = body;
    }

    /**
     * Lets a body publish progress values through this worker.
     */
    void progress(Integer value) {
        publish(value);
    }

    @Override
    public Object call() throws Exception {
        started.countDown();
        return body.run(this);
    }

    @Override
    public void onSuccess(Object result) {
        finish(result);
    }

    @Override
    public void onFailure(Throwable caught) {
        finish(caught);
    }

    @Override
    public void onCancel() {
        finish(CANCELLED);
    }

    private void finish(Object value) {
        outcome = value;
        onDispatchThread = SwingUtilities.isEventDispatchThread();
        finished.countDown();
    }

    void awaitStart() throws InterruptedException {
        assertTrue("worker did not start", started.await(20, TimeUnit.SECONDS));
    }

    /**
     * Fails the test if no callback ends the worker within 20 seconds; otherwise returns the
     * recorded result, exception or CANCELLED.
     */
    Object await() throws InterruptedException {
        assertTrue("worker did not end", finished.await(20, TimeUnit.SECONDS));
        return outcome;
    }
}
