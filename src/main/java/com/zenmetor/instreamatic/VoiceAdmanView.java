package com.zenmetor.instreamatic;

import android.app.Activity;

import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.zenmetor.utils.Output;

/**
 * The Instreamatic ad view module bound by GatewayActivity; it keeps the default look and logs
 * when it is created and rebuilt.
 */
public class VoiceAdmanView extends DefaultAdmanView {

    private static final String TAG = "SURFER: " + VoiceAdmanView.class.getSimpleName();

    public VoiceAdmanView(Activity activity) {
        super(activity);
        Output.OutputToConsole(TAG, "VoiceAdmanView created", 0, null);
    }

    /**
     * Called by GatewayActivity on rotation.
     */
    @Override
    public void rebuild() {
        // This is logged before the default rebuild runs, so the line appears even when the
        // rebuild fails.
        Output.OutputToConsole(TAG, "rebuild", 0, null);
        super.rebuild();
    }
}
