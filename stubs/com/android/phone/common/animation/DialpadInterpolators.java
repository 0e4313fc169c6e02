// Stand-in for the dialer's animation helpers (com.android.phone.common.animation; not on Maven
// Central): the interpolators of the dialpad's slide in and slide out.
package com.android.phone.common.animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class DialpadInterpolators {
    /** Decelerates into place. */
    public static final Interpolator SLIDE_IN = new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f);

    /** Accelerates out of view. */
    public static final Interpolator SLIDE_OUT = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);
}
