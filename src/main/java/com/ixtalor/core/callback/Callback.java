package com.ixtalor.core.callback;

/**
 * Marker for every callback type; the nested types are the callbacks the framework calls.
 */
public interface Callback {

    /**
     * A one-shot result.
     */
    interface Callable<T> {
        void call(T result);
    }

    /**
     * The life of a request: exactly one of onSuccess, onError or onCancelled, then onFinished.
     */
    interface CommonCallback<T> extends Callback {
        void onSuccess(T result);

        /**
         * isOnCallback is true when onSuccess itself threw, false when the request or prepare
         * failed.
         */
        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    /**
     * Turns the raw result into T before onSuccess; prepare runs off the main thread.
     */
    interface PrepareCallback<P, T> extends CommonCallback<T> {
        /**
         * An exception thrown here reaches onError with isOnCallback false.
         */
        T prepare(P raw) throws Throwable;
    }

    /**
     * Unchecked, so it needs no throws clause on the way to onCancelled.
     */
    class CancelledException extends RuntimeException {
        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
