/*
 * Fills a table view with the timer store's RTOSTimer rows for the context that StoreManager hands
 * it; each row gives its own cell texts and modified flag. The view publishes itself through a
 * static field that StoreManager reads to refresh it, and clears that field on dispose.
 */
package rtos.safertos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.swt.widgets.Composite;

import rtos.safertos.viewer.dsf.model.RTOSTimer;

/**
 * The kernel's active software timers; changed rows stand out.
 */
public class TimerTable extends StoreTable {

	private static volatile TimerTable xTimerTable = null;

	public static TimerTable getDefault() {
		return xTimerTable;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		xTimerTable = this;
	}

	public void vAddTimerTableColumn(String sName, String sToolTip) {
		vAddColumn(sName, sToolTip);
	}

	@Override
	protected Object[] getRows(IExecutionDMContext context) {
		return StoreManager.getDefault().getTimerStore(context).getTimerArray();
	}

	@Override
	protected String getColumnText(Object xRow, int iColumn) {
		return ((RTOSTimer) xRow).getColumnText(iColumn);
	}

	@Override
	protected boolean isModified(Object xRow) {
		return ((RTOSTimer) xRow).isModified();
	}

	@Override
	public void dispose() {
		xTimerTable = null;
		super.dispose();
	}
}
