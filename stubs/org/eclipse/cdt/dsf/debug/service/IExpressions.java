/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Evaluates expressions in the context of a debugged target.
 */
public interface IExpressions extends IFormattedValues {

	public interface IExpressionDMContext extends IFormattedDataDMContext {
		String getExpression();
	}

	IExpressionDMContext createExpression(IDMContext ctx, String expression);
}
