/*
 * Reports change animations as unsupported: the getter always returns false, while the setter only
 * hands its value to the parent.
 */
package com.solnevex.peppertalk.ui.views;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animator class for chatrecycleadapter
 */
public class ChatRecycleItemAnimator extends DefaultItemAnimator {

    @Override
    // e.g. change colour etc
    public boolean getSupportsChangeAnimations() {
        return false;
    }

    @Override
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        // The value stored here is never read by the overridden getter above.
        super.setSupportsChangeAnimations(supportsChangeAnimations);
    }

}
