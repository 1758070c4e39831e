/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;

/**
 * Run control of a debugged target.
 */
public interface IRunControl {

	public interface IExecutionDMContext extends IDMContext {
	}

	public interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}
}
