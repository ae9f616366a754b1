// Stand-in for the ad SDK's default ad view module; shows nothing.
package com.instreamatic.adman.view.generic;

import android.app.Activity;

import com.instreamatic.adman.view.IAdmanView;

public class DefaultAdmanView implements IAdmanView {
    public DefaultAdmanView(Activity activity) {
    }

    public String getId() { return "view"; }

    public void rebuild() {
    }
}
