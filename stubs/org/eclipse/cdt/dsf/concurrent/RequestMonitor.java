/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion callback of an asynchronous request: done() runs handleCompleted() on the executor,
 * which hands success or the error status on to the parent monitor.
 */
public class RequestMonitor {

	private final Executor xExecutor;
	private final RequestMonitor xParent;
	private IStatus xStatus = Status.OK_STATUS;

	public RequestMonitor(Executor xExecutor, RequestMonitor xParent) {
		this.xExecutor = xExecutor;
		this.xParent = xParent;
	}

	public synchronized void setStatus(IStatus xStatus) {
		this.xStatus = xStatus;
	}

	public synchronized IStatus getStatus() {
		return xStatus;
	}

	public boolean isSuccess() {
		return getStatus().isOK();
	}

	/**
	 * A second done() completes again here; real DSF completes a monitor only once.
	 */
	public void done() {
		xExecutor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	protected void handleSuccess() {
		if (xParent != null) {
			xParent.done();
		}
	}

	protected void handleFailure() {
		if (xParent != null) {
			xParent.setStatus(getStatus());
			xParent.done();
		}
	}
}
