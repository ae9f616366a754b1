// Stand-in for the ad SDK's voice module.
package com.instreamatic.adman.voice;

import android.content.Context;

import com.instreamatic.adman.module.IAdmanModule;

public class AdmanVoice implements IAdmanModule {
    public AdmanVoice(Context context) {
    }

    public String getId() { return "voice"; }
}
