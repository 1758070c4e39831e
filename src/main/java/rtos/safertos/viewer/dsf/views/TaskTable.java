/*
 * Shows the task store's TCB rows for a context and colours the running task yellow, on top of
 * StoreTable's red for changed rows. When StoreManager holds a kernel build error for the context,
 * getRows returns nothing and vShowContext then adds one row carrying the message, so the message
 * is the only row. The context menu adds a stack-check toggle that StoreManager runs on its reader
 * thread.
 */
package rtos.safertos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

import rtos.safertos.viewer.dsf.model.TCB;

/**
 * The tasks of the kernel; the running task and changed rows stand out. A target without a
 * readable kernel shows the reason in place of the rows.
 */
public class TaskTable extends StoreTable {

	private static volatile TaskTable xTaskTable = null;

	public static TaskTable getDefault() {
		return xTaskTable;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// The runtime cells have a tooltip of their own
		xTable.addListener(SWT.MouseHover, xEvent -> {
			String sToolTip = null;
			TableItem xItem = xTable.getItem(new Point(xEvent.x, xEvent.y));
			// The loop stops as soon as no item is under the pointer or its data is not a TCB, as
			// with the error row, and the tooltip stays null. The last column whose bounds hold
			// the pointer wins.
			for (int i = 0; xItem != null && xItem.getData() instanceof TCB && i < xTable.getColumnCount(); i++) {
				if (xItem.getBounds(i).contains(xEvent.x, xEvent.y)) {
					sToolTip = ((TCB) xItem.getData()).getToolTipText(i);
				}
			}
			xTable.setToolTipText(sToolTip);
		});
		xTaskTable = this;
	}

	@Override
	protected void vFillContextMenu(MenuManager xMenuManager) {
		xMenuManager.add(new Action("Toggle Stack Checking") { //$NON-NLS-1$
			@Override
			public void run() {
				// context stays null until the first vShowContext, so before any suspend the
				// action does nothing.
				if (context != null) {
					StoreManager.getDefault().vToggleStackChecking(context);
				}
			}
		});
	}

	public void vAddTaskTableColumn(String sName, String sToolTip) {
		vAddColumn(sName, sToolTip);
	}

	@Override
	public void vShowContext(IExecutionDMContext context) {
		super.vShowContext(context);
		String sError = StoreManager.getDefault().getKernelBuildError(context);
		// The row is added after super.vShowContext has cleared and refilled the table;
		// setText(String) fills the first cell even when the table has no columns yet.
		if (sError != null && !xTable.isDisposed()) {
			new TableItem(xTable, SWT.NONE).setText(sError);
		}
	}

	@Override
	protected Object[] getRows(IExecutionDMContext context) {
		if (StoreManager.getDefault().getKernelBuildError(context) != null) {
			return new Object[0];
		}
		return StoreManager.getDefault().getTaskStore(context).getTCBArray();
	}

	@Override
	protected String getColumnText(Object xRow, int iColumn) {
		return ((TCB) xRow).getColumnText(iColumn);
	}

	@Override
	protected boolean isModified(Object xRow) {
		return ((TCB) xRow).isModified();
	}

	@Override
	protected void vMarkRow(TableItem xItem, Object xRow) {
		super.vMarkRow(xItem, xRow);
		if (((TCB) xRow).isCurrentTCB()) {
			xItem.setBackground(xTable.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
		}
	}

	@Override
	public void dispose() {
		xTaskTable = null;
		super.dispose();
	}
}
