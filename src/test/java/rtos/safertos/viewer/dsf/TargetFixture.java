/*
 * Builds the three views as children of one vertically filled shell, in the order tasks, queues,
 * timers, which is the order the index constants rely on. Making each control starts StoreManager
 * and sets the view's static instance. A GdbTarget then runs the image from the images.dir
 * directory, and its stops fill the views. vStop clears the task table, resumes the target and
 * pumps the display loop until task rows appear again. With a null image there are views but no
 * target.
 */
package rtos.safertos.viewer.dsf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import rtos.safertos.viewer.dsf.views.QueueTable;
import rtos.safertos.viewer.dsf.views.TaskTable;
import rtos.safertos.viewer.dsf.views.TimerTable;
import standin.GdbTarget;

/**
 * The three views in one shell, joined to a target image through the debugger stand-in, as the
 * example joins them.
 */
public final class TargetFixture implements AutoCloseable {

	public static final int iTASKS = 0, iQUEUES = 1, iTIMERS = 2;

	public final Display xDisplay = Display.getDefault();
	public final Shell xShell = new Shell(xDisplay);
	private final TaskTable xTaskTable = new TaskTable();
	private final QueueTable xQueueTable = new QueueTable();
	private final TimerTable xTimerTable = new TimerTable();
	public final GdbTarget xTarget;

	public TargetFixture(String sImage, String sOwnerId) throws IOException {
		xShell.setLayout(new FillLayout(SWT.VERTICAL));
		xTaskTable.createPartControl(xShell);
		xQueueTable.createPartControl(xShell);
		xTimerTable.createPartControl(xShell);
		xTarget = sImage == null ? null
				: new GdbTarget(new File(System.getProperty("images.dir", "target/images"), sImage), GdbTarget.sDEFAULT_BREAKPOINT, sOwnerId);
	}

	public TargetFixture(String sImage) throws IOException {
		this(sImage, GdbTarget.sDEFAULT_OWNER_ID);
	}

	public IExecutionDMContext getContext() {
		return xTarget.getContext();
	}

	public Table getTable(int iTable) {
		return (Table) xShell.getChildren()[iTable];
	}

	/**
	 * Runs the target to its next stop and waits until the views have shown it.
	 */
	public void vStop() throws IOException {
		// Clearing first makes the wait end on the rows of this stop, not on those left from the
		// last one.
		getTable(iTASKS).removeAll();
		xTarget.vResume();
		vWaitForTaskRows();
	}

	public void vWaitForTaskRows() {
		long lEnd = System.currentTimeMillis() + 60000;
		while (getTable(iTASKS).getItemCount() == 0) {
			assertTrue(System.currentTimeMillis() < lEnd, "the views were not refreshed");
			if (!xDisplay.readAndDispatch()) {
				// The timer wakes sleep after 20 ms even when no event arrives, so the deadline is
				// still checked.
				xDisplay.timerExec(20, () -> { });
				xDisplay.sleep();
			}
		}
	}

	/**
	 * Clicks the item of a view's context menu whose label is sText.
	 */
	public void vClickMenu(int iTable, String sText) {
		Menu xMenu = getTable(iTable).getMenu();
		// Firing Show lets the menu manager fill the items, which it may build only when the menu
		// opens.
		xMenu.notifyListeners(SWT.Show, new Event());
		for (MenuItem xItem : xMenu.getItems()) {
			if (xItem.getText().equals(sText)) {
				xItem.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/**
	 * The cells of a view's rows, by the text of their first cell.
	 */
	public Map<String, List<String>> getRows(int iTable) {
		Map<String, List<String>> xRows = new LinkedHashMap<String, List<String>>();
		Table xTable = getTable(iTable);
		for (TableItem xItem : xTable.getItems()) {
			List<String> xCells = new ArrayList<String>();
			// At least one cell is read, so a table with no columns, such as the task table
			// showing only the kernel build message, still keys its row by text.
			for (int i = 0; i < Math.max(1, xTable.getColumnCount()); i++) {
				xCells.add(xItem.getText(i));
			}
			// A later row with the same first cell replaces an earlier one; LinkedHashMap keeps
			// the table's order.
			xRows.put(xCells.get(0), xCells);
		}
		return xRows;
	}

	@Override
	public void close() {
		if (xTarget != null) {
			xTarget.close();
		}
		// Runs the asyncExec work that StoreManager has already posted before the views and the
		// shell go away.
		while (xDisplay.readAndDispatch()) {
		}
		xTaskTable.dispose();
		xQueueTable.dispose();
		xTimerTable.dispose();
		xShell.dispose();
	}

	/**
	 * An execution context of the session with that id, for tests that need no target.
	 */
	public static IExecutionDMContext xContextOf(final String sSessionId) {
		// Each call returns a new object with identity equality, so it is a separate key in
		// StoreManager's per-context maps. Only the session id carries meaning.
		return new IExecutionDMContext() {
			@Override
			public String getSessionId() {
				return sSessionId;
			}

			@Override
			public IDMContext[] getParents() {
				return new IDMContext[0];
			}

			@Override
			public <T> T getAdapter(Class<T> xAdapter) {
				return null;
			}
		};
	}
}
