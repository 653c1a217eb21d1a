/*
 * Carries connection parameters: an Android Context, client id, client secret, user id and an sso
 * flag, all fixed by the constructor. The connect flag and the ConnectionListener are not
 * constructor arguments; they start as false and null and are filled in later through their
 * setters.
 */
package com.solnevex.peppertalk.events;

import android.content.Context;

import com.solnevex.peppertalk.PepperTalk;

public class TalkConnectionEvent {

    private Context context;
    String clientId,clientSecret,userId;
    boolean connect;
    boolean ssoToken;

    PepperTalk.ConnectionListener listener;

    public TalkConnectionEvent(Context context,String clientId, String clientSecret, String userId,boolean isSso) {
        this.context=context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.userId = userId;
        this.ssoToken=isSso;
    }

    public boolean isSsoToken(){
        return this.ssoToken;
    }

    /**
     * Until this is called connect stays false, so a handler reading isConnect before it is set
     * sees false.
     */
    public void setConnect(boolean connect){
        this.connect=connect;
    }

    public boolean isConnect(){
        return this.connect;
    }

    /**
     * listener stays null unless this is called, so code calling getListener has to handle null.
     */
    public void setConnectionListener(PepperTalk.ConnectionListener listener){
        this.listener=listener;
    }

    public PepperTalk.ConnectionListener getListener() {
        return listener;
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

    public Context getContext(){
        return context;
    }
}
