/*
 * Wraps one IOUtils.NETWORK_STATE value, set at construction and exposed read-only through
 * getStatus.
 */
package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.io.IOUtils;

public class NetworkStateEvent {
    IOUtils.NETWORK_STATE status;

    public NetworkStateEvent(IOUtils.NETWORK_STATE status){
        this.status=status;
    }

    public IOUtils.NETWORK_STATE getStatus(){
        return this.status;
    }
}
