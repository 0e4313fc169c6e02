// Stand-in for the dialer's animation helpers (com.android.phone.common.animation; not on Maven
// Central): an AnimationListener whose methods do nothing, for overriding only the ones needed.
package com.android.phone.common.animation;

import android.view.animation.Animation;

public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
