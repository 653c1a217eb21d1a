/*
 * Carries only a user id, fixed at construction and read through getUserId.
 */
package com.solnevex.peppertalk.events;

public class UserChangedEvent {

    String userId;

    public UserChangedEvent(String userId){
        this.userId=userId;
    }

    public String getUserId(){
        return userId;
    }
}
