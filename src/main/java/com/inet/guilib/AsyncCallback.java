package com.inet.guilib;

/**
 * <p>
 * AsyncCallback class.
 * </p>
 * AsyncCallback extends AsyncWorker with a time based on a constructors that
 * can be used for a progress time of this callback, e.g. a animation or
 * operation with should not take more than a certain time.
 *
 * AsyncWorker includes a feature MIN_TIME which ensures the time for a
 * callback or worker will take minimum. If the result is faster the worker will
 * go to sleep until its time is out. This prevents flashing dialogs.
 */
public abstract class AsyncCallback<T, V> extends AsyncWorker<T, V> {

    /**
     * A negative value means no minimum was given, so getMinimumTime falls back to the type-based
     * default of AsyncWorker.
     */
    private int minTime = -1;

    /**
     * <p>
     * Constructor for AsyncCallback.
     * </p>
     */
    public AsyncCallback() {
        this(-1);
    }

    /**
     * <p>
     * Constructor for AsyncCallback.
     * </p>
     *
     * @param minTime the minimum time in ms for this callback. e.g used for conditions
     *                if a progress should display
     */
    public AsyncCallback(int minTime) {
        // Zero is kept as an explicit value. The background thread then sleeps only when call()
        // finishes within the sleep window of 0 to 500 ms.
        this.minTime = minTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract T call() throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSuccess(T t) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFailure(Throwable caught) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinimumTime() {
        // Only negative values defer to the superclass, so 0 overrides the type-based default of
        // 200 or 500 ms.
        return minTime >= 0 ? minTime : super.getMinimumTime();
    }
}
