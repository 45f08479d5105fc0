/*
 * Runs a list of AsyncWorker tasks on one shared ten-thread executor, either all at once or one
 * after another, and reports their combined message, progress and type. call() picks one of two
 * polling loops, which every 100 ms start PENDING workers and drop DONE ones, and which stop once
 * the list is empty; after that, addWorker refuses new workers. The pool listens to each added
 * worker, so when cancelByException is set, an unlock event from a worker leaving the EXCEPTION
 * state cancels the pool. A listener on the pool's own events clears all workers when the pool's
 * unlock reports CANCEL. In sequential mode the getters report the head worker; otherwise they
 * aggregate over the list.
 */
package com.inet.guilib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingWorker;

/**
 * This class is an AsyncWorker that manages an AsyncWorker Pool.
 */
public class WorkerPool extends AsyncCallback<Object, Object> implements PropertyChangeListener {
    
    /**
     * Shared by every WorkerPool instance and created by the first constructor call, so workers of
     * all pools compete for the same threads.
     */
    private static ExecutorService internalPoolExecutor;
    private static Logger logger = Logger.getLogger(WorkerPool.class.getName());
    /**
     * Default pool execution type. true -> concurrently. 
     */
    public static final boolean DEFAULT_POOL_EXECUTION_TYPE = true;
    
    /**
     * Synchronized list, so iteration must hold its lock or use a toArray snapshot, since cancel()
     * and the run loop remove entries concurrently. Order matters only in sequential mode, where
     * index 0 is the running worker.
     */
    private List<AsyncWorker<?,?>> pool = Collections.synchronizedList(new LinkedList<AsyncWorker<?,?>> ());
    /**
     * Set false once the run loop finds the list empty and never set true again. The object also
     * serves as the lock that makes addWorker's check-and-add atomic with that emptiness test.
     */
    private AtomicBoolean alive = new AtomicBoolean(true);
    /**
     * Fixed at construction; it selects the loop in call() and decides whether
     * getCurrentAsyncWorker returns the head.
     */
    private boolean concurrentExcecution;
    /**
     * Defaults to false; when true, a worker's unlock event with old state EXCEPTION cancels the
     * whole pool.
     */
    private boolean cancelByException;

    /**
     * Uses concurrent execution, as DEFAULT_POOL_EXECUTION_TYPE is true.
     */
    public WorkerPool(AsyncWorker<?,?>... workers) {
        this(DEFAULT_POOL_EXECUTION_TYPE, workers);
    }
    
