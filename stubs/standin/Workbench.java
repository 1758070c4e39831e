/*
 * Stand-in for the Eclipse workbench and CDT's debug launch, which load this plug-in, open its
 * views and run the debug session: it starts the debugger stand-in on a target image, opens the
 * three views in one SWT shell, and has a Resume button that runs the target to its next stop.
 *
 * Arguments: [image (default target/images/sample.elf)] [breakpoint location] [session owner id]
 */
package standin;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import rtos.safertos.viewer.dsf.views.QueueTable;
import rtos.safertos.viewer.dsf.views.TaskTable;
import rtos.safertos.viewer.dsf.views.TimerTable;

public class Workbench {

	public static void main(String[] args) throws IOException {
		File xImage = new File(args.length > 0 ? args[0] : "target/images/sample.elf"); //$NON-NLS-1$
		String sBreakpoint = args.length > 1 ? args[1] : GdbTarget.sDEFAULT_BREAKPOINT;
		String sOwnerId = args.length > 2 ? args[2] : GdbTarget.sDEFAULT_OWNER_ID;

		Display xDisplay = new Display();
		Shell xShell = new Shell(xDisplay);
		xShell.setText("Kernel State Views - " + xImage.getName()); //$NON-NLS-1$
		xShell.setLayout(new GridLayout());
		SashForm xSash = new SashForm(xShell, SWT.VERTICAL);
		xSash.setLayoutData(new GridData(GridData.FILL_BOTH));
		// These views only get createPartControl here, while the Eclipse workbench first calls
		// init with a view site.
		new TaskTable().createPartControl(xSash);
		new QueueTable().createPartControl(xSash);
		new TimerTable().createPartControl(xSash);
		Button xResume = new Button(xShell, SWT.PUSH);
		xResume.setText("Resume"); //$NON-NLS-1$

		try (GdbTarget xTarget = new GdbTarget(xImage, sBreakpoint, sOwnerId)) {
			Runnable xRunToStop = () -> {
				try {
					xTarget.vResume();
				} catch (IOException e) {
					System.err.println("Resume: " + e.getMessage()); //$NON-NLS-1$
				}
			};
			xResume.addListener(SWT.Selection, xEvent -> new Thread(xRunToStop).start());
			new Thread(xRunToStop).start();

			xShell.setSize(1000, 700);
			xShell.open();
			while (!xShell.isDisposed()) {
				if (!xDisplay.readAndDispatch()) {
					xDisplay.sleep();
				}
			}
		}
		xDisplay.dispose();
	}
}
