package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/** @ingroup GluAnalytics */
public class GluPerformanceDummy implements IPerformance {
	/**
	 * Every call does nothing; perfSampleAction always returns true and perfGetValues returns a
	 * fresh PerfMeasure.
	 */
	public void destroy() {}
	public void onPause() {}
	public void onResume() {}

	public void perfSampleStart(String placement, int type, Map<String, ?> userData) {}
	public void perfSampleEnd(String placement, Map<String, ?> userData) {}
	public boolean perfSampleAction(String placement, int action) { return true; }
	public PerfMeasure perfGetValues() { return new PerfMeasure(); }

	public void internal_SetAnalytics(IAnalytics analytics) { }
	public void internal_LogLaunchOverhead()                { }
}
