/*
 * Pairs a user id with a gcm id, both fixed at construction and only read afterwards.
 */
package com.solnevex.peppertalk.events;

public class GcmRegisterEvent {
    String gcmId;
    String userId;

    /**
     * The user id comes first here, the reverse of the field order, and both are Strings, so
     * swapped arguments still compile.
     */
    public GcmRegisterEvent(String userId,String gcmId){
        this.userId=userId;
        this.gcmId=gcmId;
    }

    public String getUserId(){
        return userId;
    }

    public String getGcmId(){
        return gcmId;
    }

}
