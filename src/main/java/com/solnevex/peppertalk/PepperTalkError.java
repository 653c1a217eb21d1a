package com.solnevex.peppertalk;

/**
 * Exception wrapping the cause of a failed PepperTalk operation.
 *
 */
public class PepperTalkError extends Exception {

    /**
     * getMessage returns the cause's toString, or null when the cause is null.
     */
    public PepperTalkError(Throwable throwable) {
        super(throwable);
    }
}
