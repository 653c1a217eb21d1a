/*
 * Holds one boolean status set in the constructor; with no setter, it never changes afterwards.
 */
package com.solnevex.peppertalk.events;

public class ApplicationStatusEvent {
private boolean status;

    public ApplicationStatusEvent(boolean status){
        this.status=status;
    }

    public boolean getStatus(){
        return this.status;
    }

}
