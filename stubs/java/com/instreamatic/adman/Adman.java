// Stand-in for the ad SDK's ad manager: answers with canned events instead of real ads.
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.event.EventDispatcher;
import com.instreamatic.adman.module.IAdmanModule;

import java.util.HashMap;
import java.util.Map;

public class Adman implements IAdman {
    private final Map<String, IAdmanModule> modules = new HashMap<>();
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Adman(Context context, AdmanRequest request) {
    }

    public void bindModule(IAdmanModule module) { modules.put(module.getId(), module); }

    public IAdmanModule getModule(String id) { return modules.get(id); }

    public EventDispatcher getDispatcher() { return dispatcher; }

    // Answers READY, or the event named by the system property adman.answer (FAILED, NONE, SKIPPED).
    public void preload() {
        post(AdmanEvent.Type.valueOf(System.getProperty("adman.answer", "READY")));
    }

    public void sendCanShow() {
    }

    public void play() {
        post(AdmanEvent.Type.STARTED);
        post(AdmanEvent.Type.COMPLETED);
    }

    private void post(final AdmanEvent.Type type) {
        handler.post(() -> dispatcher.dispatch(new AdmanEvent(type)));
    }
}
