package com.belnovik.ssavp.sclib.scansession;

/**
 * Performs measuring execution time of some process.
 */
public class StopWatch {
    /**
     * -1 means not running. Duration adds up over start/stop pairs, e.g. 200 ms and then 300 ms
     * give 500. Only reset clears it.
     */
    private long startTime = -1;
    private long duration = 0;

    /**
     * Resets the measured time, making tick available to start again.
     */
    public void reset() {
        startTime = -1;
        duration = 0;
    }

    /**
     * Starts measuring time if it is not started
     * already, otherwise makes no operation.
     */
    public void start() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops counting time.
     */
    public void stop() {
        if (startTime != -1) {
            duration += (System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    /**
     * Returns measured intermediate value of time.
     *
     * @return measured intermediate value of time in milliseconds
     */
    public long time() {
        // While running, the open interval is added without stopping the watch.
        if (startTime != -1) {
            return duration + (System.currentTimeMillis() - startTime);
        }
        return duration;
    }
}
