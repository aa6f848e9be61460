/*
 * Builds Future objects that are already resolved, either successful or failed, plus a
 * SettableFuture that a producer completes once and a consumer polls without blocking. The
 * resolved futures are done from creation, cannot be cancelled and never wait; the failed one
 * wraps its Throwable in an ExecutionException on each get. SettableFuture moves only once from
 * its initial state to completed, failed or cancelled. Whichever of set, setException or cancel
 * runs first wins, and later calls return false. Its state writes are synchronized and its reads
 * rely on volatile fields.
 */
package csdk.gluads.util;

import androidx.annotation.NonNull;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {

    @NonNull public static <V> Future<V> failed(Throwable failure) {
        return new FailedFuture<>(failure);
    }

    @NonNull public static <V> SettableFuture<V> settable() {
        return new SettableFuture<>();
    }

    @NonNull public static <V> Future<V> successful(V value) {
        return new SuccessfulFuture<>(value);
    }

    private static class SuccessfulFuture<V> implements Future<V> {

        /**
         * Returned by both get overloads.
         */
        public final V value;

        private SuccessfulFuture(V value) {
            this.value = value;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is ignored because the value is already present.
            return get();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

    }

    private static class FailedFuture<V> implements Future<V> {

        /**
         * Stored once and wrapped as the cause of each ExecutionException thrown by get.
         */
        public final Throwable failure;

        public FailedFuture(Throwable failure) {
            this.failure = failure;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            // A new ExecutionException is created on each call, always carrying the same cause.
            throw new ExecutionException(failure);
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return get();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

    }

    /**
     * Non-blocking future: only get(0, unit) is supported and it never waits.
     */
    public static class SettableFuture<V> implements Future<V> {

        /**
         * The three non-zero codes are terminal; only the initial state counts as not done.
         */
        private static final int DONE_RES_CANCELLED = 3;
        private static final int DONE_RES_COMPLETED = 1;
        private static final int DONE_RES_FAILED = 2;
        private static final int DONE_RES_INITIAL = 0;

        /**
         * Volatile so that unsynchronized readers such as isDone and get see state written under
         * the lock.
         */
        private volatile int doneRes;
        // holds the value when completed, the Throwable when failed
        private volatile Object result;

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling after completion fails and leaves the result untouched;
            // mayInterruptIfRunning has no effect because no task runs here.
            if (isDone()) {
                return false;
            }
            doneRes = DONE_RES_CANCELLED;
            return true;
        }

        @Override
        public V get() {
            throw new UnsupportedOperationException("Blocking get is not supported.");
        }

        @SuppressWarnings("unchecked")
        @Override
        public V get(long timeout, TimeUnit unit) throws ExecutionException, TimeoutException {
            // Any positive timeout is refused; a zero or negative timeout is a non-blocking poll.
            if (timeout > 0L) {
                throw new UnsupportedOperationException("Blocking get() is not supported.");
            }
            if (!isDone()) {
                // Not finished yet: the caller gets TimeoutException at once and is expected to
                // poll again later.
                throw new TimeoutException();
            }
            if (doneRes == DONE_RES_CANCELLED) {
                throw new CancellationException();
            }
            if (doneRes == DONE_RES_FAILED) {
                throw new ExecutionException((Throwable) result);
            }
            return (V) result;
        }

        @Override
        public boolean isCancelled() {
            return doneRes == DONE_RES_CANCELLED;
        }

        @Override
        public boolean isDone() {
            return doneRes != DONE_RES_INITIAL;
        }

        public synchronized boolean set(V result) {
            if (isDone()) {
                return false;
            }
            // The result is written before the volatile state, so a reader that sees a done state
            // through isDone also sees this result.
            this.result = result;
            doneRes = DONE_RES_COMPLETED;
            return true;
        }

        public synchronized boolean setException(Throwable result) {
            if (isDone()) {
                return false;
            }
            // Same order as in set: the Throwable is stored before the state that marks the future
            // as failed.
            this.result = result;
            doneRes = DONE_RES_FAILED;
            return true;
        }

    }

}
