/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A DsfExecutor with one daemon thread.
 */
public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	private volatile Thread xThread;

	public DefaultDsfExecutor(String sName) {
		super(1);
		setThreadFactory(xRunnable -> {
			xThread = new Thread(xRunnable, sName);
			xThread.setDaemon(true);
			return xThread;
		});
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == xThread;
	}
}
