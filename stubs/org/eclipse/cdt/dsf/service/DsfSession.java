/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.osgi.framework.Filter;

/**
 * A debug session: its id, owner id, executor, services and service event listeners.
 */
public class DsfSession {

	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	private static final AtomicInteger xNextId = new AtomicInteger();
	private static final Map<String, DsfSession> xSessions = new ConcurrentHashMap<>();
	private static final List<SessionStartedListener> xStartedListeners = new CopyOnWriteArrayList<>();

	private final String sId;
	private final String sOwnerId;
	private final DsfExecutor xExecutor;
	private final List<Object> xEventListeners = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Object> xServices = new ConcurrentHashMap<>();

	private DsfSession(DsfExecutor xExecutor, String sOwnerId) {
		this.sId = Integer.toString(xNextId.getAndIncrement());
		this.sOwnerId = sOwnerId;
		this.xExecutor = xExecutor;
	}

	public static DsfSession startSession(DsfExecutor xExecutor, String sOwnerId) {
		DsfSession xSession = new DsfSession(xExecutor, sOwnerId);
		xSessions.put(xSession.sId, xSession);
		for (SessionStartedListener xListener : xStartedListeners) {
			xListener.sessionStarted(xSession);
		}
		return xSession;
	}

	public static void endSession(DsfSession xSession) {
		xSessions.remove(xSession.sId);
	}

	public static DsfSession getSession(String sSessionId) {
		return xSessions.get(sSessionId);
	}

	public static DsfSession[] getActiveSessions() {
		return xSessions.values().toArray(new DsfSession[0]);
	}

	public static void addSessionStartedListener(SessionStartedListener xListener) {
		xStartedListeners.add(xListener);
	}

	public String getId() {
		return sId;
	}

	public String getOwnerId() {
		return sOwnerId;
	}

	public DsfExecutor getExecutor() {
		return xExecutor;
	}

	/**
	 * The filter is ignored here, so the listener gets every event; real DSF delivers only events
	 * whose service properties match it.
	 */
	public void addServiceEventListener(Object xListener, Filter xFilter) {
		xEventListeners.add(xListener);
	}

	/**
	 * Calls, on the executor thread, each listener method marked DsfServiceEventHandler whose
	 * parameter type fits the event.
	 */
	public void dispatchEvent(Object xEvent, Dictionary<?, ?> xServiceProperties) {
		xExecutor.execute(() -> {
			for (Object xListener : xEventListeners) {
				for (Method xMethod : xListener.getClass().getMethods()) {
					if (xMethod.isAnnotationPresent(DsfServiceEventHandler.class) && xMethod.getParameterCount() == 1
							&& xMethod.getParameterTypes()[0].isInstance(xEvent)) {
						try {
							xMethod.invoke(xListener, xEvent);
						} catch (IllegalAccessException | InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * The stand-in's own way to register a service with its session; real DSF uses the OSGi
	 * service registry.
	 */
	public <V> void registerService(Class<V> xServiceClass, V xService) {
		xServices.put(xServiceClass, xService);
	}

	<V> V getService(Class<V> xServiceClass) {
		return xServiceClass.cast(xServices.get(xServiceClass));
	}
}
