/*
 * Mutable value holder returned by perfGetValues, with frame rates, memory readings and a time,
 * all as public doubles.
 */
package com.nordanix.plugins.gluanalytics;

/** The current performance values; -1 marks a value that is not measured. */
public class PerfMeasure {
    public double averageFPS;
    public double lastFPS;
    public double minFPS;
    public double maxFPS;
    public double startMem;
    public double maxMem;
    public double currentMem;
    public double time;
}
