/*
 * Stand-in for CDT's DSF (org.eclipse.cdt.dsf), which no registry here serves: only the members
 * that the plug-in, its example and the debugger stand-in call.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Values of data model objects, formatted as text.
 */
public interface IFormattedValues {

	public final static String NATURAL_FORMAT = "NATURAL.Format"; //$NON-NLS-1$

	public interface IFormattedDataDMContext extends IDMContext {
	}

	public static class FormattedValueDMContext implements IDMContext {

		private final String sSessionId;
		private final IFormattedDataDMContext xParent;
		private final String sFormatId;

		public FormattedValueDMContext(String sSessionId, IFormattedDataDMContext xParent, String sFormatId) {
			this.sSessionId = sSessionId;
			this.xParent = xParent;
			this.sFormatId = sFormatId;
		}

		public String getFormatID() {
			return sFormatId;
		}

		@Override
		public String getSessionId() {
			return sSessionId;
		}

		@Override
		public IDMContext[] getParents() {
			return new IDMContext[] { xParent };
		}

		/**
		 * Always null here; real DSF contexts ask the session's model adapters and the platform.
		 */
		@Override
		public <T> T getAdapter(Class<T> xAdapter) {
			return null;
		}
	}

	public static class FormattedValueDMData {

		private final String sValue;

		public FormattedValueDMData(String sValue) {
			this.sValue = sValue;
		}

		public String getFormattedValue() {
			return sValue;
		}
	}

	FormattedValueDMContext getFormattedValueContext(IFormattedDataDMContext dmc, String formatId);

	void getFormattedExpressionValue(FormattedValueDMContext dmc, DataRequestMonitor<FormattedValueDMData> rm);
}
