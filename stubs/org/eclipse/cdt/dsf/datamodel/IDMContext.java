/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Names an object of a session's data model.
 */
public interface IDMContext extends IAdaptable {

	String getSessionId();

	IDMContext[] getParents();
}
