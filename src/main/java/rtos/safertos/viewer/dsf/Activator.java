package rtos.safertos.viewer.dsf;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class that Eclipse starts.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "rtos.safertos.viewer.dsf"; //$NON-NLS-1$

	/*
	 * The context of the running bundle; null when the plug-in is not started by OSGi
	 */
	private static BundleContext xBundleContext = null;

	/**
	 * Keeps the context for static callers; outside OSGi it stays null, so callers must allow for
	 * that.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		xBundleContext = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so no caller gets the context of a stopping bundle.
		xBundleContext = null;
		super.stop(context);
	}

	public static BundleContext getBundleContext() {
		return xBundleContext;
	}

	/**
	 * An image file inside the plug-in, found through the class loader, which serves the jar's
	 * root both inside Eclipse and on a plain classpath.
	 */
	public static ImageDescriptor getImageDescriptor(String sPath) {
		return ImageDescriptor.createFromURL(Activator.class.getResource("/" + sPath)); //$NON-NLS-1$
	}
}
