package rtos.safertos.viewer.dsf.views;

/**
 * Thrown when the target holds no kernel that the stores can read.
 */
public class IncorrectKernelBuildException extends Exception {

	/**
	 * Fixed serial version; the exception carries only its message.
	 */
	private static final long serialVersionUID = 1L;

	public IncorrectKernelBuildException(String sMessage) {
		super(sMessage);
	}
}
