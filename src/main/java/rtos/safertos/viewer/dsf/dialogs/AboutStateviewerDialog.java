/*
 * Shows the viewer's about box: a title-area dialog whose title, subtitle, body text and link
 * target come from a resource bundle, with a large logo as the title image. JFace calls
 * createContents, which builds the dialog area and button bar through the two other overrides. The
 * title and message can only be set after the superclass has created the title area.
 */
package rtos.safertos.viewer.dsf.dialogs;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import rtos.safertos.viewer.dsf.Activator;

public class AboutStateviewerDialog extends TitleAreaDialog {
    /**
     * The bundle and the four strings are loaded when the class is first used; a missing key makes
     * getString throw, so the class then fails to initialise.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("rtos.safertos.viewer.dsf.dialogs.AboutStateviewerDialog"); //$NON-NLS-1$
    public static final String STATEVIEWER_ABOUT = AboutStateviewerDialog.BUNDLE
    .getString("AboutStateviewerDialog.About"); //$NON-NLS-1$
    private static final String STATEVIEWER_SUBTITLE = AboutStateviewerDialog.BUNDLE
    	.getString("AboutStateviewerDialog.SubTitle"); //$NON-NLS-1$
    private static final String STATEVIEWER_URL = AboutStateviewerDialog.BUNDLE
    	.getString("AboutStateviewerDialog.URL"); //$NON-NLS-1$
    private static final String STATEVIEWER_INFO = AboutStateviewerDialog.BUNDLE
    	.getString("AboutStateviewerDialog.Info"); //$NON-NLS-1$
    private Link dialogText;
   
    public AboutStateviewerDialog(final Shell parentShell) {
    	super(parentShell);
    }
   
    @Override
	public Control createContents(final Composite parent) {

		setHelpAvailable(false);
		// The image is set before the superclass builds the title area so that it appears there;
		// SWT images are not freed by garbage collection, so the dispose listener releases it
		// along with the dialog's controls.
		final Image xLogo = Activator.getImageDescriptor("icons/LargeLogo.png").createImage(); //$NON-NLS-1$
		setTitleImage(xLogo);
		super.createContents(parent);
		parent.addDisposeListener(e -> xLogo.dispose());
		setTitle(STATEVIEWER_ABOUT);
		setMessage(STATEVIEWER_SUBTITLE);
		// buttonBar is filled by the superclass during createContents, through
		// createButtonsForButtonBar.
		return buttonBar;
   }

    @Override
	public Control createDialogArea(final Composite parent) {
		final Composite parentComposite = (Composite) super.createDialogArea(parent);
		final Composite composite = new Composite(parentComposite, SWT.NONE);
        GridLayout layout=new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parentComposite.getFont());
		this.dialogText = new Link(composite, SWT.WRAP | SWT.READ_ONLY);
		this.dialogText.setText(STATEVIEWER_INFO);
		// Clicking any link in the text opens the same bundle URL, whichever anchor was selected.
		this.dialogText.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Program.launch(STATEVIEWER_URL);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});
		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// Close is the only button; it carries the OK id and is the default, so Enter closes the
		// dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
