package com.solnevex.peppertalk;

/**
 * Callback to handle Group events.
 */
public abstract class GroupCallback extends TalkCallback<Group>{

    /**
     * Called when an event is executed successfully.
     *
     * @param group Group
     */
    @Override
    public abstract void onSuccess(Group group);

    /**
     * Called when an operation failed to execute.
     *
     * @param error The error
     */
    @Override
    public abstract void onFail(PepperTalkError error);

}
