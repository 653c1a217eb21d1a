/*
 * Answers a UserChangedEvent by creating its data helper again; everything else comes from
 * AbstractTalkProvider.
 */
package com.solnevex.peppertalk.io;

import com.solnevex.peppertalk.events.UserChangedEvent;

/**
 * The content provider declared in the manifest. It keeps one database per user and switches to
 * the new user's database when the current user changes.
 */
public class TalkProvider extends AbstractTalkProvider {

    public void onEvent(UserChangedEvent event) {
        createDataHelper();
    }
}
