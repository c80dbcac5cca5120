package com.nortetix.shared;

import java.util.logging.Logger;

/**
 * Logs how long each step of a longer task took: the constructor starts the first step,
 * markTime ends the current step and starts the next, stop ends the last one.
 */
public class DebugTimer {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final long startTime = System.currentTimeMillis();
    private long stepStartTime = startTime;
    private String step;

    public DebugTimer(String firstStep) {
        this.step = firstStep;
    }

    public void markTime(String nextStep) {
        long now = System.currentTimeMillis();
        log.info(step + ": " + (now - stepStartTime) + " ms");
        step = nextStep;
        stepStartTime = now;
    }

    public void stop() {
        markTime(null);
        log.info("Total: " + (stepStartTime - startTime) + " ms");
    }
}
