/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;

/**
 * A request run on a DSF executor whose result is waited for with get(): execute() is given a
 * monitor, and get() blocks until that monitor is done, throwing ExecutionException on an error
 * status.
 */
public abstract class Query<V> implements Runnable, Future<V> {

	private final CountDownLatch xDone = new CountDownLatch(1);
	private DataRequestMonitor<V> xMonitor;

	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		xMonitor = new DataRequestMonitor<V>(Runnable::run, null) {
			@Override
			protected void handleCompleted() {
				xDone.countDown();
			}
		};
		execute(xMonitor);
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		xDone.await();
		return prvResult();
	}

	@Override
	public V get(long lTimeout, TimeUnit xUnit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!xDone.await(lTimeout, xUnit)) {
			throw new TimeoutException();
		}
		return prvResult();
	}

	private V prvResult() throws ExecutionException {
		if (!xMonitor.isSuccess()) {
			throw new ExecutionException(new CoreException(xMonitor.getStatus()));
		}
		return xMonitor.getData();
	}

	/**
	 * Nothing is ever cancelled here and false is always returned; real DSF Query can be
	 * cancelled.
	 */
	@Override
	public boolean cancel(boolean bMayInterrupt) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return xDone.getCount() == 0;
	}
}
