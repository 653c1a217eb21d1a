/*
 * On each broadcast it receives, reads the current connectivity from IOUtils, maps it to the
 * matching NETWORK_STATE and posts a NetworkStateEvent on the shared event bus. Subscribers
 * therefore get a state for every broadcast, even when the state has not changed since the last
 * one.
 */
package com.solnevex.peppertalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.NetworkStateEvent;
import com.solnevex.peppertalk.io.IOUtils;

/**
 * Network change receiver is used to detect network changes and
 * post a NetworkStateEvent on the event bus
 * after it changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        IOUtils.NETWORK_STATE networkState;

        switch (IOUtils.getConnectivityStatus(context)) {
            case TYPE_WIFI:
                networkState = IOUtils.NETWORK_STATE.TYPE_WIFI;
                break;
            case TYPE_MOBILE:
                networkState = IOUtils.NETWORK_STATE.TYPE_MOBILE;
                break;
            case TYPE_NOT_CONNECTED:
                networkState = IOUtils.NETWORK_STATE.TYPE_NOT_CONNECTED;
                break;
            // Any status outside the three cases is reported as not connected, so the event always
            // has a state.
            default:
                networkState = IOUtils.NETWORK_STATE.TYPE_NOT_CONNECTED;
                break;
        }

        // Posts a new event object on every receive.
        BusProvider.getEventBus().post(new NetworkStateEvent(networkState));
    }
}
