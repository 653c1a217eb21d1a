/*
 * Pairs a TalkPayload with a typing flag; the field's false initializer is always overwritten by
 * the constructor argument.
 */
package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.io.model.TalkPayload;

public class TypingEvent {
    TalkPayload payload;
    boolean isTyping=false;

    public TypingEvent(TalkPayload payload,boolean status){
        this.payload=payload;
        this.isTyping=status;
    }

    public TalkPayload getPayload(){
       return payload;
    }

    public boolean isTyping(){
        return this.isTyping;
    }
}
