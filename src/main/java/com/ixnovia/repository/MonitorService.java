package com.ixnovia.repository;

/**
 * This interface controls the monitors in repositories.
 * 
 */
public interface MonitorService {

	/**
	 * Implementations start the monitor set up through setMonitorClass; the interface itself fixes
	 * no order between the two calls.
	 */
	void startMonitor();

	void stopMonitor();

	RepositoryMonitor getMonitor();

	boolean monitors();

	void setMonitorClass(Class monitor);

	Class getMonitorClass();

}
