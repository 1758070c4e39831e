/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

/**
 * Finds the services of one session. Real DSF looks them up in the OSGi registry of the bundle
 * context; here they are the ones registered with the session, so the context may be null.
 */
public class DsfServicesTracker {

	private final String sSessionId;

	public DsfServicesTracker(BundleContext xBundleContext, String sSessionId) {
		this.sSessionId = sSessionId;
	}

	public <V> V getService(Class<V> xServiceClass) {
		DsfSession xSession = DsfSession.getSession(sSessionId);
		return xSession == null ? null : xSession.getService(xServiceClass);
	}

	/**
	 * Does nothing; real DSF releases tracked services.
	 */
	public void dispose() {
	}
}
