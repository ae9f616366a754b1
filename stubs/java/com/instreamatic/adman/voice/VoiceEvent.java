// Stand-in for the ad SDK's voice recognition event.
package com.instreamatic.adman.voice;

import com.instreamatic.adman.event.BaseEvent;
import com.instreamatic.adman.event.EventType;

public class VoiceEvent implements BaseEvent<VoiceEvent.Listener> {
    public static final EventType<Listener> TYPE = new EventType<>();

    public enum Type { UPDATE, RESPONSE, ERROR }

    public interface Listener {
        void onVoiceEvent(VoiceEvent event);
    }

    public static class Response {
        public String action;
    }

    private final Type type;
    private final String transcript;
    private final Response response;

    public VoiceEvent(Type type, String transcript, Response response) {
        this.type = type;
        this.transcript = transcript;
        this.response = response;
    }

    public Type getType() { return type; }

    public String getTranscript() { return transcript; }

    public Response getResponse() { return response; }

    public EventType<Listener> getEventType() { return TYPE; }

    public void callListener(Listener listener) { listener.onVoiceEvent(this); }
}
