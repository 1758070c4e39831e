package rtos.safertos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import rtos.safertos.viewer.dsf.dialogs.AboutStateviewerDialog;

/**
 * A view of one table: a row per model object of the context that StoreManager hands it, with a
 * context menu that works without a workbench site.
 */
public abstract class StoreTable extends ViewPart {

	protected Table xTable;

	/*
	 * The execution context shown, null until the first suspend
	 */
	protected IExecutionDMContext context = null;

	@Override
	public void createPartControl(Composite parent) {
		xTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		xTable.setHeaderVisible(true);
		xTable.setLinesVisible(true);
		// Subclass items are added first, so the About item always comes last.
		MenuManager xMenuManager = new MenuManager();
		vFillContextMenu(xMenuManager);
		xMenuManager.add(new Action(AboutStateviewerDialog.STATEVIEWER_ABOUT) {
			@Override
			public void run() {
				new AboutStateviewerDialog(xTable.getShell()).open();
			}
		});
		xTable.setMenu(xMenuManager.createContextMenu(xTable));
		// Creating the manager here joins it to running sessions, so opening a view is enough to
		// get suspend events.
		StoreManager.getDefault();
	}

	protected void vFillContextMenu(MenuManager xMenuManager) {
	}

	/**
	 * Adds a column from any thread.
	 */
	protected void vAddColumn(final String sName, final String sToolTip) {
		// The table may be disposed before the queued task runs, hence the check.
		xTable.getDisplay().asyncExec(() -> {
			if (!xTable.isDisposed()) {
				TableColumn xColumn = new TableColumn(xTable, SWT.LEFT);
				xColumn.setText(sName);
				xColumn.setToolTipText(sToolTip);
				xColumn.pack();
			}
		});
	}

	/**
	 * Shows the rows of the context; call it on the display thread.
	 */
	public void vShowContext(IExecutionDMContext context) {
		if (xTable.isDisposed()) {
			return;
		}
		this.context = context;
		// Every row is rebuilt from the store's array; no item survives from the last stop.
		xTable.removeAll();
		for (Object xRow : getRows(context)) {
			TableItem xItem = new TableItem(xTable, SWT.NONE);
			xItem.setData(xRow);
			// Only columns already added get text; a column added later is filled at the next
			// show.
			for (int i = 0; i < xTable.getColumnCount(); i++) {
				xItem.setText(i, getColumnText(xRow, i));
			}
			vMarkRow(xItem, xRow);
		}
	}

	/**
	 * Changed rows stand out.
	 */
	protected void vMarkRow(TableItem xItem, Object xRow) {
		if (isModified(xRow)) {
			xItem.setForeground(xTable.getDisplay().getSystemColor(SWT.COLOR_RED));
		}
	}

	protected abstract Object[] getRows(IExecutionDMContext context);

	protected abstract String getColumnText(Object xRow, int iColumn);

	protected abstract boolean isModified(Object xRow);

	@Override
	public void setFocus() {
		xTable.setFocus();
	}
}
