/*
 * Bundles four strings, a uuid, client id, client secret and user id, passed once to the
 * constructor and only read afterwards.
 */
package com.solnevex.peppertalk.events;

public class LogoutEvent {


    String uuid,clientId,clientSecret,userId;

    /**
     * All four parameters are Strings, so a swapped pair compiles without complaint; callers must
     * keep the order uuid, clientId, clientSecret, userId.
     */
    public LogoutEvent(String uuid,String clientId,String clientSecret,String userId){
        this.uuid=uuid;
        this.clientId=clientId;
        this.clientSecret=clientSecret;
        this.userId=userId;

    }

    public String getUuid(){
        return this.uuid;
    }

    public String getClientId(){
        return this.clientId;
    }
    public String getClientSecret(){
        return this.clientSecret;
    }
    public String getUserId(){
        return this.userId;
    }

}
