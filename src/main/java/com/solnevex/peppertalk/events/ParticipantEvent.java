package com.solnevex.peppertalk.events;

import com.solnevex.peppertalk.Participant;

public class ParticipantEvent {

    /**
     * A participant's info. uuid is the info request that this answers, or null when nothing
     * asked for it (an Updated event).
     */
    public static class Found{
        Participant participant;
        String uuid;

        public Found(Participant part){
            participant=part;
        }

        public Found(Participant part, String uuid){
            participant=part;
            this.uuid=uuid;
        }

        public Participant getParticipant(){
            return participant;
        }

        public String getUuid(){
            return uuid;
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
     * No participant was found for the info request with this uuid (null if unknown).
     */
    public static class NotFound{
        String uuid;

        public NotFound(String uuid){
            this.uuid=uuid;
        }

        public String getUuid(){
            return uuid;
        }
    }

}
