// Stand-in for the ad SDK's main interface.
package com.instreamatic.adman;

import com.instreamatic.adman.event.EventDispatcher;
import com.instreamatic.adman.module.IAdmanModule;

public interface IAdman {
    void bindModule(IAdmanModule module);
    IAdmanModule getModule(String id);
    EventDispatcher getDispatcher();
    void preload();
    void sendCanShow();
    void play();
}
