// Stand-in for the ad SDK's event dispatcher.
package com.instreamatic.adman.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDispatcher {
    private final Map<EventType<?>, List<Object>> listeners = new HashMap<>();

    public <L> void addListener(EventType<L> type, L listener) {
        List<Object> list = listeners.get(type);
        if (list == null) listeners.put(type, list = new ArrayList<>());
        list.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <L> void dispatch(BaseEvent<L> event) {
        List<Object> list = listeners.get(event.getEventType());
        if (list != null) for (Object l : new ArrayList<>(list)) event.callListener((L) l);
    }
}
