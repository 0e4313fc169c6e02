package me.freecall.callindia.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * drives a scroll animation: ticks on the main looper about every 16 ms, the tick being the
 * milliseconds elapsed since start()
 */
public class ColumnScroller implements Runnable {

    public interface ScrollerListener {
        public void onTick(int tick);
    }

    protected static final int FRAME_MS = 16;

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected ScrollerListener listener;
    protected long startTime = 0;
    protected boolean running = false;

    public void setListener(ScrollerListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(this);
        startTime = SystemClock.uptimeMillis();
        running = true;
        handler.postDelayed(this, FRAME_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running)
            return;

        if (listener != null)
            listener.onTick((int)(SystemClock.uptimeMillis() - startTime));

        // the listener may have stopped the scroller on this tick
        if (running)
            handler.postDelayed(this, FRAME_MS);
    }
}
