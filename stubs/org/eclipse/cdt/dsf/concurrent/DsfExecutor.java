/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The single thread on which a session's services, queries and events run.
 */
public interface DsfExecutor extends ScheduledExecutorService {

	boolean isInExecutorThread();
}
