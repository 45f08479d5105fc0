/*
 * Tests WorkerPool both as a sequential queue and as a concurrent group. The tests cover the order
 * and overlap of workers, the cancelling of the rest when one fails, and the stopping of workers
 * still queued in the executor. They also cover the combined progress, message and type the pool
 * reports, and the refusal of workers that have started or pools that have ended. Each worker is a
 * Job, so its end shows in its outcome.
 */
package com.inet.guilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultBoundedRangeModel;

import org.junit.Test;

public class WorkerPoolTest {

    @Test
    public void sequentialPoolRunsWorkersOneAfterAnotherInOrder() throws Exception {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        Job[] jobs = new Job[3];
        for (int i = 0; i < jobs.length; i++) {
            String name = "w" + i;
            jobs[i] = new Job(j -> {
                // Keeps the peak of running workers: each body raises the count on entry and
                // lowers it on exit, so any overlap would push the peak to 2 or more.
                mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
                order.add(name);
                Thread.sleep(100);
                running.decrementAndGet();
                return name;
            });
        }
        // false asks for sequential running; pool.get waits for all three.
        WorkerPool pool = new WorkerPool(false, jobs);
        pool.execute();
        pool.get(20, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("w0", "w1", "w2"), order);
        assertEquals(1, mostAtOnce.get());
    }

    @Test
    public void concurrentPoolRunsAllWorkersAtOnce() throws Exception {
        CountDownLatch bothRunning = new CountDownLatch(2);
        // Each body counts down and then waits for the other; both return true only if both run at
        // once, and a sequential pool would leave the first waiting 20 seconds and return false.
        Job.Body body = j -> {
            bothRunning.countDown();
            return bothRunning.await(20, TimeUnit.SECONDS);
        };
        Job a = new Job(body);
        Job b = new Job(body);
        // The constructor without a flag is expected to run the workers concurrently.
        new WorkerPool(a, b).execute();
        assertEquals(true, a.await());
        assertEquals(true, b.await());
    }

    @Test
    public void failingWorkerCancelsPoolAndTheRestWhenCancelByException() throws Exception {
        Job slow = new Job(j -> {
            Thread.sleep(30000);
            return "too late";
        });
        Job failing = new Job(j -> {
            // The failing worker waits until the slow one is running, so the pool's cancel reaches
            // a running worker.
            slow.awaitStart();
            throw new IOException("broken");
        });
        WorkerPool pool = new WorkerPool(failing, slow);
        // With cancel-by-exception set, one worker's failure cancels the pool, and the slow worker
        // ends in onCancel.
        pool.setCancelByException(true);
        pool.execute();
        assertEquals(Job.CANCELLED, slow.await());
        assertTrue(pool.isCancelled());
    }

    @Test
    public void cancelledPoolStopsWorkersStillQueuedInTheExecutor() throws Exception {
        // Ten sleeping workers fill the shared executor's ten threads, so the last one waits in its queue.
        CountDownLatch blockersRunning = new CountDownLatch(10);
        Job[] jobs = new Job[11];
        for (int i = 0; i < 10; i++) {
            jobs[i] = new Job(j -> {
                blockersRunning.countDown();
                Thread.sleep(30000);
                return "too late";
            });
        }
        // The eleventh worker can only wait in the executor queue behind the ten sleepers.
        Job queued = jobs[10] = new Job(j -> "ran");
        WorkerPool pool = new WorkerPool(jobs);
        pool.execute();
        assertTrue(blockersRunning.await(20, TimeUnit.SECONDS));
        pool.cancel(true);
        assertEquals(Job.CANCELLED, queued.await());
        // A count still at 1 shows that call() never began, so the queued worker was cancelled
        // without running.
        assertEquals(1, queued.started.getCount());
    }

    @Test
    public void poolReportsAveragedProgressJoinedMessagesAndStrongestType() {
        Job a = new Job(j -> null);
        // The model's arguments are value, extent, minimum and maximum: a is at 5 of 10 (50 %), b
        // at 4 of 4 (100 %), so the pool reports the average, 75.
        a.setProgressModel(new DefaultBoundedRangeModel(5, 0, 0, 10));
        a.setMessage("first");
        a.setType(AsyncWorker.Type.OFF);
        Job b = new Job(j -> null);
        b.setProgressModel(new DefaultBoundedRangeModel(4, 0, 0, 4));
        b.setMessage("second");
        WorkerPool pool = new WorkerPool(a, b);
        // The pool's own setType(OFF) does not decide: with a at OFF and b at its default, the
        // pool reports INDETERMINATE.
        pool.setType(AsyncWorker.Type.OFF);

        assertEquals(75, pool.getProgressModel().getValue());
        assertEquals("first, second", pool.getMessage());
        assertEquals(AsyncWorker.Type.INDETERMINATE, pool.getType());
        b.setType(AsyncWorker.Type.OFF);
        assertEquals(AsyncWorker.Type.OFF, pool.getType());
        a.setType(AsyncWorker.Type.DETERMINATE);
        assertEquals(AsyncWorker.Type.DETERMINATE, pool.getType());
    }

    @Test
    public void addWorkerRefusesStartedWorkersAndEmptiedPools() throws Exception {
        Job done = new Job(j -> "done");
        WorkerPool pool = new WorkerPool(done);
        pool.execute();
        pool.get(20, TimeUnit.SECONDS);
        try {
            // Adding a worker that has already run throws an IllegalStateException.
            pool.addWorker(done);
            fail("a started worker was accepted");
        } catch (IllegalStateException expected) {
        }
        // A fresh worker is refused with false once the pool has ended.
        assertFalse(pool.addWorker(new Job(j -> null)));
    }
}
