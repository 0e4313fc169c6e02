/*
 * Times one call in milliseconds and sorts it into a category 0 to 4 from its direction, duration
 * and whether it was answered or disconnected.
 */
package me.freecall.callindia.ads;

public class CallTimer {
    protected long startTime;
    protected long endTime;
    protected boolean answered;
    protected boolean disconnected;
    /**
     * Fixed at construction; reset leaves it unchanged.
     */
    protected boolean incoming;

    public CallTimer(boolean incoming) {
        reset();
        this.incoming = incoming;
    }

    public void reset() {
        startTime = 0;
        endTime = 0;
        answered = false;
        disconnected = false;
    }

    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markAnswered() {
        answered = true;
    }

    public void markStop() {
        endTime = System.currentTimeMillis();
    }

    public void markDisconnected() {
        disconnected = true;
    }

    public int getDuration() {
        // A timer never started reports 0; one still running reports the time elapsed until now.
        if (startTime == 0) {
            return 0;
        }

        if (endTime == 0) {
            return (int)(System.currentTimeMillis() - startTime);
        }

        return (int)(endTime - startTime);
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Answered outgoing and disconnected incoming calls get 3 (up to 20 s) or 4; other calls get 0
     * (up to 10 s), 1 (up to 20 s) or 2. E.g. an answered outgoing 15 s call gives 3, and an
     * incoming 25 s call not disconnected gives 2.
     */
    public int getCategory() {
        int d = getDuration();

        if (incoming) {
            if (disconnected) {
                if (d <= 20000) {
                    return 3;
                } else {
                    return 4;
                }
            }

            if (d <= 10000) {
                return 0;
            } else if (d <= 20000) {
                return 1;
            } else {
                return 2;
            }
        }   //outgoing

        if (answered) {
            if (d <= 20000) {
                return 3;
            } else {
                return 4;
            }
        }

        if (d <= 10000) {
            return 0;
        } else if (d <= 20000) {
            return 1;
        } else {
            return 2;
        }
    }
}
