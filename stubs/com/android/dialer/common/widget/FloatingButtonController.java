// Stand-in for the dialer's floating action button controller (com.android.dialer.common.widget;
// not on Maven Central): shows, hides, scales and aligns the floating dial button.
package com.android.dialer.common.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

public class FloatingButtonController {
    public static final int ALIGN_MIDDLE = 0;
    public static final int ALIGN_END = 2;

    private static final int DURATION = 200;

    private final View container;

    public FloatingButtonController(Activity activity, View container, ImageButton button) {
        this.container = container;
    }

    public void setVisible(boolean visible) {
        container.animate().cancel();
        container.setScaleX(1.0f);
        container.setScaleY(1.0f);
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Grows the button into view after delayMs. */
    public void scaleIn(int delayMs) {
        container.animate().cancel();
        container.setVisibility(View.VISIBLE);
        container.setScaleX(0.0f);
        container.setScaleY(0.0f);
        container.animate().scaleX(1.0f).scaleY(1.0f).setStartDelay(delayMs).setDuration(DURATION).start();
    }

    /** Shrinks the button out of view, then hides it. */
    public void scaleOut() {
        container.animate().cancel();
        container.animate().scaleX(0.0f).scaleY(0.0f).setStartDelay(0).setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        container.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * ALIGN_END keeps the button where the layout puts it; ALIGN_MIDDLE moves it to the middle of
     * its parent.
     */
    public void align(int align, boolean animate) {
        float x = 0.0f;
        View parent = (View) container.getParent();
        if (align == ALIGN_MIDDLE && parent != null) {
            x = parent.getWidth() / 2.0f - (container.getLeft() + container.getWidth() / 2.0f);
        }
        if (animate) {
            container.animate().translationX(x).setDuration(DURATION).start();
        } else {
            container.setTranslationX(x);
        }
    }
}
