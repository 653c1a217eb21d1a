/*
 * Reports the outcome of a request identified by uuid as a success flag plus an optional
 * PepperTalkError. Three nested subclasses add a payload, a JSONObject, a Group or a User, and
 * each passes null as the error to the base constructor. Because the shared bus is built with
 * event inheritance, a subscriber for ResponseEvent also receives every one of these subclasses.
 */
package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.Group;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.User;

import org.json.JSONObject;

public class ResponseEvent {


    private String uuid;
    boolean isSuccess;
    PepperTalkError error;


    public ResponseEvent(String uuid,boolean success,PepperTalkError error){
        this.uuid=uuid;
        this.isSuccess=success;
        this.error=error;
    }

    public String getUuid(){
        return this.uuid;
    }

    public boolean isSuccess(){
        return isSuccess;
    }

    public PepperTalkError getError() {
        return error;
    }

    /**
     * error is the only field that can change; the subclasses take no error argument, so this
     * setter is the only way to give one of them an error.
     */
    public void setError(PepperTalkError error) {
        this.error = error;
    }

    public static class TalkJsonEvent extends ResponseEvent {
        JSONObject object;

        public TalkJsonEvent(String uuid, JSONObject object,boolean isSuccess){
            super(uuid, isSuccess, null);
            this.object=object;
        }

        public JSONObject getObject(){
            return object;
        }
    }

    public static class TalkGroupEvent extends ResponseEvent{
        private Group group;

        public TalkGroupEvent(String uuid, Group group,boolean isSuccess){
            super(uuid, isSuccess, null);
            this.group=group;
        }

        public Group getGroup(){
            return group;
        }

    }

    public static class TalkUserEvent extends ResponseEvent{
        private User user;

        public TalkUserEvent(String uuid, User user,boolean isSuccess){
            super(uuid, isSuccess, null);
            this.user=user;
        }

        public User getUser(){
            return user;
        }

    }


}
