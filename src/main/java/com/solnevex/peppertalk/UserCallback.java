package com.solnevex.peppertalk;

/**
 * Callback to handle User events.
 */
public abstract class UserCallback extends TalkCallback<User> {

    /**
     * Called when an event is executed successfully.
     *
     * @param user User
     */
    @Override
    public abstract void onSuccess(User user);

    /**
     * Called when an operation failed to execute.
     *
     * @param error The error
     */
    @Override
    public abstract void onFail(PepperTalkError error);

}
