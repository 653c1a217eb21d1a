package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.Participant;

public class ParticipantEvent {

    public static class Found{
        Participant participant;

        public Found(Participant part){
            participant=part;
        }

        public Participant getParticipant(){
            return participant;
        }

    }

    /**
     * Because the bus delivers by superclass, subscribers to Found also receive every Updated
     * event.
     */
    public static class Updated extends Found{

        public Updated(Participant part){
            super(part);
        }

    }

    /**
     * Has no fields; the type alone marks that no participant was found.
     */
    public static class NotFound{}

}
