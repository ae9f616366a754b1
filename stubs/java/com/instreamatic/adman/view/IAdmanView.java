// Stand-in for the ad SDK's ad view module interface.
package com.instreamatic.adman.view;

import com.instreamatic.adman.module.IAdmanModule;

public interface IAdmanView extends IAdmanModule {
    void rebuild();
}
