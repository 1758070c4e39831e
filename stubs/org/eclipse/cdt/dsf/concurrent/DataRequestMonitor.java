/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * A RequestMonitor that carries the requested data.
 */
public class DataRequestMonitor<V> extends RequestMonitor {

	private V xData;

	public DataRequestMonitor(Executor xExecutor, RequestMonitor xParent) {
		super(xExecutor, xParent);
	}

	public synchronized void setData(V xData) {
		this.xData = xData;
	}

	public synchronized V getData() {
		return xData;
	}
}
