/*
 * Carries no data, so only the event's type tells subscribers anything.
 */
package com.solnevex.peppertalk.events;

public class DataChangedEvent {

    public DataChangedEvent() {
    }
}
