/*
 * Checks how DSFInterface reports failure. A symbol the target lacks gives null from the string
 * reader and a NumberFormatException from the numeric readers. A session without an expressions
 * service gives null.
 */
package rtos.safertos.viewer.dsf.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.junit.jupiter.api.Test;

import rtos.safertos.viewer.dsf.TargetFixture;

class DSFInterfaceTest {

	@Test
	void unknownSymbolsAndUnreadableMemoryTakeTheFailurePaths() throws Exception {
		DSFInterface xInterface = DSFInterface.getDefault();
		try (TargetFixture x = new TargetFixture("sample.elf")) {
			x.vStop();
			IExecutionDMContext xContext = x.getContext();
			assertNull(xInterface.sEvaluateExpression(xContext, "xNoSuchSymbol"));
			assertThrows(NumberFormatException.class, () -> xInterface.iEvaluateExpression(xContext, "xNoSuchSymbol"));
			assertThrows(NumberFormatException.class, () -> xInterface.lEvaluateExpression(xContext, "xNoSuchSymbol"));
			// An eight-byte read comes back as two comma-separated 32-bit hex words, here both
			// zero.
			assertEquals("0x00000000,0x00000000", xInterface.sGetMemory(xContext, 0x10, 8));
		}
		// After the fixture has closed, a null context gives null instead of throwing.
		assertNull(xInterface.sEvaluateExpression(null, "1"));
	}

	@Test
	void sessionWithoutExpressionsServiceGivesNoValue() throws Exception {
		DsfSession xSession = DsfSession.startSession(new DefaultDsfExecutor("DSFInterfaceTest"), "DSFInterfaceTest");
		try {
			// The session has an executor but no services, so evaluation finds no expressions
			// service and yields null.
			assertNull(DSFInterface.getDefault().sEvaluateExpression(TargetFixture.xContextOf(xSession.getId()), "1"));
		} finally {
			DsfSession.endSession(xSession);
			xSession.getExecutor().shutdown();
		}
	}
}
