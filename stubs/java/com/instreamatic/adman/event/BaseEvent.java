// Stand-in for the ad SDK's dispatchable event: names its key and calls one listener.
package com.instreamatic.adman.event;

public interface BaseEvent<L> {
    EventType<L> getEventType();
    void callListener(L listener);
}
