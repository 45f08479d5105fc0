package com.inet.guilib;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * An async worker executes operations in a background thread and calls its
 * callbacks on the dispatch thread.
 * <p ><b> This worker extends swing worker with a minimum and a sleep time, so
 * short times for running are possible to avoid flashing dialogs.</b>
 * </p>
 * @param <T> the expected return type from the {@link #call()} method
 * @param <V> the intermediate result type
 */
public abstract class AsyncWorker<T, V> extends SwingWorker<T, V> {

    /**
     * Used by fired PropertyChangeEvents
     */
    public final static String PROPERTY_PROGRESS = "progress";

    /**
     * Used by fired PropertyChangeEvents
     */
    public final static String PROPERTY_STATE = "state";

    /**
     * Used by fired PropertyChangeEvents
     */
    public final static String PROPERTY_UNLOCK = "unlock";

    /**
     * Type of the progress
     */
    public enum Type {
        INDETERMINATE,
        DETERMINATE,
        OFF
    }

    /**
     * State of a {@link AsyncWorker}
     */
    public enum State {
        CANCEL,
        EXCEPTION,
        SUCCESS
    }

    /**
     * Minimum time used when the type is OFF.
     */
    public static final int MIN_TIME_OFF = 200;
    /**
     * Minimum time for progress types. It is also returned by getSleepTime as the width of the
     * sleep window.
     */
    public static final int MIN_TIME_PROGRESS = 500;

    private Type type = Type.INDETERMINATE;
    private String message;
    private DefaultBoundedRangeModel progressModel = new DefaultBoundedRangeModel();
    private AtomicLong startTime = new AtomicLong();
    private boolean atomic;

    /**
     * {@inheritDoc}
     * <p>
     * Note: This final method starts the timer and executes the abstract
     * {@link #call()} method.
     *
     * @throws Exception if unable to compute a result
     * @see #call()
     */
    @Override
    protected final T doInBackground() throws Exception {
        // Recorded on the background thread before call(), so getTime measures the duration of
        // call() plus any sleep.
        startTime.set(System.currentTimeMillis());
        try {
            return call();
        } finally {
            // Runs in finally, so the pause applies to both normal results and exceptions.
            tryToSleep();
        }

    }

    /**
     * {@inheritDoc}
     * <p>
     * Note: This final method fires the intermediate results as a
     * {@link #PROPERTY_PROGRESS} property change.
     */
    @Override
    protected final void process(List<V> list) {
        firePropertyChange(
                PROPERTY_PROGRESS,
                null,
                list
        );
    }

    /**
     * {@inheritDoc}
     * <p>
     * Note: This final method calls the abstract
     * {@link #onSuccess(Object)} and {@link #onFailure(Throwable)} or
     * {@link #onCancel()} in a swing safe way.
     */
    @Override
    protected final void done() {
        // safe result
        T t = null;
        Exception e = null;
        try {
            t = get();
        } catch (Exception ex) {
            e = ex; // catch and call onFailure in the finally block
        } finally {

            // A cancelled worker counts as CANCEL even though get() also throws in that case.
            State state = isCancelled() ? State.CANCEL : e != null ? State.EXCEPTION : State.SUCCESS;
            Object result = state == State.CANCEL ? null : (state == State.EXCEPTION ? e : t);
            // The old value carries the State and the new value carries the result or exception.
            // The event is fired before the callbacks are queued, so listeners can unlock before
            // onSuccess, onFailure or onCancel runs.
            firePropertyChange(
                    PROPERTY_UNLOCK,
                    state,
                    result
            );
            final Exception failure = e;
            final T resultValue = t;
            // call swing safe the callback!
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case CANCEL:
                            onCancel();
                            break;
                        case EXCEPTION:
                            // get() wraps exceptions from call() in an ExecutionException, so the
                            // cause is unwrapped to hand the original exception to onFailure.
                            // Exceptions without a cause are passed as they are.
                            onFailure(failure != null && failure.getCause() != null ? failure.getCause() : failure);
                            break;
                        case SUCCESS:
                            onSuccess(resultValue);
                            break;
                    }
                }
            });
        }
    }

    /**
     * <p>getTime.</p>
     *
     * @return the time since {@link #call()} method has been called.
     */
    public final long getTime() {
        // Before doInBackground starts, startTime is 0 and the worker has run for no time.
        long start = startTime.get();
        return start == 0 ? 0 : System.currentTimeMillis() - start;
    }

    /**
     * After {@link #call()} we need to wait until we have reached the minimum
     * duration for this worker or callback.
     */
    private void tryToSleep() {
        // For example, with an INDETERMINATE type, minT is 500 and maxT is 1000. If call() takes
        // 700 ms, the thread sleeps 300 ms. At 300 ms or 1200 ms it does not sleep at all.
        long time = getTime();
        int minT = getMinimumTime();
        int maxT = minT + getSleepTime();

        // Only durations inside [minT, maxT] are padded up to maxT. Faster and slower runs return
        // at once.
        if (time >= minT && time <= maxT) {
            try {
                // An interrupt while sleeping is swallowed, so the result or exception of call()
                // is still delivered.
                Thread.sleep(maxT - time);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * <p>
     * Setter for the field <code>type</code>.
     * </p>
     *
     * @param type a {@link com.inet.guilib.AsyncWorker.Type} object.
     */
    public void setType(Type type) {
        // A null type is ignored, so the type is never null.
        if (type != null) {
            this.type = type;
        }
    }

    /**
     * <p>
     * Getter for the field <code>type</code>.
     * </p>
     *
     * @return a {@link com.inet.guilib.AsyncWorker.Type} object.
     */
    public Type getType() {
        return type;
    }

    /**
     * <p>
     * isTypeOf.
     * </p>
     *
     * @param progressType a {@link com.inet.guilib.AsyncWorker.Type} object.
     * @return a boolean.
     */
    public boolean isTypeOf(Type progressType) {
        return progressType == getType();
    }

    /**
     * <p>
     * Setter for the field <code>message</code>.
     * </p>
     *
     * @param message a String message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * <p>
     * Getter for the field <code>message</code>.
     * </p>
     *
     * @return a String message
     */
    public String getMessage() {
        return message;
    }

    /**
     * <p>
     * Getter for the field <code>atomic</code>.
     * </p>
     *
     * @return a boolean.
     */
    public boolean isAtomic() {
        return atomic;
    }

    /**
     * <p>
     * Setter for the field <code>atomic</code>.
     * </p>
     *
     * @param atomic a boolean.
     */
    public void setAtomic(boolean atomic) {
        this.atomic = atomic;
    }

    /**
     * <p>
     * Getter for the field <code>progressModel</code>.
     * </p>
     *
     * @return a {@link javax.swing.DefaultBoundedRangeModel} object.
     */
    public DefaultBoundedRangeModel getProgressModel() {
        return progressModel;
    }

    /**
     * <p>
     * Setter for the field <code>progressModel</code>.
     * </p>
     *
     * @param progressModel a {@link javax.swing.DefaultBoundedRangeModel} object.
     */
    public void setProgressModel(DefaultBoundedRangeModel progressModel) {
        // A null model is ignored, so getProgressModel never returns null.
        if (progressModel != null) {
            this.progressModel = progressModel;
        }
    }

    /**
     * <p>
     * The getter for the minimum time in ms. Sometimes it is convenient to not
     * show a progress or a annoying dialog box if the operation is running less
     * than 500ms.
     * <p>
     * <b>isTypeOf(OFF)</b> Returns
     * {@link com.inet.guilib.AsyncWorker#MIN_TIME_OFF}
     * <p>
     * otherwise it will return
     * {@link com.inet.guilib.AsyncWorker#MIN_TIME_PROGRESS}
     *
     *
     * @return a int.
     */
    public int getMinimumTime() {
        // OFF gives 200 ms. INDETERMINATE and DETERMINATE give 500 ms.
        return isTypeOf(Type.OFF) ? MIN_TIME_OFF : MIN_TIME_PROGRESS;
    }

    /**
     * <p>
     * The getter for the sleeping time in ms.
     * </p>
     *
     * @return a int.
     */
    public int getSleepTime() {
        return MIN_TIME_PROGRESS;
    }

    /**
     * Computes the result; runs in the background thread.
     *
     * @return the computed result
     * @throws Exception if unable to compute a result
     */
    public abstract T call() throws Exception;

    /**
     * <p>
     * Will be called in the dispatch thread (swing safe).
     * </p>
     *
     * @param t a T object.
     */
    public abstract void onSuccess(T t);

    /**
     * <p>
     *  Will be called in the dispatch thread (swing safe).
     * </p>
     *
     * @param caught a {@link java.lang.Throwable} object.
     */
    public abstract void onFailure(Throwable caught);

    /**
     * <p>
     * Will be called in the dispatch thread (swing safe).
     * </p>
     * <p>
     * Default is an empty implementation.
     * </p>
     */
    public void onCancel() {
    }

    /**
     * Returns a string representation of the worker.
     *
     *
     * @return a String.
     */
    public String paramString() {
        // Only a starting capacity, since the builder grows as needed.
        StringBuilder sb = new StringBuilder(20);

        sb.append("state=").append(getState());
        sb.append(",type=").append(getType());
        sb.append(",atomic=").append(isAtomic());
        sb.append(",canceled=").append(isCancelled());
        sb.append(",time duration=").append(getTime());
        sb.append(",message=").append(getMessage());
        // If a subclass builds toString from paramString, this call will recurse.
        sb.append(",toString=").append(toString());

        return sb.toString();
    }
}
