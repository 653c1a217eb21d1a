/*
 * Provides GroupCallback and UserCallback subclasses that only store what they are given, so tests
 * can poll done() from the test thread while the library answers on another thread.
 */
package com.solnevex.peppertalk;

/**
 * Group and user callbacks that record what they are told, for the participant tests.
 */
final class ParticipantCallbacks {

    private ParticipantCallbacks() {
    }

    static class GroupResult extends GroupCallback {
        /**
         * volatile because the library writes these fields on its own thread while the test thread
         * reads them through done().
         */
        volatile Group group;
        volatile PepperTalkError error;

        @Override
        public void onSuccess(Group group) {
            this.group = group;
        }

        @Override
        public void onFail(PepperTalkError error) {
            this.error = error;
        }

        boolean done() {
            // onSuccess with a null group leaves done() false; only a non-null result or an error
            // ends the wait.
            return group != null || error != null;
        }
    }

    static class UserResult extends UserCallback {
        volatile User user;
        volatile PepperTalkError error;

        @Override
        public void onSuccess(User user) {
            this.user = user;
        }

        @Override
        public void onFail(PepperTalkError error) {
            this.error = error;
        }

        boolean done() {
            return user != null || error != null;
        }
    }
}
