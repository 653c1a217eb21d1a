/*
 * Exposes one process-wide EventBus, built once when the class loads.
 */
package com.solnevex.peppertalk.events;

import de.greenrobot.event.EventBus;

public class BusProvider {

    /**
     * eventInheritance sends subclass events to supertype subscribers too, so a
     * ParticipantEvent.Found handler also gets Updated; throwSubscriberException makes a handler's
     * exception reach the poster as an EventBusException.
     */
    private static final EventBus BUS = EventBus.builder()
            .logNoSubscriberMessages(true)
            .logSubscriberExceptions(true)
            .throwSubscriberException(true)
            .eventInheritance(true)
            .build();

    public static EventBus getEventBus() {
        return BUS;
    }
}
