package rtos.safertos.viewer.dsf.controller;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import rtos.safertos.viewer.dsf.Activator;

/**
 * Asks the session's expressions service for the value of an expression in the natural format.
 * Run it on the session's executor; get() then gives the FormattedValueDMData, or throws when
 * there is no expressions service or the expression cannot be evaluated.
 */
public class GetExpressionValueQuery extends Query<IFormattedValues.FormattedValueDMData> {

	private final IDMContext context;
	private final String sExpression;
	private final DsfServicesTracker dsfServicesTracker;

	public GetExpressionValueQuery(IDMContext context, String sExpression, DsfServicesTracker dsfServicesTracker) {
		this.context = context;
		this.sExpression = sExpression;
		this.dsfServicesTracker = dsfServicesTracker;
	}

	@Override
	protected void execute(DataRequestMonitor<IFormattedValues.FormattedValueDMData> rm) {
		// The tracker gives null when the session has no expressions service. The query then fails
		// at once rather than waiting on an rm that would never be done.
		IExpressions xExpressions = dsfServicesTracker.getService(IExpressions.class);
		if (xExpressions == null) {
			rm.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No expressions service")); //$NON-NLS-1$
			rm.done();
			return;
		}
		IExpressions.IExpressionDMContext xExpressionContext = xExpressions.createExpression(context, sExpression);
		// The rm is handed on, so the service completes it. It carries the service's error status
		// when the expression cannot be evaluated.
		xExpressions.getFormattedExpressionValue(
				xExpressions.getFormattedValueContext(xExpressionContext, IFormattedValues.NATURAL_FORMAT), rm);
	}
}
