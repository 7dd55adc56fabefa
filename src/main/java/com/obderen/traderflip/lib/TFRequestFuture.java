/*
 * Lets a background thread block on a Volley request. The same object is passed as both the
 * success and the error listener. Each callback stores its value, marks the future done and wakes
 * waiters while holding the object's lock. get waits on that lock until done, then throws
 * ExecutionException for an error or InterruptedException after cancel, and otherwise returns the
 * result. The stored error stays readable through getNetworkResponse afterwards.
 */
package com.obderen.traderflip.lib;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that is handed to a request as both its listener and its error listener, so a
 * background thread can wait for the answer. An error's network response stays readable after
 * get() has thrown.
 */
public class TFRequestFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {
    /**
     * Set by either callback or by cancel, and read only under the object's lock.
     */
    private boolean mDone = false;
    private boolean mCancelled = false;
    private T mResult;
    private VolleyError mError;

    public static <E> TFRequestFuture<E> newFuture() {
        return new TFRequestFuture<>();
    }

    private TFRequestFuture() {
    }

    public NetworkResponse getNetworkResponse() {
        return mError != null ? mError.networkResponse : null;
    }

    @Override
    public synchronized void onResponse(T response) {
        mResult = response;
        mDone = true;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        mError = error;
        mDone = true;
        notifyAll();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Once an answer has been stored, cancel changes nothing and reports false.
        if (mDone) {
            return false;
        }
        mCancelled = true;
        mDone = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            // A timeout of 0 means no limit, so the TimeoutException below cannot be thrown.
            return get(0, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the answer came or the time is up; a timeout of 0 waits without limit.
     */
    @Override
    public synchronized T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        // The loop checks mDone again after every wake-up, because wait can return early.
        while (!mDone) {
            if (timeout == 0) {
                wait();
            } else {
                // With a 5000 ms timeout and a wake-up at 3000 ms, left is 2000 and the thread
                // waits again.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                wait(left);
            }
        }
        // An error is checked before cancellation, so a stored error is reported even on a
        // cancelled future.
        if (mError != null) {
            throw new ExecutionException(mError);
        }
        if (mCancelled) {
            throw new InterruptedException("cancelled");
        }
        return mResult;
    }
}
