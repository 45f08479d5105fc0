/*
 * Drives LockPane against a real, visible frame and checks the glass pane and the way each worker
 * ends. Most Job workers block on the gate latch, so a test can look at the locked frame before it
 * opens the gate. closeFrame opens the gate in every case, so no worker is left waiting. Swing
 * calls mostly go through onEdt or runOnEdt, which block until the dispatch thread has run them.
 * paintedCorner and the ARGB bit shifts check what the pane draws; an alpha of 0 means that
 * nothing was painted at that pixel.
 */
package com.inet.guilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LockPaneTest {

    private JFrame frame;
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Returns true when the gate is opened within 30 seconds and false on timeout, so true as an
     * outcome shows a normal end.
     */
    private final Job.Body waitForGate = j -> gate.await(30, TimeUnit.SECONDS);

    @Before
    public void showFrame() throws Exception {
        frame = onEdt(() -> {
            JFrame f = new JFrame("LockPaneTest");
            f.setSize(400, 300);
            f.setVisible(true);
            return f;
        });
    }

    @After
    public void closeFrame() throws Exception {
        // Opening the gate first lets any worker still blocked finish before the frame is
        // disposed.
        gate.countDown();
        runOnEdt(frame::dispose);
    }

    /**
     * Runs the task with invokeAndWait, keeps its result or its exception, and rethrows that
     * exception on the calling thread, so a failure on the dispatch thread fails the test.
     */
    private static <R> R onEdt(Callable<R> task) throws Exception {
        AtomicReference<R> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void runOnEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    private Component glassPane() throws Exception {
        return onEdt(() -> frame.getRootPane().getGlassPane());
    }

    private void pressEscape() throws Exception {
        LockPane pane = (LockPane)glassPane();
        // Calls the pane's escape action straight from its ActionMap;
        // callAndWaitReturnsResultOrThrows sends a real key event instead.
        runOnEdt(() -> pane.getActionMap().get("escape").actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "escape")));
    }

    /** Paints the lock pane as it is now and returns the ARGB value of its top left pixel. */
    private int paintedCorner() throws Exception {
        Component pane = glassPane();
        return onEdt(() -> {
            BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            pane.paint(g);
            g.dispose();
            return image.getRGB(1, 1);
        });
    }

    /** Polls until the condition holds or 20 seconds have passed; the caller asserts what it needs. */
    private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is tested before each 20 ms sleep, so a condition that already holds costs
        // no wait.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void callLocksWithLockPaneAndRestoresOldGlassPane() throws Exception {
        // A non-opaque panel that is already visible, so the test can see that both the pane and
        // its visibility come back.
        JPanel old = new JPanel();
        old.setOpaque(false);
        runOnEdt(() -> {
            frame.setGlassPane(old);
            old.setVisible(true);
        });
        Job job = new Job(waitForGate);
        runOnEdt(() -> LockPane.call(frame, job));
        job.awaitStart();
        // The worker is still blocked here, so the glass pane read now is the one LockPane put in.
        Component locking = glassPane();
        assertTrue(locking instanceof LockPane);
        assertTrue(locking.isVisible());

        gate.countDown();
        // true is the gate's return value, so the worker ended in onSuccess once the gate was
        // opened.
        assertEquals(true, job.await());
        // After the worker ends, the old pane is back and visible again, and the lock pane is
        // hidden.
        assertSame(old, glassPane());
        assertTrue(old.isVisible());
        assertFalse(locking.isVisible());
    }

    @Test
    public void escapeCancelsOnlyNonAtomicWorkers() throws Exception {
        Job job = new Job(waitForGate);
        runOnEdt(() -> LockPane.call(frame, job));
        job.awaitStart();
        // A worker from call can be cancelled by escape; the second half checks that callAtomic
        // ignores it.
        pressEscape();
        assertEquals(Job.CANCELLED, job.await());

        Job atomic = new Job(waitForGate);
        runOnEdt(() -> LockPane.callAtomic(frame, atomic));
        atomic.awaitStart();
        pressEscape();
        assertFalse(atomic.isCancelled());
        gate.countDown();
        assertEquals(true, atomic.await());
    }

    @Test
    public void closingTheWindowCancelsTheWorker() throws Exception {
        Job job = new Job(waitForGate);
        runOnEdt(() -> LockPane.call(frame, job));
        job.awaitStart();
        // The worker is still blocked, so only the frame's disposal can lead to the CANCELLED
        // outcome.
        runOnEdt(frame::dispose);
        assertEquals(Job.CANCELLED, job.await());
    }

    @Test
    public void shortCallsPaintNoProgressAndAtomicOnesIgnoreEscape() throws Exception {
        Job job = new Job(waitForGate);
        runOnEdt(() -> LockPane.callShortAtomic(frame, job));
        job.awaitStart();
        // callShortAtomic sets the type to OFF on the worker itself.
        assertSame(AsyncWorker.Type.OFF, job.getType());
        // Waits until the worker has run 100 ms past its minimum time, so any veil or box would
        // already be drawn.
        awaitUntil(() -> job.getTime() >= job.getMinimumTime() + 100);
        // Shifting right by 24 without sign leaves only the alpha byte; 0 means the corner is
        // still fully clear.
        assertEquals(0, paintedCorner() >>> 24);
        pressEscape();
        assertFalse(job.isCancelled());
        gate.countDown();
        assertEquals(true, job.await());
    }

    @Test
    public void callInPoolJoinsRunningPoolOrStartsSequentialOne() throws Exception {
        Job first = new Job(waitForGate);
        Job second = new Job(waitForGate);
        Job third = new Job(waitForGate);
        // A second callInPool on the same frame while the first pool runs must return that same
        // pool.
        WorkerPool pool = onEdt(() -> LockPane.callInPool(frame, first));
        first.awaitStart();
        assertSame(pool, onEdt(() -> LockPane.callInPool(frame, second)));
        second.awaitStart();

        // Passing false asks for a new pool that runs its workers in order, apart from the pool
        // already running.
        WorkerPool sequential = onEdt(() -> LockPane.callInPool(frame, false, third));
        assertNotSame(pool, sequential);
        assertFalse(sequential.isConcurrentExcecution());
        third.awaitStart();
        gate.countDown();
        assertEquals(true, first.await());
        assertEquals(true, second.await());
        assertEquals(true, third.await());
    }

    @Test
    public void callAndWaitReturnsResultOrThrows() throws Exception {
        // The result passes straight through while onEdt is on the dispatch thread.
        assertEquals("result", onEdt(() -> LockPane.callAndWait(frame, new Job(j -> "result"))));

        IOException failure = new IOException("broken");
        try {
            onEdt(() -> LockPane.callAndWait(frame, new Job(j -> {
                throw failure;
            })));
            fail("callAndWait returned for a failing worker");
        } catch (ExecutionException e) {
            assertSame(failure, e.getCause());
        }

        Job job = new Job(waitForGate);
        job.setAtomic(true);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        CountDownLatch returned = new CountDownLatch(1);
        // The call goes through invokeLater, so the test thread is free to send ESC and cancel
        // while callAndWait has not returned.
        SwingUtilities.invokeLater(() -> {
            try {
                LockPane.callAndWait(frame, job);
            } catch (Throwable t) {
                thrown.set(t);
            }
            returned.countDown();
        });
        job.awaitStart();
        // runOnEdt finishes here while callAndWait is still blocked, so the test relies on
        // callAndWait letting the dispatch thread keep handling events.
        runOnEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertFalse("ESC cancelled an atomic worker", job.isCancelled());
        job.cancel(true);
        assertTrue(returned.await(20, TimeUnit.SECONDS));
        // Cancelling the atomic worker from outside makes callAndWait throw a
        // CancellationException, not return.
        assertTrue(thrown.get() instanceof CancellationException);
    }

    @Test
    public void clipStringCutsToWidthWithDots() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(new Font(Font.DIALOG, Font.PLAIN, 12));
        // Text that fits in 200 px comes back as it is.
        assertEquals("short", LockPane.clipString("short", 200, fm, true));
        String text = "a message much wider than the room it is given";
        String clipped = LockPane.clipString(text, 100, fm, true);
        assertTrue(clipped.endsWith("..."));
        assertTrue(text.startsWith(clipped.substring(0, clipped.length() - 3)));
        assertTrue(fm.stringWidth(clipped) <= 100);
        // With only 2 px of room, no letters are left and just the three dots come back, even if
        // they are wider than 2 px.
        assertEquals("...", LockPane.clipString(text, 2, fm, true));
        g.dispose();
    }

    @Test
    public void queuedWorkerShowsNoProgressBeforeItsMinimumTime() throws Exception {
        // Occupies the ten threads that run SwingWorkers, so the locked worker stays PENDING.
        CountDownLatch blockersRunning = new CountDownLatch(10);
        for (int i = 0; i < 10; i++) {
            new SwingWorker<Object, Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    blockersRunning.countDown();
                    return gate.await(30, TimeUnit.SECONDS);
                }
            }.execute();
        }
        assertTrue(blockersRunning.await(20, TimeUnit.SECONDS));
        Job job = new Job(j -> "ran");
        runOnEdt(() -> LockPane.call(frame, job));
        // Sleeps 500 ms past the minimum time, so a pane that drew on a timer alone would already
        // show something.
        Thread.sleep(job.getMinimumTime() + 500);
        assertSame(SwingWorker.StateValue.PENDING, job.getState());
        // A worker that never left PENDING reports a time of 0, no wait cursor and a clear corner.
        assertEquals(0, job.getTime());
        assertNotEquals(Cursor.WAIT_CURSOR, glassPane().getCursor().getType());
        assertEquals(0, paintedCorner() >>> 24);
        // Opening the gate frees the blocker threads, so the queued worker can run and end in
        // onSuccess.
        gate.countDown();
        assertEquals("ran", job.await());
    }

    @Test
    public void progressShowsTheNewestPublishedValue() throws Exception {
        Job job = new Job(j -> {
            // All 100 values are published before the body blocks, so the model must end at the
            // newest one, 100.
            for (int i = 1; i <= 100; i++) {
                j.progress(i);
            }
            return gate.await(30, TimeUnit.SECONDS);
        });
        job.setType(AsyncWorker.Type.DETERMINATE);
        runOnEdt(() -> LockPane.call(frame, job));
        job.awaitStart();
        awaitUntil(() -> job.getProgressModel().getValue() == 100);
        assertEquals(100, job.getProgressModel().getValue());
    }

    @Test
    public void setInverseSwitchesTheColoursOfTheProgressBox() throws Exception {
        Job job = new Job(waitForGate);
        runOnEdt(() -> LockPane.call(frame, job));
        awaitUntil(() -> job.getTime() >= job.getMinimumTime() + 100);
        try {
            // setInverse is static state; the finally block sets it back, so later tests paint
            // with the normal colours.
            LockPane.setInverse(true);
            int inverse = paintedCorner();
            LockPane.setInverse(false);
            int normal = paintedCorner();
            // The inverse background is a dark veil, the normal one a light veil.
            assertTrue((inverse >>> 24) > 0 && ((inverse >> 16) & 0xff) < 128);
            assertTrue((normal >>> 24) > 0 && ((normal >> 16) & 0xff) > 128);
        } finally {
            LockPane.setInverse(false);
        }
    }
}
