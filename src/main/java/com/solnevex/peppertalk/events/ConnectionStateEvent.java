/*
 * Holds one int state fixed at construction; no values are defined here.
 */
package com.solnevex.peppertalk.events;

public class ConnectionStateEvent {
    int state;

    public ConnectionStateEvent(int state){
        this.state=state;
    }

    public int getState(){
        return this.state;
    }
}
