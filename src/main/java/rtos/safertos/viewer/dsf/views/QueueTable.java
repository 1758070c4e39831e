/*
 * Fills a table view with the queue store's RTOSQueue rows for the context that StoreManager hands
 * it; each row gives its own cell texts and modified flag. The view publishes itself through a
 * static field that StoreManager reads to refresh it, and clears that field on dispose.
 */
package rtos.safertos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.swt.widgets.Composite;

import rtos.safertos.viewer.dsf.model.RTOSQueue;

/**
 * The queues of the kernel's queue registry; changed rows stand out.
 */
public class QueueTable extends StoreTable {

	private static volatile QueueTable xQueueTable = null;

	public static QueueTable getDefault() {
		return xQueueTable;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// Set only after the table exists, so a refresh never reaches a view without its control.
		xQueueTable = this;
	}

	public void vAddQueueTableColumn(String sName, String sToolTip) {
		vAddColumn(sName, sToolTip);
	}

	@Override
	protected Object[] getRows(IExecutionDMContext context) {
		return StoreManager.getDefault().getQueueStore(context).getQueueArray();
	}

	@Override
	protected String getColumnText(Object xRow, int iColumn) {
		return ((RTOSQueue) xRow).getColumnText(iColumn);
	}

	@Override
	protected boolean isModified(Object xRow) {
		return ((RTOSQueue) xRow).isModified();
	}

	@Override
	public void dispose() {
		xQueueTable = null;
		super.dispose();
	}
}
