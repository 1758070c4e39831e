/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.datamodel;

/**
 * An event about one data model object.
 */
public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
