// Stand-in for the ad SDK's ad lifecycle event.
package com.instreamatic.adman.event;

public class AdmanEvent implements BaseEvent<AdmanEvent.Listener> {
    public static final EventType<Listener> TYPE = new EventType<>();

    public enum Type { READY, NONE, FAILED, STARTED, COMPLETED, SKIPPED }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    private final Type type;

    public AdmanEvent(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }

    public EventType<Listener> getEventType() { return TYPE; }

    public void callListener(Listener listener) { listener.onAdmanEvent(this); }
}
