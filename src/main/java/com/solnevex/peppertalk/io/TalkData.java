/*
 * Concrete TalkData that passes its Context to AbstractTalkData unchanged.
 */
package com.solnevex.peppertalk.io;

import android.content.Context;

public class TalkData extends AbstractTalkData {

    public TalkData(Context ctx) {
        super(ctx);
    }
}
