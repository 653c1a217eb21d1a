/*
 * Test-only holder for callback doubles; Recording keeps the last result or error so a test can
 * poll them after asynchronous work finishes.
 */
package com.solnevex.peppertalk;

/**
 * Callbacks that record what they are told, for tests in any package.
 */
public final class TalkCallbacks {

    private TalkCallbacks() {
    }

    public static class Recording<T> extends TalkCallback<T> {
        /**
         * Volatile so a test thread polling with waitFor sees values written on the callback's
         * thread; succeeded exists because a Void result stays null even on success.
         */
        public volatile T result;
        public volatile PepperTalkError error;
        public volatile boolean succeeded;

        @Override
        public void onSuccess(T object) {
            result = object;
            succeeded = true;
        }

        @Override
        public void onFail(PepperTalkError error) {
            this.error = error;
        }
    }
}
