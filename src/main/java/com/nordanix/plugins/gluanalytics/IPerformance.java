/*
 * Lifecycle and sampling calls for performance measurement. IAnalytics declares the same sample
 * and read methods, and internal_SetAnalytics gives an implementation the IAnalytics it works
 * with.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/** Performance sampling; type is a bit mask (1 startup time, 2 memory, 4 frame rate), action 0 pause, 1 resume, 2 reset. */
public interface IPerformance {
    void destroy();

    void onPause();

    void onResume();

    void perfSampleStart(String placement, int type, Map<String, ?> userData);

    void perfSampleEnd(String placement, Map<String, ?> userData);

    boolean perfSampleAction(String placement, int action);

    PerfMeasure perfGetValues();

    void internal_SetAnalytics(IAnalytics analytics);

    void internal_LogLaunchOverhead();
}