    /**
     * Create a WorkerPool
     * @param concurrentExecution true, if the Workers in the pool must execute concurrently. false, if Worker must execute subsequently.
     * @param workers (optional) add AsyncWorkers to the pool. {@link #addWorker(AsyncWorker)}
     */
    public WorkerPool(boolean concurrentExecution, AsyncWorker<?,?>... workers) {
        this.concurrentExcecution = concurrentExecution;
        if (workers != null) {
            for (AsyncWorker<?,?> w : workers) {
                // Throws IllegalStateException for a worker that is not PENDING; a null entry in
                // the array also fails here.
                addWorker(w);
            }
        }
        // Reacts to the pool's own events: an unlock whose old value is CANCEL cancels and removes
        // every worker via the private cancel().
        addPropertyChangeListener(new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (AsyncWorker.PROPERTY_UNLOCK.equals(evt.getPropertyName()) && 
                    evt.getOldValue() == AsyncWorker.State.CANCEL) {
                    cancel();
                }
            }
        });
        // The static logger serves as a class-wide lock, so concurrent constructors create the
        // shared executor only once.
        synchronized (logger) {
            if (internalPoolExecutor == null) {
                // Ten core and ten maximum threads with an unbounded queue, so at most ten workers
                // run at a time across all pools and the rest wait in the queue. The keep-alive
                // time only affects threads above the core size, of which there are none.
                internalPoolExecutor = new ThreadPoolExecutor(10, 10, 10L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            }
        }
    }
    
    @Override
    public final Void call() throws Exception {
        // Both loops block the calling thread until the pool list is empty, then return null.
        return (isConcurrentExcecution()) ? (executeConcurrently()): (executeSubsequently());
    }
    
    private final Void executeConcurrently() throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "START Call WorkerPool (concurently) : {0} ", new Object [] {paramString()});
        }
        // Example: with three PENDING workers, the first pass submits all three. Later passes skip
        // STARTED ones and remove each one as it reaches DONE, and the pass after the last removal
        // ends the loop.
        while (alive.get()) {
            // Iterates a snapshot so that removals in this loop and concurrent addWorker or cancel
            // calls cannot break the iteration.
            for (AsyncWorker<?,?> w : pool.toArray(new AsyncWorker<?,?>[0])) {
                switch (w.getState()) {
                    case PENDING: {
                        internalPoolExecutor.execute(w);
                    }
                    break;
                    case DONE: {
                        pool.remove(w);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "remove Worker: {0} from WorkerPool: {1} ", new Object [] {w.paramString(), this});
                        }
                    }
                    break;
                }
            }
            if (pool.isEmpty()) {
                // After this, addWorker returns false, so a pool cannot be refilled once it has
                // run empty. Checked again under addWorker's lock, so a worker added just now runs.
                synchronized (alive) {
                    alive.set(!pool.isEmpty());
                }
            } else {
                synchronized (this) {
                    // Waits up to 100 ms between passes; holding this monitor is required to call
                    // wait().
                    this.wait(100);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "END Call WorkerPool (concurently) : {0} ", new Object [] {paramString()});
        }
        return null;
    }
    
    private final Void executeSubsequently() throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "START Call WorkerPool (subsequently) : {0} ", new Object [] {paramString()});
        }
        // Only the head worker is submitted, so workers run strictly in list order. A worker added
        // later goes to the tail and waits for all earlier ones.
        while (alive.get()) {
            // The head is read under the list's lock, as cancel() may empty the list at any time.
            AsyncWorker<?,?> w = getCurrentAsyncWorker();
            if (w != null) {
                switch (w.getState()) {
                    case PENDING: {
                        internalPoolExecutor.execute(w);
                    }
                    break;
                    case DONE: {
                        pool.remove(w);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "remove Worker: {0} from WorkerPool: {1} ", new Object [] {w.paramString(), this});
                        }
                        // Starts the following worker at once instead of on the next pass, so
                        // consecutive workers have no 100 ms gap between them.
                        AsyncWorker<?,?> next = getCurrentAsyncWorker();
                        if (next != null) {
                            internalPoolExecutor.execute(next);
                        }
                    }
                    break;
                }
            }
            if (pool.isEmpty()) {
                synchronized (alive) {
                    alive.set(!pool.isEmpty());
                }
            } else {
                synchronized (this) {
                    this.wait(100);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "END Call WorkerPool (subsequently) : {0} ", new Object [] {paramString()});
        }
        return null;
    }
    
    /**
     * Add AsyncWorkers to the pool.
     *  If the Worker be added the WorkerPool must be managed this Worker.
     * @param worker The AsyncWorker must be setState {@link SwingWorker.StateValue#PENDING} 
     * @return true, if worker add to the pool. false, if pool isDone or no longer alive.
     * @throws IllegalStateException, if worker is not in {@link SwingWorker.StateValue#PENDING}
     */
    public boolean addWorker(AsyncWorker<?,?> worker) {
        // Checked before taking the alive lock, so a started worker is rejected with an exception
        // even when the pool has already stopped.
        if (worker.getState()!= SwingWorker.StateValue.PENDING) {
            throw new IllegalStateException("worker already executed! ");
        }
        // The run loop holds this same lock when it decides to stop. A worker is therefore either
        // added before that test, and keeps the loop alive, or rejected with false.
        synchronized(alive) {
            if (alive.get() && !isDone()) {
                pool.add(worker);
                // Registers the pool for this worker's events, which propertyChange inspects when
                // cancelByException is set.
                worker.addPropertyChangeListener(this);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "add Worker: {0} to WorkerPool: {1} ", new Object [] {worker.paramString(), this});
                }
                return true;
            } else {
                return false;
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "PropertyChange name={0} oldValue={1} newValue={2} WorkerPool: {3} ", new Object [] {evt.getPropertyName(), evt.getOldValue(), evt.getNewValue(), this});
        }
        // Only an unlock event from a worker whose previous state is EXCEPTION counts.
        // cancel(true) here is the inherited cancel of the pool itself, not the private cancel().
        if (AsyncWorker.PROPERTY_UNLOCK.equals(evt.getPropertyName()) && 
            isCancelByException() && 
            evt.getOldValue() == AsyncWorker.State.EXCEPTION) {
                cancel(true);
        }
    }
    
    /**
     * Cancels running workers and PENDING ones, which may already wait in the executor's queue,
     * and removes every entry, so PENDING workers never start. The run loop then finds the list
     * empty and ends.
     */
    private void cancel() {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "cancel WorkerPool: {0} ", new Object [] {this});
        }
        synchronized (pool) {
            // PENDING workers go first: a cancelled running worker frees its thread at once, and
            // that thread would start the next queued worker.
            for (AsyncWorker<?,?> w : pool) {
                if (w.getState() == SwingWorker.StateValue.PENDING) {
                    w.cancel(true);
                }
            }
            // Iterates a snapshot because each entry is removed in the same loop. The list lock is
            // reentrant, so remove() does not block inside it.
            for (AsyncWorker<?,?> w : pool.toArray(new AsyncWorker<?,?>[0])) {
                if (w.getState() == SwingWorker.StateValue.STARTED) {
                    w.cancel(true);
                }
                pool.remove(w);
            }
        }
    }
    public boolean isConcurrentExcecution() {
        return concurrentExcecution;
    }
    public boolean isCancelByException() {
        return cancelByException;
    }
    public void setCancelByException(boolean cancelByException) {
        this.cancelByException = cancelByException;
    }

    @Override
    public String getMessage() {
        AsyncWorker<?, ?> current = getCurrentAsyncWorker();
        if (current != null) {
            return current.getMessage();
        }
        // Reached in concurrent mode, or in sequential mode with an empty list. Non-empty messages
        // are joined with ", ", so "Loading", "" and "Saving" give "Loading, Saving"; if none is
        // non-empty, the inherited message is returned.
        synchronized (pool) {
            StringBuilder builder = new StringBuilder();
            if (!pool.isEmpty()) {
                for (AsyncWorker<?, ?> w : pool) {
                    String msg = w.getMessage();
                    if (msg!=null && msg.length()!=0) {
                        if (builder.length()>0) {
                            builder.append(", ");
                        }
                        builder.append(msg);
                    }
                }
                if (builder.length()>0) {
                    return builder.toString();
                }
            }
        }
        return super.getMessage();
    }

    @Override
    public DefaultBoundedRangeModel getProgressModel() {
        AsyncWorker<?, ?> current = getCurrentAsyncWorker();
        if (current != null) {
            return current.getProgressModel();
        }
        // Changes and returns the inherited model rather than a new one, and fixes its range to
        // 0..100.
        DefaultBoundedRangeModel superModel = super.getProgressModel();
        synchronized (pool) {
            superModel.setMinimum(0);
            superModel.setMaximum(100);
            if (!pool.isEmpty()) {
                double progress=0;
                for (AsyncWorker<?, ?> w : pool) {
                    DefaultBoundedRangeModel m = w.getProgressModel();
                    // Each worker adds its position as a fraction of its own range. For example,
                    // 50 in 0..100 gives 0.5 and 3 in 0..4 gives 0.75; their average is 0.625,
                    // which rounds to 63. Workers already removed as DONE no longer count.
                    progress+=(double)(m.getValue()-m.getMinimum())/(m.getMaximum()-m.getMinimum());
                }
                progress/=pool.size();
                superModel.setValue((int)Math.round(progress*100));
            } else {
                superModel.setValue(0);
            }
        }
        return superModel;
    }

    @Override
    public Type getType() {
        AsyncWorker<?, ?> current = getCurrentAsyncWorker();
        if (current != null) {
            return current.getType();
        }
        Type type = super.getType();
        // Precedence: the inherited DETERMINATE wins, then any worker's DETERMINATE, then any
        // worker's INDETERMINATE; otherwise the inherited type is kept.
        if (type==Type.DETERMINATE) {
            return Type.DETERMINATE;
        }
        synchronized (pool) {
            if (!pool.isEmpty()) {
                for (AsyncWorker<?, ?> w : pool) {
                    if (w.getType()==Type.DETERMINATE) {
                        return Type.DETERMINATE;
                    } else if (w.getType()==Type.INDETERMINATE) {
                        type = Type.INDETERMINATE;
                    }
                }
            }
        }
        return type;
    }

    @Override
    public boolean isAtomic() {
        // The head worker decides in sequential mode; concurrent mode always falls back to the
        // inherited value.
        AsyncWorker<?, ?> current = getCurrentAsyncWorker();
        if (current != null) {
            return current.isAtomic();
        }
        return super.isAtomic();
    }
    
    /**
     * Returns null in concurrent mode or when the list is empty; otherwise it returns index 0. The
     * read happens under the list lock, so a concurrent removal cannot make get(0) fail between
     * the empty check and the read.
     */
    private AsyncWorker<?,?> getCurrentAsyncWorker() {
        if (!isConcurrentExcecution()) {
            synchronized (pool) {
                if (pool.isEmpty()) {
                    return null;
                } 
                return pool.get(0);
            }
        } 
        return null;
    }
}
