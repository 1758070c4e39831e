/*
 * Opens the about dialog through the queue view's context menu. It then checks that the dialog's
 * controls show the title, subtitle and info texts from the dialog's resource bundle, a close
 * button and exactly one image. Because the click blocks while the dialog is open, a display timer
 * is scheduled before it. That timer gathers the dialog's texts and images and closes the dialog,
 * and only then does the click return.
 */
package rtos.safertos.viewer.dsf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import rtos.safertos.viewer.dsf.TargetFixture;

class AboutStateviewerDialogTest {

	/**
	 * Walks the control tree depth first. Labels, texts, links and buttons add their text, and
	 * labels also add their image. Any composite, the shell included, is descended.
	 */
	private static void vCollect(Control xControl, List<String> xTexts, List<Object> xImages) {
		if (xControl instanceof Label xLabel) {
			xTexts.add(xLabel.getText());
			if (xLabel.getImage() != null) {
				xImages.add(xLabel.getImage());
			}
		} else if (xControl instanceof Text xText) {
			xTexts.add(xText.getText());
		} else if (xControl instanceof Link xLink) {
			xTexts.add(xLink.getText());
		} else if (xControl instanceof Button xButton) {
			xTexts.add(xButton.getText());
		}
		if (xControl instanceof Composite xComposite) {
			for (Control xChild : xComposite.getChildren()) {
				vCollect(xChild, xTexts, xImages);
			}
		}
	}

	@Test
	void aboutActionOpensTheDialogWithItsTexts() throws Exception {
		ResourceBundle xBundle = ResourceBundle.getBundle("rtos.safertos.viewer.dsf.dialogs.AboutStateviewerDialog");
		List<String> xTexts = new ArrayList<String>();
		List<Object> xImages = new ArrayList<Object>();
		// With a null image no target starts, and the views alone provide the menu.
		try (TargetFixture x = new TargetFixture(null)) {
			// The dialog is modal: look at it and close it from within its event loop
			x.xDisplay.timerExec(500, () -> {
				for (Shell xDialog : x.xShell.getShells()) {
					vCollect(xDialog, xTexts, xImages);
					xDialog.close();
				}
			});
			x.vClickMenu(TargetFixture.iQUEUES, AboutStateviewerDialog.STATEVIEWER_ABOUT);
		}
		assertTrue(xTexts.contains(xBundle.getString("AboutStateviewerDialog.About")), xTexts.toString());
		assertTrue(xTexts.contains(xBundle.getString("AboutStateviewerDialog.SubTitle")), xTexts.toString());
		assertTrue(xTexts.contains(xBundle.getString("AboutStateviewerDialog.Info")), xTexts.toString());
		assertTrue(xTexts.contains(IDialogConstants.CLOSE_LABEL), xTexts.toString());
		assertEquals(1, xImages.size());
		// The URL key only has to exist; getString throws MissingResourceException when it does
		// not.
		assertNotNull(xBundle.getString("AboutStateviewerDialog.URL"));
	}
}
